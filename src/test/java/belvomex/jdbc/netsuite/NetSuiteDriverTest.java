/*
 * Tests the JDBC driver end to end: connecting through DriverManager with both URL prefixes,
 * rejecting foreign URLs, listing driver properties, and the errors that statement creation
 * raises. Each test builds its own driver or connection, so no state is shared. The last test runs
 * the example program in a separate JVM and checks what it prints.
 */
package belvomex.jdbc.netsuite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import netsuitecore.ConnectionSettings;
import org.junit.jupiter.api.Test;

class NetSuiteDriverTest {
	/**
	 * Creating a statement on an open connection must fail with a message that starts with this
	 * text, and the example's output must show it right after the property count.
	 */
	static final String EXPIRED = "The beta version of NetSuite Data Provider used by this application has expired.";

	@Test
	void connectsWithBothPrefixesUrlPairsLast() throws Exception {
		// The props sit under the URL pairs. The URL's User=a beats both props' User=p and the
		// User=z inside Other. The spaced key "Page Size" is found as PageSize, and Other's own
		// pairs, such as Foo=1, are folded in too.
		Properties props = new Properties();
		props.setProperty("User", "p");
		props.setProperty("Page Size", "25");
		props.setProperty("Other", "Foo=1;User=z");
		for (String prefix : new String[] { "jdbc:netsuite:", "jdbc:belvomex:netsuite:" }) {
			String url = prefix + "User=a;Password=b;AccountId=c";
			Connection c = DriverManager.getConnection(url, props);
			// Settings keep the URL verbatim and look keys up without regard to case or spaces
			// (USER, accountid). Version is read as a default that no source sets.
			ConnectionSettings s = ((NetSuiteConnection) c).getSettings();
			assertEquals(url, s.url);
			assertEquals("a", s.getProperty("USER"));
			assertEquals("c", s.getProperty("accountid"));
			assertEquals("25", s.getProperty("PageSize"));
			assertEquals("2013_1", s.getProperty("Version"));
			assertEquals("1", s.getProperty("foo"));
		}
	}

	@Test
	void refusesOtherUrlsAndFailsOnMalformedPairs() throws Exception {
		NetSuiteDriver driver = new NetSuiteDriver();
		// For a URL with another prefix, connect returns null rather than throwing, as JDBC
		// requires so that DriverManager can try other drivers. An unclosed quote in the pairs is
		// a hard SQLException.
		assertNull(driver.connect("jdbc:other:User=a", new Properties()));
		assertThrows(SQLException.class, () -> driver.connect("jdbc:netsuite:User=\"a", new Properties()));
	}

	@Test
	void propertyInfoListsEverySettingSortedWithItsValue() throws Exception {
		Properties props = new Properties();
		props.setProperty("Account Id", "x");
		props.setProperty("user", "p");
		DriverPropertyInfo[] info = new NetSuiteDriver().getPropertyInfo("JDBC:NetSuite:User=a;Page Size=5", props);
		// 44 is the full list of known settings, whatever the URL or props supply. Names must be
		// strictly ascending, so none is repeated. A value comes from the URL first, then from
		// props ("Account Id" becomes accountid); otherwise a default shows, as proxyautodetect
		// does. The user and password names carry a trailing space as the driver reports them.
		assertEquals(44, info.length);
		for (int i = 1; i < info.length; i++)
			assertTrue(info[i - 1].name.compareTo(info[i].name) < 0, info[i].name);
		Properties got = new Properties();
		for (DriverPropertyInfo p : info)
			got.setProperty(p.name, p.value);
		assertEquals("a", got.getProperty("user "));
		assertEquals("", got.getProperty("password "));
		assertEquals("5", got.getProperty("pagesize"));
		assertEquals("x", got.getProperty("accountid"));
		assertEquals("True", got.getProperty("proxyautodetect"));
	}

	@Test
	void statementsFailWithTheExpiryOrBadOptions() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:netsuite:User=a");
		SQLException e = assertThrows(SQLException.class, c::createStatement);
		assertTrue(e.getMessage().startsWith(EXPIRED), e.getMessage());
		// Any type or concurrency other than forward-only and read-only must raise the feature
		// exception instead of the expiry message.
		assertThrows(SQLFeatureNotSupportedException.class, () -> c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
		assertThrows(SQLFeatureNotSupportedException.class, () -> c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
		c.close();
		// After close, createStatement still fails, but for the closed state rather than with the
		// expiry text.
		SQLException closed = assertThrows(SQLException.class, c::createStatement);
		assertFalse(closed.getMessage().startsWith(EXPIRED));
	}

	@Test
	void exampleRuns() throws Exception {
		// Launches examples/Example.java as a source file with the same JDK and class path,
		// merging stderr into stdout so that a failure's trace appears in the assertion message.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "examples/Example.java").redirectErrorStream(true).start();
		// All output is read before waitFor, so the child can never stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.startsWith("Driver properties: 44\n" + EXPIRED), out);
	}
}
