/*
 * Checks writes through CoreStatement: single-row INSERT, UPDATE and DELETE, and batch writes fed
 * from #TEMP tables, with per-row outcomes in LastResultInfo#TEMP. It also covers sales order line
 * edits, async jobs, GETDELETED, session reuse, Readonly, and refusal of statements outside the
 * supported forms. Each test opens a connection with the properties passed to statement, writes,
 * then reads back through rows, which flattens each result row into one string, and key, which
 * takes InternalId from the generated keys. Batch tests keep a fixed order: CREATE the #TEMP
 * table, INSERT its rows, then run the write that reads it, after which the source table is gone.
 */
package netsuitecore;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import belvomex.netsuite.RSBItem;
import netsuitestub.StandInTest;

/** INSERT, UPDATE, DELETE, #TEMP batches, GETDELETED, sessions and Readonly against the stand-in. */
class WritesTest extends StandInTest {
	/**
	 * Unlike NetSuiteQueriesTest.statement, no Location is set, and more is the whole property
	 * string.
	 */
	static CoreStatement statement(String more) throws Exception {
		return new CoreStatement((CoreConnection)connection(more));
	}

	// The rows of a query, each as "value|value|..." (NULL for null).
	static List<String> rows(CoreStatement st, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				// Columns are joined by | with no leading bar, and a null cell prints as NULL.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i) == null ? "NULL" : rs.getString(i));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	static String key(CoreStatement st) throws Exception {
		// Generated keys hold the InternalId touched by the last executeUpdate, for INSERT, UPDATE
		// and DELETE alike, as the asserts below show. The test fails if there is no key row.
		ResultSet keys = st.getGeneratedKeys();
		assertTrue(keys.next());
		return keys.getString("InternalId");
	}

	@Test
	void insertUpdateDeleteOneCustomer() throws Exception {
		CoreStatement st = statement("");
		assertEquals(1, st.executeUpdate("INSERT INTO Customer (CompanyName, Email) VALUES ('Acme', 'info@acme.example')"));
		String id = key(st);
		assertEquals(List.of(id + "|Acme|info@acme.example"), rows(st, "SELECT InternalId, CompanyName, Email FROM Customer WHERE CompanyName = 'Acme'"));
		// The doubled quote is the SQL escape, so the stored email reads it's@..., and two fields
		// are set in one call.
		assertEquals(1, st.executeUpdate("UPDATE Customer SET Email = 'it''s@acme.example', Phone = '555' WHERE InternalId = '" + id + "'"));
		assertEquals(id, key(st));
		assertEquals(List.of("it's@acme.example|555"), rows(st, "SELECT Email, Phone FROM Customer WHERE InternalId = '" + id + "'"));
		assertEquals(1, st.executeUpdate("DELETE FROM Customer WHERE InternalId = '" + id + "'"));
		assertEquals(id, key(st));
		assertEquals(List.of(), rows(st, "SELECT InternalId FROM Customer WHERE InternalId = '" + id + "'"));

		// CompanyName is required, and the service's error text becomes the SQLException message.
		assertEquals("Please enter value(s) for: Company Name", assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Customer (Email) VALUES ('x@y')")).getMessage());
		// The record was deleted above, so updating it fails.
		assertEquals("That record does not exist.", assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE Customer SET Email = 'a' WHERE InternalId = '" + id + "'")).getMessage());
	}

	@Test
	void writesACustomRecordsCustomFieldAndExternalId() throws Exception {
		CoreStatement st = statement("");
		assertEquals(1, st.executeUpdate("INSERT INTO Project (Name, ExternalId) VALUES ('X', 'EXT-P')"));
		// Phase, and then Client, are written on record 3001 like ordinary columns, and the
		// ampersand in R&D is sent as part of the value.
		assertEquals(1, st.executeUpdate("UPDATE Project SET Phase = 'Build' WHERE InternalId = '3001'"));
		assertEquals(List.of("Build"), rows(st, "SELECT Phase FROM Project WHERE InternalId = '3001'"));
		assertEquals(1, st.executeUpdate("UPDATE Project SET Client = 'R&D' WHERE InternalId = '3001'"));
		st.executeUpdate("CREATE TABLE P#TEMP (InternalId String(20), Phase String(255))");
		st.executeUpdate("INSERT INTO P#TEMP VALUES ('3002', 'Run')");
		// In the batch update form, the row-value SET takes its rows from a #TEMP table:
		// InternalId picks the record and the other column is written. The outcome lands in
		// LastResultInfo#TEMP with the target table name.
		st.executeUpdate("UPDATE Project SET (InternalId, Phase) = (SELECT * FROM P#TEMP)");
		assertEquals(List.of("3002|Project"), rows(st, "SELECT InternalId, TableName FROM LastResultInfo#TEMP"));
	}

	@Test
	void batchesThroughTempTablesInBatchesOfTwo() throws Exception {
		// Other=batchsize=2 sets a batch size of two rows for the batch writes below.
		CoreStatement st = statement("Other=batchsize=2");
		st.executeUpdate("CREATE TABLE Customer#TEMP (CompanyName String(255), Email String(255))");
		// Four rows enter the temp table, and the last has no CompanyName.
		assertEquals(4, st.executeUpdate("INSERT INTO Customer#TEMP (CompanyName, Email) VALUES ('Batch A', 'a@a.example'), ('Batch B', 'b@b.example'), ('Batch C', NULL), (NULL, 'bad@x')"));
		// The count is the rows that succeeded: 3 of 4. The NULL CompanyName row fails with the
		// required-field error in result row 3, while the others get new InternalIds.
		assertEquals(3, st.executeUpdate("INSERT INTO Customer (CompanyName, Email) SELECT CompanyName, Email FROM Customer#TEMP"));
		List<String> result = rows(st, "SELECT InternalId, ExternalId, ErrorMessage, TableName FROM LastResultInfo#TEMP");
		assertEquals("NULL|NULL|Please enter value(s) for: Company Name|Customer", result.get(3));
		assertTrue(result.get(0).endsWith("|NULL|NULL|Customer"), result.get(0));
		assertEquals(List.of("Batch A", "Batch B", "Batch C"), rows(st, "SELECT CompanyName FROM Customer WHERE CompanyName LIKE 'Batch%'"));
		// The batch insert leaves Customer#TEMP gone, so reading it now fails.
		assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Customer#TEMP"));

		// The first field of result rows 0 and 1 is the InternalId of each new record.
		String a = result.get(0).split("\\|")[0], b = result.get(1).split("\\|")[0];
		st.executeUpdate("CREATE TABLE U#TEMP (InternalId String(20), Email String(255))");
		st.executeUpdate("INSERT INTO U#TEMP VALUES ('" + a + "', 'new@a.example'), ('" + b + "', 'new@b.example'), ('9999', 'c@c')");
		// '9999' has no record, so 2 of the 3 updates succeed and result row 2 carries the error.
		assertEquals(2, st.executeUpdate("UPDATE Customer SET (InternalId, Email) = (SELECT * FROM U#TEMP)"));
		assertEquals(List.of("new@a.example", "new@b.example"), rows(st, "SELECT Email FROM Customer WHERE CompanyName LIKE 'Batch%' AND Email LIKE 'new%'"));
		assertEquals("That record does not exist.", rows(st, "SELECT ErrorMessage FROM LastResultInfo#TEMP").get(2));

		st.executeUpdate("CREATE TABLE D#TEMP (InternalId String(20))");
		st.executeUpdate("INSERT INTO D#TEMP VALUES ('" + a + "'), ('" + b + "')");
		assertEquals(2, st.executeUpdate("DELETE FROM Customer WHERE InternalId IN (SELECT InternalId FROM D#TEMP)"));
		// LastResultInfo#TEMP now holds only this DELETE's two rows, replacing the earlier batch
		// results.
		assertEquals(List.of(a + "|Customer", b + "|Customer"), rows(st, "SELECT InternalId, TableName FROM LastResultInfo#TEMP"));
		assertEquals(List.of("Batch C"), rows(st, "SELECT CompanyName FROM Customer WHERE CompanyName LIKE 'Batch%'"));
	}

	@Test
	void addsLinesToSalesOrders() throws Exception {
		CoreStatement st = statement("");
		assertEquals(1, st.executeUpdate("INSERT INTO SalesOrder_itemList (InternalId, ItemList_Item_InternalId, ItemList_Quantity) VALUES ('2002', '502', 4)"));
		st.executeUpdate("CREATE TABLE L#TEMP (InternalId String(20), ItemList_Item_InternalId String(20), ItemList_Quantity String(20))");
		st.executeUpdate("INSERT INTO L#TEMP VALUES ('2002', '501', '5'), ('2002', '502', '6'), ('2001', '502', '7')");
		assertEquals(2, st.executeUpdate("INSERT INTO SalesOrder_itemList SELECT * FROM L#TEMP"));
		assertEquals(List.of("2001|1|501|10.0", "2001|2|502|3.0", "2001|3|502|7", "2002|1|501|100.0", "2002|2|502|4", "2002|3|501|5", "2002|4|502|6"),
				rows(st, "SELECT InternalId, ListId, ItemList_Item_InternalId, ItemList_Quantity FROM SalesOrder_itemList"));
		// Adding lines creates no new sales orders.
		assertEquals(List.of("2001", "2002"), rows(st, "SELECT InternalId FROM SalesOrder"));
	}

	@Test
	void deletesLinesListedInDescendingOrder() throws Exception {
		CoreStatement st = statement("");
		st.executeUpdate("INSERT INTO SalesOrder_itemList (InternalId, ItemList_Item_InternalId, ItemList_Quantity) VALUES ('2001', '501', 4)");
		st.executeUpdate("CREATE TABLE D#TEMP (InternalId String(20), ListId String(20))");
		st.executeUpdate("INSERT INTO D#TEMP VALUES ('2001', '3'), ('2001', '2')");
		st.executeUpdate("DELETE FROM SalesOrder_itemList WHERE (InternalId, ListId) IN (SELECT * FROM D#TEMP)");
		assertEquals(List.of("1|501|10.0"), rows(st, "SELECT ListId, ItemList_Item_InternalId, ItemList_Quantity FROM SalesOrder_itemList WHERE InternalId = '2001'"));
	}

	@Test
	void asyncBatchGivesAJobToFollow() throws Exception {
		CoreStatement st = statement("UseAsyncServices=true");
		st.executeUpdate("CREATE TABLE C#TEMP (CompanyName String(255))");
		st.executeUpdate("INSERT INTO C#TEMP VALUES ('J1'), ('J2')");
		// With UseAsyncServices the count is the 2 rows submitted, and Info#TEMP holds a pending
		// job for Customer.
		assertEquals(2, st.executeUpdate("INSERT INTO Customer SELECT * FROM C#TEMP"));
		String[] job = rows(st, "SELECT JobId, Status, TableName FROM Info#TEMP").get(0).split("\\|");
		assertEquals("pending", job[1]);
		assertEquals("Customer", job[2]);
		// Only the first field of each CheckJobStatus row is compared.
		assertEquals(List.of("finished"), rows(st, "EXEC CheckJobStatus JobId='" + job[0] + "'").stream().map(r -> r.split("\\|")[0]).toList());
		List<String> results = rows(st, "EXEC GetJobResults JobId='" + job[0] + "'");
		assertEquals(2, results.size());
		// There is one result row per submitted record, and the second shows true.
		assertTrue(results.get(1).contains("|true"), results.get(1));

		// With batchsize=1 the two rows go out as two batches, and the assert below finds two job
		// ids.
		CoreStatement each = statement("UseAsyncServices=true;Other=batchsize=1");
		each.executeUpdate("CREATE TABLE C#TEMP (CompanyName String(255))");
		each.executeUpdate("INSERT INTO C#TEMP VALUES ('J3'), ('J4')");
		assertEquals(2, each.executeUpdate("INSERT INTO Customer SELECT * FROM C#TEMP"));
		assertEquals(2, rows(each, "SELECT JobId FROM Info#TEMP").size()); // a job for each batch
	}

	@Test
	void getDeletedListsTheRecordsDeletedInThatTime() throws Exception {
		CoreStatement st = statement("");
		st.executeUpdate("DELETE FROM Customer WHERE InternalId = '1004'");
		// execute returns true because GETDELETED produces a result set, here bounded by >= and <=
		// on DeletedDate.
		assertTrue(st.execute("GETDELETED FROM Customer WHERE DeletedDate >= '2020-01-01T00:00:00' AND DeletedDate <= '2099-01-01T00:00:00'"));
		ResultSet rs = st.getResultSet();
		assertTrue(rs.next());
		assertEquals("1004", rs.getString("InternalId"));
		assertEquals("Umbrella LLC", rs.getString("record_name"));
		assertFalse(rs.next());
		// Without a range, two deleted customers come back: 1004 and one more deleted record.
		assertEquals(2, rows(st, "GETDELETED FROM Customer").size());
		// Lower case and a double space are accepted, and a BETWEEN range in 2099 finds nothing.
		assertEquals(0, rows(st, "getdeleted  from Customer WHERE DeletedDate BETWEEN '2099-01-01T00:00:00' AND '2099-02-01T00:00:00'").size());
		st.executeUpdate("DELETE FROM Project WHERE InternalId = '3001'");
		List<String> project = rows(st, "GETDELETED FROM Project");
		assertEquals(1, project.size());
		// The deleted Project row ends with its InternalId, 3001.
		assertTrue(project.get(0).endsWith("|3001"), project.get(0));
	}

	@Test
	void oneSessionServesSeveralStatementsUntilDisconnect() throws Exception {
		CoreStatement st = statement("UseSessions=true");
		RSBItem connection = st.connection.getLanguageService().getItem("_connection");
		rows(st, "SELECT InternalId FROM Customer");
		// The first query stores a session token in the connection item's _nssession attribute.
		String session = connection.getAttr("_nssession");
		assertNotNull(session);
		st.executeUpdate("UPDATE Customer SET Phone = '1' WHERE InternalId = '1001'");
		rows(st, "SELECT InternalId FROM Customer");
		// A write and a further read kept the same token.
		assertEquals(session, connection.getAttr("_nssession"));
		rows(st, "SELECT * FROM sys_disconnect");
		// Selecting sys_disconnect ends the session and clears the attribute.
		assertNull(connection.getAttr("_nssession"));
		// The stand-in has ended that session.
		connection.setAttr("_nssession", session);
		// A timeout 600000 ms (ten minutes) ahead makes the old token look current, so the next
		// query is sent with it and the timed-out error surfaces.
		connection.setAttr("_sessiontimeout", String.valueOf(System.currentTimeMillis() + 600000));
		assertTrue(assertThrows(SQLException.class, () -> rows(st, "SELECT InternalId FROM Customer")).getMessage().contains("timed out"));
	}

	@Test
	void readonlyRefusesEveryWrite() throws Exception {
		CoreStatement st = statement("Readonly=true");
		// #TEMP tables stay writable under Readonly.
		st.executeUpdate("CREATE TABLE C#TEMP (CompanyName String(255))");
		st.executeUpdate("INSERT INTO C#TEMP VALUES ('R1')");
		for (String sql : new String[] { "INSERT INTO Customer (CompanyName) VALUES ('R1')", "UPDATE Customer SET Phone = '1' WHERE InternalId = '1001'",
				"DELETE FROM Customer WHERE InternalId = '1001'", "INSERT INTO Customer SELECT * FROM C#TEMP" }) {
			// Each remote write, single-row or batch, fails with a message starting with the
			// read-only text.
			assertTrue(assertThrows(SQLException.class, () -> st.executeUpdate(sql)).getMessage().startsWith("The connection is read-only"), sql);
		}
		// The refused batch did not consume C#TEMP, so its row is still there.
		assertEquals(List.of("R1"), rows(st, "SELECT * FROM C#TEMP"));
	}

	@Test
	void statementsOutsideTheFormsAreRefusedBeforeAnyCall() throws Exception {
		CoreStatement st = statement("");
		st.executeUpdate("CREATE TABLE C#TEMP (InternalId String(20), Email String(255))");
		// Each of these must fail, and the checks after the loop show none changed C#TEMP or
		// Customer.
		for (String sql : new String[] { "INSERT INTO Customer (Email) SELECT Email FROM C#TEMP", "UPDATE Customer SET (Email, InternalId) = (SELECT * FROM C#TEMP)",
				"INSERT INTO Customer SELECT * FROM C#TEMP WHERE Email = 'a'", "INSERT INTO Customer SELECT * FROM Customer", "INSERT INTO C#TEMP SELECT * FROM C#TEMP",
				"INSERT INTO Customer VALUES ('a')", "INSERT INTO Customer (CompanyName) VALUES ('a'), ('b')", "UPDATE Customer SET Phone = '1'",
				"UPDATE Customer SET Phone = '1' WHERE ListId = 1", "DELETE FROM Customer WHERE InternalId = '1' OR InternalId = '2'", "DELETE FROM Customer WHERE Email = 'a'",
				"UPDATE C#TEMP SET Email = 'a'" }) {
			assertThrows(SQLException.class, () -> st.executeUpdate(sql), sql);
		}
		// Two rows of VALUES into a remote table are refused with a message asking for one row of
		// values.
		assertTrue(assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Customer (CompanyName, Email) VALUES ('a', 'b'), ('c', 'd')")).getMessage().contains("one row of values"));
		// A lone > bound on DeletedDate is refused.
		assertThrows(SQLException.class, () -> st.executeQuery("GETDELETED FROM Customer WHERE DeletedDate > '2020-01-01T00:00:00'"));
		// C#TEMP still exists and is empty, and the five customers remain, so no refused statement
		// changed anything.
		assertEquals(List.of(), rows(st, "SELECT * FROM C#TEMP"));
		assertEquals(5, rows(st, "SELECT InternalId FROM Customer").size());
	}
}
