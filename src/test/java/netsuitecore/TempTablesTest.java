/*
 * Drives the #TEMP table engine through two script operations. netsuiteadoExecuteStatement runs
 * CREATE, DROP and INSERT, and netsuiteadoGetData runs SELECT; each call builds a ScriptItem with
 * query and connection attributes and calls it on a ScriptContext over a LanguageService. Every
 * item an operation emits is appended to rows. Tables are kept per LanguageService and reached
 * through TempTables.of. An empty connection attribute addresses this test's own service, while a
 * connectionobject value addresses another open one. Failures arrive as RSBException carrying the
 * messages checked in faultsAreReported.
 */
package netsuitecore;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptContext;
import belvomex.netsuite.ScriptItem;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

/** #TEMP tables through netsuiteadoExecuteStatement and netsuiteadoGetData, with the statements Core sends. */
class TempTablesTest {
	/**
	 * This test instance is the second argument, and tablesBelongToTheirConnection builds another
	 * service over a new Object to get a separate set of tables.
	 */
	final LanguageService service = new LanguageService(new Properties(), this);
	final List<RSBItem> rows = new ArrayList<RSBItem>();

	void execute(String sql) throws RSBException {
		call("netsuiteadoExecuteStatement", sql, "");
	}

	List<RSBItem> select(String sql) throws RSBException {
		// Cleared first so the returned list holds only this query's rows. The same list object is
		// returned each time, so a later select overwrites an earlier result.
		rows.clear();
		call("netsuiteadoGetData", sql, "");
		return rows;
	}

	void call(String op, String sql, String connection) throws RSBException {
		RSBItem item = new ScriptItem();
		item.setAttr("query", sql);
		item.setAttr("connection", connection);
		// The method reference adds each item the operation emits to rows.
		new ScriptContext(service, null, null, null).call(op, item, rows::add);
	}

	@Test
	void batchResultsAreKeptAndReadBack() throws Exception {
		// The drop makes the run start empty. The second CREATE IF NOT EXISTS is then a no-op, so
		// both inserts land in one table.
		execute("DROP TABLE IF EXISTS LastResultInfo#TEMP");
		for (int i = 0; i < 2; i++) {
			execute("CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (InternalId String(255), ExternalId String(255), ErrorMessage String(2000), TableName String(255))");
			// The doubled quote in 'it''s' is the SQL escape and is stored as it's. 'null' is a
			// quoted string, not NULL, so it is kept as text.
			execute("INSERT INTO LastResultInfo#TEMP (InternalId, ExternalId, ErrorMessage, TableName) VALUES ('" + (i + 1) + "', 'null', 'it''s', 'Customer')");
		}
		// The table name matches regardless of case, and attributes come back in lower case.
		List<RSBItem> all = select("SELECT * FROM lastresultinfo#temp");
		assertEquals(2, all.size());
		assertEquals("2", all.get(1).getAttr("internalid"));
		assertEquals("null", all.get(1).getAttr("externalid"));
		assertEquals("it's", all.get(1).getAttr("errormessage"));
		assertEquals("Customer", all.get(1).getAttr("tablename"));

		// A quoted identifier and a literal on the left of = are both accepted, and the attributes
		// follow select-list order.
		RSBItem one = select("SELECT ErrorMessage, \"InternalId\" FROM LastResultInfo#TEMP WHERE InternalId = '2' AND 'Customer' = TableName").get(0);
		assertEquals(1, rows.size());
		assertArrayEquals(new String[] { "errormessage", "internalid" }, one.listAttrs());
		// types lists the declared column types in select order: String(255) for InternalId, then
		// String(2000) for ErrorMessage.
		assertEquals(List.of("String(255)", "String(2000)"), TempTables.of(service).select((PlainSelect)CCJSqlParserUtil.parse("SELECT InternalId, ErrorMessage FROM LastResultInfo#TEMP")).types);
	}

	@Test
	void bulkSourceRowsLeaveOutNullsAndTheTableCanBeDroppedTwice() throws Exception {
		execute("CREATE TABLE Items#TEMP (InternalId String(255), Name String(255), Qty String(20))");
		// InternalId is not listed, so both rows leave it null, and -2.5 is stored as its text.
		execute("INSERT INTO Items#TEMP (Name, Qty) VALUES ('a', 1), ('b', -2.5)");
		// With no column list, values fill columns in declaration order, and NULL leaves name
		// absent from the item.
		execute("INSERT INTO Items#TEMP VALUES ('7', NULL, '3')");
		List<RSBItem> items = select("SELECT * FROM Items#TEMP");
		assertEquals(3, items.size());
		assertNull(items.get(0).getAttr("internalid"));
		assertEquals("-2.5", items.get(1).getAttr("qty"));
		assertEquals("7", items.get(2).getAttr("internalid"));
		assertNull(items.get(2).getAttr("name"));
		// Insert.java runs executeBatch twice on one bulk source, and each run drops it.
		execute("DROP TABLE Items#TEMP");
		execute("DROP TABLE Items#TEMP");
		// After the drops the table is gone, so a SELECT on it fails.
		assertEquals("The table Items#TEMP does not exist.", assertThrows(RSBException.class, () -> select("SELECT * FROM Items#TEMP")).getMessage());
	}

	@Test
	void tablesBelongToTheirConnection() throws Exception {
		LanguageService other = new LanguageService(new Properties(), new Object());
		// Info#TEMP is created only on the other service, so an INSERT through this test's service
		// fails.
		TempTables.of(other).execute(CCJSqlParserUtil.parse("CREATE TABLE Info#TEMP (JobId String(30))"));
		assertThrows(RSBException.class, () -> execute("INSERT INTO Info#TEMP (JobId) VALUES ('j1')"));
		// Passing the other service's connectionobject routes this call and the next to that
		// service's tables.
		call("netsuiteadoExecuteStatement", "INSERT INTO Info#TEMP (JobId) VALUES ('j1')", other.getItem("_connection").getAttr("connectionobject"));
		call("netsuiteadoGetData", "SELECT * FROM Info#TEMP", other.getItem("_connection").getAttr("connectionobject"));
		assertEquals("j1", rows.get(0).getAttr("jobid"));
		assertEquals("No open connection has the connectionobject 1.", assertThrows(RSBException.class, () -> call("netsuiteadoGetData", "SELECT * FROM Info#TEMP", "1")).getMessage());
	}

	@Test
	void faultsAreReported() throws Exception {
		execute("CREATE TABLE T#TEMP (A String(10), B String(10))");
		// Each pair is a statement and its expected message. t#temp clashes with T#TEMP because
		// table names ignore case.
		String[][] cases = {
				{ "CREATE TABLE t#temp (A String(10))", "The table t#temp already exists." },
				{ "INSERT INTO T#TEMP (A, C) VALUES ('1', '2')", "The column C does not exist in the table T#TEMP." },
				{ "INSERT INTO T#TEMP (A, B) VALUES ('1')", "The INSERT gives 1 values for 2 columns." },
				{ "INSERT INTO T#TEMP (A) VALUES (B)", "Expected a literal value: B" },
				{ "CREATE TABLE Customer (A String(10))", "The table Customer is not a #TEMP table." },
				{ "UPDATE T#TEMP SET A = '1'", "Only CREATE TABLE, DROP TABLE and INSERT ... VALUES run on #TEMP tables: UPDATE T#TEMP SET A = '1'" } };
		for (String[] c : cases) {
			assertEquals(c[1], assertThrows(RSBException.class, () -> execute(c[0])).getMessage(), c[0]);
		}
		// A WHERE joined by OR is refused even though both columns exist.
		assertEquals("A WHERE on #TEMP tables takes only column = value conditions joined by AND: A = '1' OR B = '2'",
				assertThrows(RSBException.class, () -> select("SELECT * FROM T#TEMP WHERE A = '1' OR B = '2'")).getMessage());
		assertEquals("The column Z does not exist in the table T#TEMP.", assertThrows(RSBException.class, () -> select("SELECT Z FROM T#TEMP")).getMessage());
	}
}
