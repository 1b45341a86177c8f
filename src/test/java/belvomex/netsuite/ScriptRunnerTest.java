/*
 * Runs scripts through ScriptRunner over a LanguageService whose Location setting names a folder
 * of .rsd files. A run takes a script name, a method, an input item, a query item and a row sink,
 * and rows pushed by the script land in the rows field. Built-in scripts resolve even with an
 * empty Location; a temporary folder holds the sample script. The last tests check the connection
 * and query items the service exposes, and the formatter lookup.
 */
package belvomex.netsuite;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The interpreter on ScriptCatalog's scripts as written and on a Location .rsd calling an operation. */
class ScriptRunnerTest {

	/**
	 * The GET block reads rows (default 2) and calls rsbSampleRows. For each returned row it maps
	 * every attribute into data under netsuite:, builds a label with a fallback for a missing
	 * attribute, branches on first, then pushes data and unsets it so that one row's values do not
	 * leak into the next. POST throws code 400. Some attribute values are unquoted, so the parser
	 * must accept them.
	 */
	static final String SCRIPT = "<rsb:script xmlns:rsb=\"urn:rsb\">\r\n"
			+ "  <rsb:info title=T><input name=\"rows\" default=\"2\"/></rsb:info>\r\n"
			+ "  <rsb:script method=\"GET\">\r\n"
			+ "    <rsb:set attr=\"req.rows\" value=\"[_input.ROWS | def('2')]\"/>\r\n"
			+ "    <rsb:call op=\"rsbSampleRows\" input=\"req\" output=\"out\">\r\n"
			+ "      <rsb:map from=\"out\" to=\"data\" map=\"* = netsuite:*\" />\r\n"
			+ "      <rsb:set attr=\"data.label\" value=\"row [out.name], [out.missing | def('none')]\"/>\r\n"
			+ "      <rsb:set attr=\"data.gone\" value=\"[out.missing]\"/>\r\n"
			+ "      <rsb:check attr=\"out.first\"><rsb:set attr=\"data.flag\" value=\"[out.first]\"/>"
			+ "<rsb:else><rsb:set attr=\"data.flag\" value='no'/></rsb:else></rsb:check>\r\n"
			+ "      <rsb:push item=data />\r\n"
			+ "      <rsb:unset item=data/>\r\n"
			+ "    </rsb:call>\r\n"
			+ "  </rsb:script>\r\n"
			+ "  <rsb:script method=\"POST\"><rsb:throw code=400 desc=\"no [_input.x | def('post')]\"/></rsb:script>\r\n";

	/**
	 * JUnit creates a new test instance for each test method, so this list starts empty in every
	 * test.
	 */
	final List<RSBItem> rows = new ArrayList<RSBItem>();

	ScriptRunner runner(String location) {
		Properties settings = new Properties();
		settings.setProperty("Location", location);
		return new ScriptRunner(new LanguageService(settings, this));
	}

	@Test
	void sysViewsGivesNoRows() throws Exception {
		runner("").run("sys_views.rsd", "GET", new ScriptItem(), null, rows::add);
		assertTrue(rows.isEmpty());
	}

	@Test
	void savedSearchesWithoutSearchTypeThrows() throws Exception {
		RSBException e = assertThrows(RSBException.class,
				() -> runner("").run("SavedSearches.rsd", "GET", new ScriptItem(), null, rows::add));
		assertEquals("500", e.getCode());
		assertEquals("You must specify the SearchType column when retrieving a list of saved searches.", e.getMessage());
	}

	@Test
	void locationScriptCallsTheOperationAndActsOnItsRows(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Sample.rsd"), SCRIPT);
		ScriptRunner runner = runner(dir.toString());
		runner.run("sample.RSD", "GET", new ScriptItem(), null, rows::add);
		assertEquals(2, rows.size());
		RSBItem first = rows.get(0), second = rows.get(1);
		assertNotSame(first, second);
		assertEquals("r1t", first.getAttr("name"));
		// Each sample row carries two email values. The label falls back to "none" because
		// out.missing is absent, setting gone from a missing value leaves it absent, and only the
		// first row has a first attribute.
		assertEquals(2, first.getAttrCount("email"));
		assertEquals("b1", first.getAttr("email", 1));
		assertEquals("row r1t, none", first.getAttr("label"));
		assertNull(first.getAttr("gone"));
		assertEquals("yes", first.getAttr("flag"));
		assertEquals("no", second.getAttr("flag"));
		assertEquals("r2t", second.getAttr("name"));

		rows.clear();
		ScriptItem input = new ScriptItem();
		// Rows=3 overrides the default and gives three rows, even though the script reads the name
		// as ROWS.
		input.setAttr("Rows", "3");
		runner.run("SAMPLE.rsd", "get", input, null, rows::add);
		assertEquals(3, rows.size());

		// The throw's code and desc become the exception's code and message, with def supplying
		// the absent x.
		RSBException e = assertThrows(RSBException.class, () -> runner.run("sample.rsd", "POST", new ScriptItem(), null, rows::add));
		assertEquals("400", e.getCode());
		assertEquals("no post", e.getMessage());
		// A name found neither in Location nor among the built-in scripts fails with RSBException.
		assertThrows(RSBException.class, () -> runner.run("nothere.rsd", "GET", new ScriptItem(), null, rows::add));
	}

	@Test
	void queryItemIsTheLiveQueryOfTheConnection() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("User", "me");
		// In _CONNECTION, User is taken directly and Other's pairs are split out (batchsize 5),
		// with the direct User winning over the user inside Other. connectionobject is a handle
		// that find maps back to this same service.
		settings.setProperty("Other", "BatchSize=5;user=other");
		LanguageService service = new LanguageService(settings, this);
		RSBItem connection = service.getItem("_CONNECTION");
		assertEquals("me", connection.getAttr("user"));
		assertEquals("5", connection.getAttr("batchsize"));
		assertSame(service, LanguageService.find(connection.getAttr("connectionobject")));
		assertNotNull(connection.getAttr("_defaultlocation"));

		ScriptItem query = new ScriptItem();
		query.setAttr("NetsuiteCount", "CountOnly");
		// The query item given to run becomes the service's _query, still readable afterwards from
		// a new context. Clearing that item's data empties _query, which shows that both views
		// hold one live object.
		new ScriptRunner(service).run("SYS_VIEWS.RSD", "GET", null, query, rows::add);
		ScriptContext context = new ScriptContext(service, null, null, null);
		assertEquals("CountOnly", context.getQueryService().getRecord("_query").getAttr("netsuitecount"));
		context.getLanguageService().getItemData("_query").setValues(new java.util.HashMap<>());
		assertNull(service.getItem("_query").getAttr("NetsuiteCount"));
	}

	@Test
	void formatterIsFoundByName() throws Exception {
		// The lookup ignores case, and an unknown name throws RSBException instead of returning
		// null.
		assertEquals("x", ScriptRunner.formatter("DEF").format("", new String[] { "x" }));
		assertThrows(RSBException.class, () -> ScriptRunner.formatter("nosuchformatter"));
	}
}
