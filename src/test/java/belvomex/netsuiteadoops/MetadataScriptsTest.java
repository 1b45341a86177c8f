/*
 * Runs the metadata scripts SYS_TABLES.RSD, SYS_TABLECOLUMNS.RSD and ENUMERATIONVALUES.RSD, and
 * the netsuiteadoGetTables operation, on connections opened by connect, and checks the rows they
 * push. Every connection starts from the meta folder and Version=2012_1, and the test's own
 * settings come after them; the tests rely on a later Version or NetsuiteMetadataFolder entry
 * taking effect. Rows are gathered in push order by a callback, and row and names look them up by
 * attribute. Records added through stub during a test change what later reads return, which lets
 * the caching test tell a cached listing from a fresh one.
 */
package belvomex.netsuiteadoops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptContext;
import belvomex.netsuite.ScriptItem;
import belvomex.netsuite.ScriptRunner;
import netsuitecore.CoreConnection;
import netsuitestub.StandInTest;

/**
 * SYS_TABLES, SYS_TABLECOLUMNS and ENUMERATIONVALUES as ScriptCatalog writes them, on a connection to the stand-in.
 * The schema versions (2012_1, 2012_2, 2011_2) are this test's own: SchemaReader reads a file name once per process and version.
 */
class MetadataScriptsTest extends StandInTest {
	/**
	 * The cast to CoreConnection gives access to its LanguageService. dir comes from the base
	 * class. settings is appended after the defaults, so a test can switch options on or off or
	 * point at another folder and version.
	 */
	static LanguageService connect(String settings) throws Exception {
		return ((CoreConnection)connection("NetsuiteMetadataFolder=" + new File(dir, "meta") + ";Version=2012_1;" + settings)).getLanguageService();
	}

	/**
	 * Reads pairs: an even index holds a name and the next index holds its value, so
	 * item("TableName", "Customer") sets one attribute. With an odd count, the last name has no
	 * value and reading it throws ArrayIndexOutOfBoundsException.
	 */
	static ScriptItem item(String... pairs) {
		ScriptItem item = new ScriptItem();
		for (int i = 0; i < pairs.length; i += 2) item.setAttr(pairs[i], pairs[i + 1]);
		return item;
	}

	static List<RSBItem> run(LanguageService service, String script, String... inputs) throws Exception {
		List<RSBItem> rows = new ArrayList<RSBItem>();
		// Runs the script as a GET with no output item, and adds each pushed row to the list in
		// order.
		new ScriptRunner(service).run(script, "GET", item(inputs), null, rows::add);
		return rows;
	}

	static List<RSBItem> run(String settings, String script, String... inputs) throws Exception {
		return run(connect(settings), script, inputs);
	}

	/**
	 * Returns the first row whose attribute equals value, or null if there is none. value must not
	 * be null, but a row that lacks the attribute just fails to match. Tests use the null result
	 * to show that a table or column is absent.
	 */
	static RSBItem row(List<RSBItem> rows, String attr, String value) {
		for (RSBItem row : rows) if (value.equals(row.getAttr(attr))) return row;
		return null;
	}

	@Test
	void sysTablesListsTheSchemasTablesAndTheCustomRecordTypes() throws Exception {
		// With default settings the listing contains the schema's tables and also custom record
		// types such as Project. Child tables such as Customer_addressbookList are marked hidden.
		List<RSBItem> tables = run("", "SYS_TABLES.RSD");
		RSBItem customer = row(tables, "tablename", "Customer");
		assertEquals("false", customer.getAttr("iscustomtable"));
		assertEquals("urn:relationships_2012_1.lists.webservices.netsuite.com", customer.getAttr("namespaceuri"));
		assertEquals("true", customer.getAttr("canadvancedsearch"));
		assertEquals("true", row(tables, "tablename", "Customer_addressbookList").getAttr("ishidden"));
		assertEquals("Transaction", row(tables, "tablename", "SalesOrder").getAttr("searchname"));
		assertEquals("_salesOrder", row(tables, "tablename", "SalesOrder").getAttr("searchtype"));
		assertEquals("GetAll", row(tables, "tablename", "Currency").getAttr("searchname"));
		RSBItem project = row(tables, "tablename", "Project");
		assertEquals("true", project.getAttr("iscustomtable"));
		assertEquals("11", project.getAttr("internalid"));
		assertEquals("customrecord_project", project.getAttr("scriptid"));
		// A TableName of "Customer " with a trailing space still gives exactly the one Customer
		// row.
		assertEquals(List.of("Customer"), names(run("", "SYS_TABLES.RSD", "TableName", "Customer ")));

		// DisplayChildTables=true makes child tables visible, and UseCustomTables=false drops
		// custom record types from the listing.
		tables = run("DisplayChildTables=true;UseCustomTables=false", "SYS_TABLES.RSD");
		assertEquals("false", row(tables, "tablename", "Customer_addressbookList").getAttr("ishidden"));
		assertNull(row(tables, "tablename", "Project"));
	}

	@Test
	void getTablesFindsOneTableByItsExactNameAndLeavesOutHiddenOnesWhenAsked() throws Exception {
		LanguageService service = connect("");
		// The token taken from the _connection item is passed back in as input, so the operation
		// works on this same connection.
		String token = service.getItem("_connection").getAttr("connectionobject");
		// Matching ignores case but needs the whole name: CUSTOMER finds Customer, while the
		// prefix Custom finds nothing.
		assertEquals(List.of("Customer"), names(getTables(service, "connectionobject", token, "tablename", "CUSTOMER")));
		assertTrue(getTables(service, "connectionobject", token, "tablename", "Custom").isEmpty());
		assertNotNull(row(getTables(service, "connectionobject", token), "tablename", "Customer_addressbookList"));
		// includinghidden=false leaves out the hidden child table that the default call returns.
		assertNull(row(getTables(service, "connectionobject", token, "includinghidden", "false"), "tablename", "Customer_addressbookList"));

		// With an unknown token the call fails, and its message starts with the fixed prefix
		// checked below.
		RSBException e = assertThrows(RSBException.class, () -> getTables(service, "connectionobject", "none"));
		assertTrue(e.getMessage().startsWith("Unable to get table meta-data. Error: "), e.getMessage());
	}

	@Test
	void withCacheMetadataTheListingIsReadOncePerConnection() throws Exception {
		// Both connections read the same data; only cached has CacheMetadata turned on.
		LanguageService cached = connect("CacheMetadata=true"), plain = connect("");
		String token = cached.getItem("_connection").getAttr("connectionobject");
		assertEquals(List.of("Project"), names(getTables(cached, "connectionobject", token, "tablename", "project")));
		// This custom record type is added after the cached connection has read its listing. The
		// cached connection does not show it, but plain, which reads afresh, does.
		stub.addRecord("<r xsi:type=\"CustomRecordType\" internalId=\"12\"><recordName>Task</recordName></r>");
		assertNull(row(getTables(cached, "connectionobject", token), "tablename", "Task"));
		token = plain.getItem("_connection").getAttr("connectionobject");
		assertNotNull(row(getTables(plain, "connectionobject", token), "tablename", "Task"));
	}

	static List<RSBItem> getTables(LanguageService service, String... inputs) throws RSBException {
		List<RSBItem> rows = new ArrayList<RSBItem>();
		// Calls the operation directly through a ScriptContext, with no script, output item or
		// callback of its own; rows arrive through the callback given to call.
		new ScriptContext(service, null, null, null).call("netsuiteadoGetTables", item(inputs), rows::add);
		return rows;
	}

	/**
	 * Collects the tablename of each row in order, so comparing with List.of checks both which
	 * tables came back and how many.
	 */
	static List<String> names(List<RSBItem> rows) {
		List<String> names = new ArrayList<String>();
		for (RSBItem row : rows) names.add(row.getAttr("tablename"));
		return names;
	}

	@Test
	void sysTableColumnsListsKeysTypesFlagsAndCustomFields() throws Exception {
		// Adds an entity custom field that applies to customers, so it shows up as a Customer
		// column with custom-field typing.
		stub.addRecord("<r xsi:type=\"EntityCustomField\" internalId=\"103\"><label>Visits</label><scriptId>custentity_visits</scriptId>"
				+ "<fieldType>_integerNumber</fieldType><appliesToCustomer>true</appliesToCustomer></r>");
		List<RSBItem> columns = run("", "SYS_TABLECOLUMNS.RSD", "TableName", "Customer");
		// The key column comes first in the listing.
		RSBItem id = columns.get(0);
		assertEquals("InternalId", id.getAttr("columnname"));
		assertEquals("true", id.getAttr("iskey"));
		RSBItem balance = row(columns, "columnname", "Balance");
		assertEquals("double", balance.getAttr("systemdatatype"));
		assertEquals("SearchDoubleField", balance.getAttr("criteriatype"));
		assertEquals("false", balance.getAttr("isreadonly"));
		assertEquals("false", balance.getAttr("isnullable"));
		// Enumeration values are joined with a comma and a space, in schema order.
		assertEquals("_customer, _lead, _prospect", row(columns, "columnname", "Stage").getAttr("values"));
		RSBItem tier = row(columns, "columnname", "Tier");
		assertEquals("true", tier.getAttr("iscustom"));
		assertEquals("true", tier.getAttr("isnullable"));
		assertEquals("custentity_tier", tier.getAttr("scriptid"));
		RSBItem visits = row(columns, "columnname", "Visits");
		// The _integerNumber field type maps to int and to the long custom-field search criteria.
		assertEquals("int", visits.getAttr("systemdatatype"));
		assertEquals("SearchLongCustomField", visits.getAttr("criteriatype"));
		// A body field for opportunities shows up as an Opportunity column.
		stub.addRecord("<r xsi:type=\"TransactionBodyCustomField\" internalId=\"202\"><label>Source</label><fieldType>_freeFormText</fieldType><bodyOpportunity>true</bodyOpportunity></r>");
		assertNotNull(row(run("", "SYS_TABLECOLUMNS.RSD", "TableName", "Opportunity"), "columnname", "Source"));

		// With UseCustomFields=false no row is flagged as custom.
		columns = run("UseCustomFields=false", "SYS_TABLECOLUMNS.RSD", "TableName", "Customer");
		assertNull(row(columns, "iscustom", "true"));
		// The table name is matched regardless of case here too; the second column of this child
		// table is ListId.
		assertEquals("ListId", run("", "SYS_TABLECOLUMNS.RSD", "TableName", "customer_addressbooklist").get(1).getAttr("columnname"));

		columns = run("", "SYS_TABLECOLUMNS.RSD", "TableName", "Project");
		// On a custom record, Id is read-only, and each custom field carries its own internalid.
		assertEquals("true", row(columns, "columnname", "Id").getAttr("isreadonly"));
		assertEquals("301", row(columns, "columnname", "Budget").getAttr("internalid"));
	}

	@Test
	void enumerationValuesOfANativeTableNotOfACustomOne() throws Exception {
		List<RSBItem> values = run("", "ENUMERATIONVALUES.RSD", "TableName", "Customer");
		assertEquals("_customer, _lead, _prospect", row(values, "columnname", "Stage").getAttr("values"));
		// The first row names the table that was asked for.
		assertEquals("Customer", values.get(0).getAttr("tablename"));

		// A custom record type has no enumeration data, so the script throws exactly the message
		// below.
		RSBException e = assertThrows(RSBException.class, () -> run("", "ENUMERATIONVALUES.RSD", "TableName", "Project"));
		assertEquals("Enumeration values can only be retrieved from native tables in NetSuite. Enumeration information is not available for custom tables.", e.getMessage());
	}

	@Test
	void schemaFilesAreCachedInTheFolderAndReadFromThere() throws Exception {
		File location = new File(dir, "loc");
		// With an empty NetsuiteMetadataFolder and a Location set, the schemas are fetched and
		// saved under Location in a folder named production_ plus the version.
		run("Location=" + location + ";NetsuiteMetadataFolder=;Version=2012_2", "SYS_TABLES.RSD");
		File cached = new File(location, "production_2012_2");
		assertTrue(new File(cached, "lists_v2012_2_0_relationshipsTypes.xsd").isFile());
		// The next connection reads the folder's files, not the server's: the same files for another version, with one more stage.
		File other = new File(dir, "other/production_2011_2");
		other.mkdirs();
		for (File f : cached.listFiles()) {
			// Both the content and the file names get the other version, and a _test stage is
			// added. A result that includes _test can therefore only come from these files.
			String text = Files.readString(f.toPath()).replace("2012_2", "2011_2");
			if (f.getName().endsWith("relationshipsTypes.xsd")) text = text.replace("<enumeration value=\"_prospect\"/>", "<enumeration value=\"_prospect\"/><enumeration value=\"_test\"/>");
			Files.writeString(new File(other, f.getName().replace("2012_2", "2011_2")).toPath(), text);
		}
		// The last value in the expected list below, _test, shows that the Stage enumeration was
		// read from the other folder.
		List<RSBItem> values = run("NetsuiteMetadataFolder=" + new File(dir, "other") + ";Version=2011_2", "ENUMERATIONVALUES.RSD", "TableName", "Customer");
		assertEquals("_customer, _lead, _prospect, _test", row(values, "columnname", "Stage").getAttr("values"));
	}
}
