/*
 * Runs SELECT queries, catalog tables, stored procedures, saved-search schema creation and JDBC
 * metadata calls through CoreStatement on connections made by StandInTest.connection. Results are
 * checked against the records that NetSuiteStub holds. Each test opens its own statement through
 * statement, which points Location at a loc folder under the shared dir, so a schema file written
 * by a procedure lands where a later SELECT looks for it. Values are read with
 * CoreStatement.column, which returns one named column of a result as a list of strings.
 */
package netsuitecore;

import static netsuitecore.CoreStatementTest.column;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;

import netsuitestub.NetSuiteStub;
import netsuitestub.StandInTest;

/** The query jobs against the NetSuite stand-in, each on a CoreStatement of a real connection. */
class NetSuiteQueriesTest extends StandInTest {
	/**
	 * Makes the loc folder before connecting so Location names an existing folder, which
	 * savedSearchSchemaBecomesATable expects MySearch.rsd to appear in. The more argument is
	 * appended after a semicolon, so it can be empty or further name=value properties.
	 */
	static CoreStatement statement(String more) throws Exception {
		new File(dir, "loc").mkdirs();
		return new CoreStatement((CoreConnection)connection("Location=" + new File(dir, "loc") + ";" + more));
	}

	@Test
	void customerSearchWithAllColumnsLimitsAndCount() throws Exception {
		CoreStatement st = statement("");
		// The number of catalogued columns must equal the width of SELECT *, so every catalogued
		// column comes back, aggregate columns included.
		int columns = column(st.executeQuery("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Customer'"), "ColumnName").size();
		// Both conditions must hold, and two customers pass: 1001 first, then the second row
		// checked below.
		ResultSet rs = st.executeQuery("SELECT * FROM Customer WHERE Stage = '_customer' AND Balance > 100");
		assertEquals(columns, rs.getMetaData().getColumnCount());
		assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(rs.findColumn("Balance")));
		assertTrue(rs.next());
		assertEquals("1001", rs.getString("InternalId"));
		assertEquals(1200.5, rs.getDouble("Balance"));
		assertEquals("orders@acme.example", rs.getString("Email"));
		assertEquals(Boolean.FALSE, rs.getObject("IsInactive"));
		// Without PopulateAggregateColumns the aggregate column reads null, while
		// pagesizeAndPopulateAggregateColumns shows it filled when that property is set.
		assertNull(rs.getString("AddressbookListAggregate"));
		assertTrue(rs.next());
		assertEquals("Stark Industries", rs.getString("CompanyName"));
		assertFalse(rs.next());
		// TOP 2 and LIMIT 3 both cap the row count, taking rows in stored order.
		assertEquals(List.of("1001", "1002"), column(st.executeQuery("SELECT TOP 2 InternalId FROM Customer"), "InternalId"));
		assertEquals(3, column(st.executeQuery("SELECT InternalId FROM Customer LIMIT 3"), "InternalId").size());
		assertEquals(List.of("3"), column(st.executeQuery("SELECT COUNT(*) AS n FROM Customer WHERE Stage = '_customer'"), "n"));
		// UPPER, CONCAT and LEN are evaluated on row 1001, and its 19-character email gives the 19
		// after the bar.
		assertEquals(List.of("ACME CORP|19"), column(st.executeQuery("SELECT CONCAT(UPPER(CompanyName), '|', LEN(Email)) x FROM Customer WHERE InternalId = '1001'"), "x"));
		// ROUND(1200.5, 0) gives 1201.0, printed as a double, and the creation month is 1.
		// IsInactive = false compares against the boolean column.
		assertEquals(List.of("1201.0|1"), column(st.executeQuery("SELECT CONCAT(ROUND(Balance, 0), '|', MONTH(DateCreated)) x FROM Customer WHERE InternalId = '1001' AND IsInactive = false"), "x"));
	}

	@Test
	void pagesizeAndPopulateAggregateColumns() throws Exception {
		ResultSet rs = statement("PopulateAggregateColumns=true").executeQuery("SELECT AddressbookListAggregate FROM Customer WHERE InternalId = '1001'");
		assertTrue(rs.next());
		// The aggregate is XML text, and the message argument prints the whole value if the city
		// element is missing.
		assertTrue(rs.getString(1).contains("<AddressbookList_City>Tacoma</AddressbookList_City>"), rs.getString(1));
		// Eight customers are added to the five already held, for 13.
		for (int i = 0; i < 8; i++) stub.addRecord("<record xsi:type=\"Customer\"><entityId>C" + i + "</entityId><companyName>Extra " + i + "</companyName></record>");
		// 13 rows exceed the Pagesize of 10, so the last name, Extra 7, comes only after the first
		// 10. A fresh statement sees the added records.
		List<String> names = column(statement("Pagesize=10").executeQuery("SELECT CompanyName FROM Customer"), "CompanyName");
		assertEquals(13, names.size());
		assertEquals("Extra 7", names.get(12));
	}

	@Test
	void listTableSavedSearchAndErrors() throws Exception {
		CoreStatement st = statement("");
		// SalesOrder_itemList gives one row per order line: InternalId is the order, and ListId
		// numbers the lines from 1 within each order.
		ResultSet rs = st.executeQuery("SELECT InternalId, ListId, ItemList_Item_Name, ItemList_Quantity FROM SalesOrder_itemList");
		assertEquals(List.of("2001 1 Widget", "2001 2 Gadget", "2002 1 Widget"), List.of(line(rs), line(rs), line(rs)));
		assertFalse(rs.next());
		// Channel and Tier read as plain columns of the child tables, and CustomFieldListAggregate
		// carries the same values as XML with a Value element.
		assertEquals(List.of("Web", "Web", "Phone"), column(st.executeQuery("SELECT Channel FROM SalesOrder_itemList"), "Channel"));
		assertEquals(List.of("Gold", "Gold", "Silver"), column(st.executeQuery("SELECT Tier FROM Customer_addressbookList"), "Tier"));
		assertTrue(column(st.executeQuery("SELECT CustomFieldListAggregate FROM SalesOrder_itemList"), "CustomFieldListAggregate").get(1).contains("<Value>Web</Value>"));
		// A SavedSearchId condition returns the rows of saved search 401 rather than filtering on
		// a column.
		assertEquals(List.of("Acme Corp", "Stark Industries"), column(st.executeQuery("SELECT CompanyName FROM Customer WHERE SavedSearchId = '401'"), "CompanyName"));
		// An unknown column fails with the same message whether it is in the select list or in the
		// WHERE.
		assertEquals("Unable to find a table that matches Nope.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Nope")).getMessage());
		assertEquals("The column Nope does not exist in the table Customer.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT Nope FROM Customer")).getMessage());
		assertEquals("The column Nope does not exist in the table Customer.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Customer WHERE Nope = 1")).getMessage());
	}

	/**
	 * Reads the next row as order id, line number and item name, and fails the test if no row is
	 * left. getInt shows that ListId converts to an integer.
	 */
	static String line(ResultSet rs) throws SQLException {
		assertTrue(rs.next());
		return rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3);
	}

	@Test
	void catalogTables() throws Exception {
		CoreStatement st = statement("");
		// containsAll allows the catalog to list more tables than these three.
		assertTrue(column(st.executeQuery("SELECT * FROM sys_tables"), "TableName").containsAll(List.of("Customer", "SalesOrder", "SalesOrder_itemList")));
		ResultSet rs = st.executeQuery("SELECT * FROM sys_tablecolumns WHERE TableName = 'Customer' AND ColumnName = 'InternalId'");
		assertTrue(rs.next());
		// InternalId is flagged as the key of Customer, and filtering on both names yields exactly
		// one row.
		assertTrue(rs.getBoolean("IsKey"));
		assertFalse(rs.next());
		assertEquals(List.of("Administrator", "Sales Manager"), column(st.executeQuery("SELECT * FROM MyRoles"), "RoleName"));
		assertEquals(List.of("Key customers"), column(st.executeQuery("SELECT * FROM SavedSearches WHERE SearchType = 'customer'"), "Name"));
		// The enumeration of Stage comes back as one comma-separated string in the Values column.
		rs = st.executeQuery("SELECT ColumnName, Values FROM EnumerationValues WHERE TableName = 'Customer' AND ColumnName = 'Stage'");
		assertTrue(rs.next());
		assertEquals("_customer, _lead, _prospect", rs.getString("Values"));
	}

	@Test
	void procedures() throws Exception {
		// UseAsyncServices=true makes the INSERT below start a job, and its id is written to
		// Info#TEMP.
		CoreStatement st = statement("UseAsyncServices=true");
		assertEquals(List.of("Administrator", "Sales Manager"), column(st.executeQuery("EXEC GetRoles"), "Role_Name"));
		st.executeUpdate("INSERT INTO Customer (CompanyName, EntityId) VALUES ('Async Co', 'Async Co')");
		String job = column(st.executeQuery("SELECT JobId FROM Info#TEMP"), "JobId").get(0);
		// st.query binds job to the ? placeholder, and the job already reports finished when
		// checked.
		assertEquals(List.of("finished"), column(st.query("EXEC CheckJobStatus JobId = ?", job), "Status"));
		assertEquals(List.of("true"), column(st.query("EXECUTE GetJobResults JobId = ?", job), "IsSuccess"));
		// A hand-built SOAP get request for customer 1001, with NetSuiteStub's EMAIL, PASSWORD and
		// ACCOUNT in the passport header.
		String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:m=\"urn:messages_2013_1.platform.webservices.netsuite.com\" xmlns:c=\"urn:core_2013_1.platform.webservices.netsuite.com\"><soap:Header><m:passport>"
				+ "<c:email>" + NetSuiteStub.EMAIL + "</c:email><c:password>" + NetSuiteStub.PASSWORD + "</c:password><c:account>" + NetSuiteStub.ACCOUNT + "</c:account>"
				+ "</m:passport></soap:Header><soap:Body><m:get><m:baseRef internalId=\"1001\" type=\"customer\" xsi:type=\"c:RecordRef\"/></m:get></soap:Body></soap:Envelope>";
		// EntityXPath selects the record elements of the response using lowercase paths, and the
		// columns come back in lower case, hence companyname.
		assertEquals(List.of("Acme Corp"), column(st.query("EXEC SubmitSoapRequest SoapRequest = ?, SoapAction = 'get', EntityXPath = '/envelope/body/getresponse/readresponse/record'", soap), "companyname"));
	}

	@Test
	void savedSearchSchemaBecomesATable() throws Exception {
		CoreStatement st = statement("");
		// Writes MySearch.rsd under the loc folder for saved search 401 and reports success in a
		// Result column. The new table then returns the same two customers as SavedSearchId =
		// '401'.
		ResultSet rs = st.executeQuery("EXEC CreateSavedSearchSchema SavedSearch='MySearch', SavedSearchId='401', SearchType='Customer'");
		assertTrue(rs.next());
		assertEquals("success", rs.getString("Result"));
		assertTrue(new File(dir, "loc/MySearch.rsd").isFile());
		assertEquals(List.of("Acme Corp", "Stark Industries"), column(st.executeQuery("SELECT companyname FROM MySearch"), "companyname"));
	}

	@Test
	void databaseMetaData() throws Exception {
		CoreConnection conn = (CoreConnection)statement("").getConnection();
		// The anonymous subclass overrides statement so that metadata queries run on a new
		// CoreStatement of this connection. conn.getMetaData, which lacks that override, fails
		// getColumns, as the last assertion shows.
		NetSuiteDatabaseMetaData md = new NetSuiteDatabaseMetaData(conn) {
			CoreStatement statement() throws SQLException {
				return new CoreStatement(conn);
			}
		};
		// The % pattern matches both Customer and Customer_addressbookList, while asking only for
		// VIEW finds nothing for Customer.
		assertEquals(List.of("Customer", "Customer_addressbookList"), column(md.getTables(null, null, "Customer%", null), "TABLE_NAME"));
		assertEquals(List.of(), column(md.getTables(null, null, "Customer", new String[] { "VIEW" }), "TABLE_NAME"));
		ResultSet rs = md.getColumns(null, null, "Customer", "Balance");
		assertTrue(rs.next());
		assertEquals(Types.DOUBLE, rs.getInt("DATA_TYPE"));
		// Balance is the fourth catalogued column of Customer.
		assertEquals(4, rs.getInt("ORDINAL_POSITION"));
		assertEquals(List.of("InternalId"), column(md.getPrimaryKeys(null, null, "Customer"), "COLUMN_NAME"));
		rs = md.getColumns(null, null, "Project", "Id");
		assertTrue(rs.next());
		// Project.Id has a null COLUMN_SIZE, so getInt returns 0 and wasNull confirms the null.
		assertEquals(0, rs.getInt("COLUMN_SIZE"));
		assertTrue(rs.wasNull(), "a long column has no size");
		assertTrue(assertThrows(SQLException.class, () -> conn.getMetaData().getColumns(null, null, "Customer", null)).getMessage().startsWith("The beta version"));
	}
}
