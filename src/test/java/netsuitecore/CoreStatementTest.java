/*
 * Runs SQL through CoreStatement on a connection whose Location is a temporary folder holding two
 * scripts: Pages.rsd, which is queried as a table, and Echo.rsb, which is run as a procedure. Both
 * scripts are written before each test, so no NetSuite server or network is involved. The tests
 * cover column typing from the info attributes, paging through rows@next, filters passed to the
 * script, functions, limits, EXEC inputs, catalog errors, and the procedure metadata.
 */
package netsuitecore;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL on scripts that need no network: a Location .rsd that pages, a Location .rsb, ScriptCatalog's tables and procedures. */
class CoreStatementTest {
	// Page 1 pushes a (Tag = the input) and b (Tag other, rows@next s|2); page 2 pushes c.
	static final String PAGES = "<rsb:script xmlns:rsb='urn:rsb'><rsb:info title='Pages'><attr name='Name' xs:type='string'/>"
			+ "<attr name='Amount' xs:type='int'/><attr name='Created' xs:type='datetime'/><attr name='Active' xs:type='boolean'/></rsb:info>"
			+ "<rsb:script method='GET'><rsb:check attr='_input.rows@next'>"
			+ "<rsb:set attr='r.Name' value='c [_input.rows@next]'/><rsb:set attr='r.Amount' value='3'/><rsb:push item='r'/><rsb:else>"
			+ "<rsb:set attr='r.Name' value='a'/><rsb:set attr='r.Amount' value='1'/><rsb:set attr='r.Created' value='2014-03-01T10:00:00Z'/>"
			+ "<rsb:set attr='r.Active' value='true'/><rsb:set attr='r.Tag' value=\"[_input.Tag | def('none')]\"/><rsb:push item='r'/>"
			+ "<rsb:set attr='r.Name' value='b'/><rsb:set attr='r.Tag' value='other'/><rsb:set attr='r.rows@next' value='s|2'/><rsb:push item='r'/>"
			+ "</rsb:else></rsb:check></rsb:script></rsb:script>";
	/**
	 * Echo requires A and declares Out as an int. The * output lets any other attribute through,
	 * and B falls back to '-' when it is not given.
	 */
	static final String ECHO = "<rsb:script xmlns:rsb='urn:rsb'><rsb:info title='Echo' desc='Echoes A.'><input name='A' required='true'/>"
			+ "<output name='Out' xs:type='int'/><output name='*'/></rsb:info><rsb:set attr='o.Out' value='[_input.A]'/>"
			+ "<rsb:set attr='o.B' value=\"[_input.B | def('-')]\"/><rsb:push item='o'/></rsb:script>";

	@TempDir
	Path dir;
	CoreConnection conn;
	CoreStatement st;

	@BeforeEach
	void connect() throws Exception {
		// The .rsd file is queried as the table Pages and the .rsb file is executed as the
		// procedure Echo.
		Files.writeString(dir.resolve("Pages.rsd"), PAGES);
		Files.writeString(dir.resolve("Echo.rsb"), ECHO);
		conn = (CoreConnection)DriverManager.getConnection("jdbc:netsuite:Location=" + dir);
		st = new CoreStatement(conn);
	}

	static List<String> column(ResultSet rs, String name) throws SQLException {
		List<String> values = new ArrayList<String>();
		while (rs.next()) values.add(rs.getString(name));
		return values;
	}

	@Test
	void locationTablePagesFiltersAndConvertsByType() throws Exception {
		// SELECT * gives the four declared attributes. Naming Tag adds it as an undeclared fifth
		// column. The condition Tag = 't' reaches the script as its Tag input, which becomes row
		// a's Tag.
		ResultSet rs = st.executeQuery("SELECT *, Tag FROM [pages] WHERE Tag = 't'");
		assertEquals(5, rs.getMetaData().getColumnCount());
		assertEquals("Amount", rs.getMetaData().getColumnLabel(2));
		assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(2));
		assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(3));
		assertEquals("Tag", rs.getMetaData().getColumnLabel(5));
		assertTrue(rs.next());
		assertEquals(1, rs.getObject("amount"));
		assertEquals(Timestamp.from(Instant.parse("2014-03-01T10:00:00Z")), rs.getTimestamp("Created"));
		assertTrue(rs.getBoolean("Active"));
		assertEquals("t", rs.getString("Tag"));
		// Row c comes back next, and its Name shows the rows@next value s|2 that the second script
		// run received.
		assertTrue(rs.next(), "b has another Tag; its rows@next still leads to page 2");
		assertEquals("c s|2", rs.getString(1));
		// c sets no Created, so the timestamp is null and wasNull reports it.
		assertNull(rs.getTimestamp(3));
		assertTrue(rs.wasNull());
		assertFalse(rs.next());
		// A fresh result set starts before its first row, so reading a value before next is called
		// throws.
		SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT Name FROM Pages").getInt(1));
		assertEquals("The result set is not on a row.", e.getMessage());
	}

	@Test
	void functionsLimitCountAndMaxRows() throws Exception {
		// The functions are applied per row, and the unaliased LEN column is labelled by its own
		// expression. LIMIT 2 stops after rows a and b, before page 2 is read.
		ResultSet rs = st.executeQuery("SELECT UPPER(Name) AS u, LEN(Name), SUBSTRING(Name, 2, 2), 'x' FROM Pages LIMIT 2");
		assertEquals("LEN(Name)", rs.getMetaData().getColumnLabel(2));
		assertTrue(rs.next());
		assertEquals("A", rs.getString("U"));
		assertEquals(1, rs.getInt(2));
		assertEquals("x", rs.getString(4));
		assertTrue(rs.next());
		assertFalse(rs.next());
		// COUNT(*) counts the rows of both pages: a, b and c.
		assertEquals(List.of("3"), column(st.executeQuery("SELECT COUNT(*) FROM Pages"), "COUNT(*)"));
		// Comparing rows@next with an empty string removes no row, so all three names return,
		// including b, which carries rows@next.
		assertEquals(List.of("a", "b", "c s|2"), column(st.executeQuery("SELECT Name FROM Pages WHERE rows@next = ''"), "Name"));
		st.setMaxRows(1);
		// Binding s|2 to rows@next starts the script at page 2, so with setMaxRows(1) the only row
		// is c, upper-cased.
		assertEquals(List.of("C S|2"), column(st.query("SELECT UPPER(Name) n FROM Pages WHERE rows@next = ?", "s|2"), "n"));
	}

	@Test
	void execRunsTheProcedureWithItsInputs() throws Exception {
		// EXEC passes its name='value' pairs as inputs, and execute returns true because a result
		// set follows. Out gets INTEGER from its declaration, and b finds B regardless of case.
		assertTrue(st.execute("EXEC Echo A='5', B='x'"));
		ResultSet rs = st.getResultSet();
		assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
		assertTrue(rs.next());
		assertEquals(5, rs.getInt("Out"));
		assertEquals("x", rs.getString("b"));
		// EXECUTE is parsed like EXEC, so an unknown name fails with a message that names the
		// procedure.
		assertEquals("There is no procedure named Nope.", assertThrows(SQLException.class, () -> st.execute("EXECUTE Nope")).getMessage());
		// executeUpdate throws for an EXEC that execute runs without error.
		assertThrows(SQLException.class, () -> st.executeUpdate("EXEC Echo A='1'"));
	}

	@Test
	void catalogTablesAndErrors() throws Exception {
		// sys_views returns no rows, and SavedSearches demands SearchType. Other failures map to
		// exception types: a misspelt keyword gives SQLSyntaxErrorException, ORDER BY gives
		// SQLFeatureNotSupportedException, and Amount > 1 is refused. An unknown function is named
		// in its message.
		assertFalse(st.executeQuery("SELECT * FROM sys_views").next());
		assertEquals("You must specify the SearchType column when retrieving a list of saved searches.",
				assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM SavedSearches")).getMessage());
		assertThrows(SQLSyntaxErrorException.class, () -> st.executeQuery("SELEC Name FROM Pages"));
		assertThrows(SQLFeatureNotSupportedException.class, () -> st.executeQuery("SELECT * FROM Pages ORDER BY Name"));
		assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Pages WHERE Amount > 1"));
		assertEquals("Unknown function: NOPE.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT NOPE(Name) FROM Pages")).getMessage());
	}

	@Test
	void metadataListsProceduresBehindTheCheck() throws Exception {
		// The connection's own metadata refuses to list procedures with a beta-version message. An
		// anonymous subclass that overrides statement with a plain CoreStatement lists them.
		SQLException e = assertThrows(SQLException.class, () -> conn.getMetaData().getProcedures(null, null, "%"));
		assertTrue(e.getMessage().startsWith("The beta version"), e.getMessage());
		NetSuiteDatabaseMetaData md = new NetSuiteDatabaseMetaData(conn) {
			CoreStatement statement() throws SQLException {
				return new CoreStatement(conn);
			}
		};
		// The catalog's procedures and Echo from Location are returned together in name order.
		assertEquals(List.of("CheckJobStatus", "CreateSavedSearchSchema", "Echo", "GetJobResults", "GetRoles", "SubmitSoapRequest"),
				column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
		// The pattern e_ho matches Echo, with _ standing for one character. Its required input A
		// is reported as not nullable and Out as INTEGER, and the * output is not listed.
		ResultSet rs = md.getProcedureColumns(null, null, "e_ho", null);
		assertTrue(rs.next());
		assertEquals("A", rs.getString("COLUMN_NAME"));
		assertEquals(java.sql.DatabaseMetaData.procedureColumnIn, rs.getShort("COLUMN_TYPE"));
		assertEquals("NO", rs.getString("IS_NULLABLE"));
		assertTrue(rs.next());
		assertEquals("Out", rs.getString("COLUMN_NAME"));
		assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
		assertFalse(rs.next());
		// The pattern job% matches JobId regardless of case, and the name is listed twice for
		// CheckJobStatus.
		assertEquals(List.of("JobId", "JobId"), column(md.getProcedureColumns(null, null, "CheckJobStatus", "job%"), "COLUMN_NAME"));
	}
}
