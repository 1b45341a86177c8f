/*
 * Checks that the driver copies query rows into an external cache database under AutoCache and
 * answers from that database under Offline. Each test opens the cache database named by
 * NETSUITE_CACHE_URL, drops its Customer table, and starts its own NetSuiteStub server seeded with
 * Cache One and Cache Two. statement builds a driver connection aimed at both the server and the
 * cache, and stop closes both after each test.
 */
package netsuitecore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import netsuitestub.NetSuiteStub;

/**
 * AutoCache and Offline through the statement, against the stand-in and the PostgreSQL server of
 * NETSUITE_CACHE_URL (.ci/run starts one); skipped when that server is not reachable.
 */
class CacheQueriesTest {
	static final String URL = System.getenv("NETSUITE_CACHE_URL");
	static final String SQL = "SELECT InternalId, CompanyName FROM Customer WHERE CompanyName LIKE 'Cache%'";
	@TempDir
	File dir;
	NetSuiteStub stub;
	Connection cache;

	@BeforeEach
	void start() throws Exception {
		// assumeTrue and abort mark a test as skipped rather than failed when no cache database is
		// configured or reachable.
		Assumptions.assumeTrue(URL != null, "NETSUITE_CACHE_URL is not set");
		try {
			cache = DriverManager.getConnection(URL);
		} catch (SQLException e) {
			Assumptions.abort("no cache database: " + e.getMessage());
		}
		try (Statement s = cache.createStatement()) {
			// Dropping the table first means every test starts with no cached rows left over from
			// an earlier run.
			s.executeUpdate("DROP TABLE IF EXISTS \"Customer\"");
		}
		stub = NetSuiteStub.start(0, dir);
		for (String name : new String[] { "Cache One", "Cache Two" })
			stub.addRecord("<record xsi:type=\"Customer\"><entityId>" + name + "</entityId><companyName>" + name + "</companyName></record>");
	}

	@AfterEach
	void stop() throws Exception {
		if (stub != null) stub.stop();
		if (cache != null) cache.close();
	}

	CoreStatement statement(String more) throws Exception {
		// The cache URL is wrapped in single quotes so that its own semicolons and equals signs
		// are not read as separators. more appends the mode, AutoCache or Offline.
		return new CoreStatement((CoreConnection)DriverManager.getConnection("jdbc:netsuite:User=" + NetSuiteStub.EMAIL + ";Password=" + NetSuiteStub.PASSWORD
				+ ";AccountId=" + NetSuiteStub.ACCOUNT + ";ProxyServer=127.0.0.1;ProxyPort=" + stub.port + ";ProxyAutoDetect=false;SSLCert=" + stub.pem
				+ ";Location=" + dir + ";CacheDriver=org.postgresql.Driver;CacheConnection='" + URL + "';" + more));
	}

	static List<String> rows(ResultSet rs) throws SQLException {
		List<String> rows = new ArrayList<String>();
		while (rs.next()) rows.add(rs.getString("InternalId") + " " + rs.getString("CompanyName"));
		return rows;
	}

	@Test
	void autoCacheStoresTheRowsOfAQuery() throws Exception {
		List<String> read = rows(statement("AutoCache=true").executeQuery(SQL));
		assertEquals(2, read.size(), read.toString());
		assertEquals(read, rows(cache.createStatement().executeQuery("SELECT * FROM \"Customer\" ORDER BY \"CompanyName\"")));
		rows(statement("AutoCache=true").executeQuery(SQL));
		// Running the same AutoCache query a second time still leaves two rows, so the cached rows
		// are replaced rather than added again.
		assertEquals(2, rows(cache.createStatement().executeQuery("SELECT * FROM \"Customer\"")).size(), "replaced by InternalId");
	}

	@Test
	void offlineAnswersFromTheCacheWithTheStandInStopped() throws Exception {
		List<String> read = rows(statement("AutoCache=true").executeQuery(SQL));
		stub.stop();
		CoreStatement offline = statement("Offline=true");
		// stub is cleared so that stop does not try to stop the already stopped server a second
		// time.
		stub = null;
		// With the server down, both queries must be answered from the cache, including one with
		// LIMIT and one with lower-case table and column names.
		assertEquals(read, rows(offline.executeQuery(SQL + " LIMIT 5")));
		assertEquals(List.of(read.get(1)), rows(offline.executeQuery("SELECT * FROM customer WHERE companyname = 'Cache Two'")));
	}
}
