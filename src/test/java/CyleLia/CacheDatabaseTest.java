/*
 * Tests CacheDatabase, which is built from a settings map. In autocache mode, store creates or
 * fills a PostgreSQL table from column-description rows and keeps one row per InternalId. In
 * offline mode, select answers a parsed SELECT from that table. Each server test drops the table
 * first so that earlier runs leave no rows behind, and skips when no server is reachable. The last
 * test checks the PostgreSQL dialect's quoting, limits and value conversion without any
 * connection.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptItem;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * The cache database on the PostgreSQL server of NETSUITE_CACHE_URL (.ci/run starts one); the
 * tests that need it skip when it is not reachable.
 */
class CacheDatabaseTest {
	/**
	 * This is null when the variable is unset; plain() then skips the test instead of failing it.
	 */
	static final String URL = System.getenv("NETSUITE_CACHE_URL");
	final Map<String, String> settings = new HashMap<String, String>();

	/**
	 * JUnit makes a new test instance per method, so each test starts from exactly these two
	 * settings.
	 */
	@BeforeEach
	void settings() {
		settings.put("cachedriver", "org.postgresql.Driver");
		settings.put("cacheconnection", URL);
	}

	Connection plain() throws SQLException {
		Assumptions.assumeTrue(URL != null, "NETSUITE_CACHE_URL is not set");
		try {
			return DriverManager.getConnection(URL);
		} catch (SQLException e) {
			Assumptions.abort("no cache database: " + e.getMessage());
			// Assumptions.abort throws, so this return is only there to satisfy the compiler.
			return null;
		}
	}

	/**
	 * The arguments alternate name and value; an odd count throws at pairs[i + 1].
	 */
	static RSBItem item(String... pairs) {
		RSBItem item = new ScriptItem();
		for (int i = 0; i < pairs.length; i += 2) {
			item.setAttr(pairs[i], pairs[i + 1]);
		}
		return item;
	}

	/** The rows of sys_tablecolumns of a small table. */
	static List<RSBItem> columns() {
		List<RSBItem> columns = new ArrayList<RSBItem>();
		columns.add(item("columnname", "InternalId", "systemdatatype", "string", "columnsize", "250"));
		columns.add(item("columnname", "Name", "systemdatatype", "string", "columnsize", "250"));
		columns.add(item("columnname", "IsInactive", "systemdatatype", "boolean"));
		columns.add(item("columnname", "Balance", "systemdatatype", "double"));
		columns.add(item("columnname", "LastModified", "systemdatatype", "datetime"));
		// Even with an empty columnsize, the long column comes back as a Long, as the first test's
		// getObject assertion shows.
		columns.add(item("columnname", "Id", "systemdatatype", "long", "columnsize", ""));
		return columns;
	}

	static List<RSBItem> rows(RSBItem... rows) {
		return List.of(rows);
	}

	ResultSet query(Connection c, String sql) throws SQLException {
		return c.createStatement().executeQuery(sql);
	}

	void drop(Connection c) throws SQLException {
		try (Statement s = c.createStatement()) {
			// The name is quoted, so only the exact-case table CacheCustomer that store creates is
			// dropped.
			s.executeUpdate("DROP TABLE IF EXISTS \"CacheCustomer\"");
		}
	}

	@Test
	void autoCacheStoresRowsReplacedByInternalId() throws Exception {
		try (Connection c = plain()) {
			drop(c);
			settings.put("autocache", "true");
			CacheDatabase cache = CacheDatabase.of(settings);
			// The first row uses netsuite:-prefixed names and the second uses lowercase ones; both
			// reach the same columns. The third row has no InternalId and is not stored. The empty
			// Balance in the second row becomes NULL.
			cache.store("CacheCustomer", columns(), rows(
					item("netsuite:InternalId", "1", "netsuite:Name", "O'Brien \"Ltd\"", "netsuite:IsInactive", "true", "netsuite:Balance", "12.5",
							"netsuite:LastModified", "2013-05-01T12:00:00.000-07:00", "netsuite:Id", "7"),
					item("internalid", "2", "name", "Acme", "isinactive", "false", "balance", "", "id", "8"),
					item("name", "no key")));
			// The lowercase table name reaches the same table, and InternalId 2 replaces the Acme
			// row instead of adding a second one.
			cache.store("cachecustomer", columns(), rows(item("InternalId", "2", "Name", "Acme 2", "IsInactive", "false", "Id", "9")));
			ResultSet rs = query(c, "SELECT * FROM \"CacheCustomer\" ORDER BY \"InternalId\"");
			assertTrue(rs.next());
			assertEquals("O'Brien \"Ltd\"", rs.getString("Name"));
			assertTrue(rs.getBoolean("IsInactive"));
			assertEquals(12.5, rs.getDouble("Balance"));
			// A time of 12:00 at offset -07:00 is 19:00 UTC, so the stored timestamp keeps the
			// instant rather than the local time.
			assertEquals(java.time.Instant.parse("2013-05-01T19:00:00Z"), rs.getTimestamp("LastModified").toInstant());
			assertEquals(7L, rs.getObject("Id"));
			assertTrue(rs.next());
			assertEquals("Acme 2", rs.getString("Name"));
			assertFalse(rs.getBoolean("IsInactive"));
			assertNull(rs.getObject("Balance"));
			assertFalse(rs.next(), "one row per InternalId; no row without one");
		}
	}

	@Test
	void offlineAnswersFromTheCache() throws Exception {
		try (Connection c = plain()) {
			drop(c);
			settings.put("autocache", "true");
			CacheDatabase.of(settings).store("CacheCustomer", columns(), rows(item("InternalId", "1", "Name", "O'Brien", "Id", "1"),
					item("InternalId", "2", "Name", "Acme", "Id", "2"), item("InternalId", "3", "Name", "Zed", "Id", "3"),
					item("InternalId", "4", "Name", "O'Brien", "Id", "4")));
			// A new CacheDatabase.of call reads the changed settings and returns an instance that
			// is offline without autocache.
			settings.put("autocache", "false");
			settings.put("offline", "true");
			CacheDatabase cache = CacheDatabase.of(settings);
			assertTrue(cache.offline && !cache.autoCache);
			// The table and column names are in other cases and the alias c is used. The doubled
			// quote reads as O'Brien; rows 1 and 4 match that name, and id > 1 leaves only 4.
			ResultSet rs = cache.select(select("SELECT internalid, NAME FROM cachecustomer c WHERE c.name = 'O''Brien' AND id > 1"));
			assertTrue(rs.next());
			assertEquals("4", rs.getString("InternalId"));
			assertEquals("O'Brien", rs.getString(2));
			assertFalse(rs.next());
			List<String> ids = new ArrayList<String>();
			// Id descending gives 4, 3, 2, 1; OFFSET 1 skips 4 and LIMIT 2 keeps 3 and 2.
			rs = cache.select(select("SELECT * FROM CacheCustomer ORDER BY Id DESC LIMIT 2 OFFSET 1"));
			while (rs.next()) {
				ids.add(rs.getString("InternalId"));
			}
			assertEquals(List.of("3", "2"), ids);
			rs = cache.select(select("SELECT TOP 1 COUNT(*) FROM CacheCustomer"));
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(1));
			SQLException missing = assertThrows(SQLException.class, () -> cache.select(select("SELECT * FROM NoSuchTable")));
			assertTrue(missing.getMessage().contains("NoSuchTable"), missing.getMessage());
		}
	}

	static PlainSelect select(String sql) throws Exception {
		return (PlainSelect) CCJSqlParserUtil.parse(sql);
	}

	/** Without a server: the choice of the dialect, its limits and quoting. */
	@Test
	void dialectByDriverNameLimitsAndQuoting() throws Exception {
		// With neither offline nor autocache set, of returns null rather than a database.
		assertNull(CacheDatabase.of(settings));
		settings.put("offline", "true");
		settings.put("cachedriver", "org.example.Driver");
		// The dialect is chosen by driver name, so an unknown driver fails as soon as a mode is
		// on.
		assertThrows(SQLException.class, () -> CacheDatabase.of(settings));

		SqlDialect dialect = new PostgresDialect().createDialect();
		// An embedded double quote is doubled inside the quoted name.
		assertEquals("\"a\"\"b\"", dialect.getQuoter().quote("a\"b"));
		// An 80-character name is cut to 63 characters; the two surrounding quote marks are
		// subtracted here.
		assertEquals(63, dialect.getQuoter().quote("x".repeat(80)).length() - 2);
		Map<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		names.put("Name", "Name");
		// The case-insensitive map turns name into its stored spelling Name, and the table is
		// given as T.
		SelectQuery query = new SelectQuery(select("SELECT TOP 5 name FROM t WHERE name LIKE 'a%' ORDER BY name"), "T", names);
		// TOP 5 becomes a trailing LIMIT 5, and the LIKE literal becomes a ? whose value is kept
		// in getParameters.
		assertEquals("SELECT \"Name\" FROM \"T\" WHERE \"Name\" LIKE ? ORDER BY \"Name\" LIMIT 5 ", dialect.limitedSelectSql(query));
		assertEquals(List.of("a%"), query.getParameters());
		// A query without TOP, LIMIT or OFFSET has no limits object at all.
		assertNull(new SelectQuery(select("SELECT a FROM t"), "t", names).getLimits());
		// Boolean conversion accepts 1L and the text false, passes null through, and non-numeric
		// text for BIGINT throws.
		assertEquals(Boolean.TRUE, dialect.convertValue(1L, java.sql.Types.BOOLEAN));
		assertEquals(Boolean.FALSE, dialect.convertValue("false", java.sql.Types.BOOLEAN));
		assertNull(dialect.convertValue(null, java.sql.Types.BOOLEAN));
		assertThrows(SQLException.class, () -> dialect.convertValue("x", java.sql.Types.BIGINT));
	}
}
