/*
 * Checks how CriteriaBuilder turns a parsed SELECT into NetSuite search-criteria XML, together
 * with its count mode, row limit and pseudo-column inputs. build makes one column row per COLUMNS
 * entry and passes those rows along with a table row saying which searches the table allows. The
 * tests compare whole criteria strings, check each operator family by substring, and match the
 * exact SQLException message of each refused condition.
 */
package netsuitecore;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptItem;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

/** The WHERE clause to search criteria, over column rows as netsuiteadoListColumns pushes them. */
class CriteriaBuilderTest {
	/**
	 * Entries with three values are body fields and entries with six are custom fields. A
	 * criteriatype of the text null marks a column that cannot be searched. A comma in the
	 * criteria name points through a joined record, salesRep, to its externalId.
	 */
	static final String[][] COLUMNS = {
			// columnname, criteriacolumnname, criteriatype, iscustom, internalid, scriptid
			{ "InternalId", "internalId", "SearchMultiSelectField" },
			{ "ExternalId", "externalId", "SearchMultiSelectField" },
			{ "Email", "email", "SearchStringField" },
			{ "Balance", "balance", "SearchDoubleField" },
			{ "DateCreated", "dateCreated", "SearchDateField" },
			{ "IsInactive", "isInactive", "SearchBooleanField" },
			{ "Stage", "stage", "SearchEnumMultiSelectField" },
			{ "SalesRep_ExternalId", "salesRep,externalId", "SearchMultiSelectField" },
			{ "Comments", "comments", "null" },
			{ "Region", "12", "SearchStringCustomField", "true", "12", "custentity_region" },
			{ "Rank", "13", "SearchLongCustomField", "true", "13", "" } };

	static RSBItem row(String... pairs) {
		RSBItem item = new ScriptItem();
		for (int i = 0; i < pairs.length; i += 2) item.setAttr(pairs[i], pairs[i + 1]);
		return item;
	}

	static CriteriaBuilder build(String sql, RSBItem table) throws Exception {
		List<RSBItem> columns = new ArrayList<RSBItem>();
		for (String[] c : COLUMNS) {
			// Three-value entries get iscustom false and empty internalid and scriptid, so every
			// row carries all six attributes.
			columns.add(row("columnname", c[0], "criteriacolumnname", c[1], "criteriatype", c[2], "iscustom", c.length > 3 ? c[3] : "false",
					"internalid", c.length > 3 ? c[4] : "", "scriptid", c.length > 3 ? c[5] : ""));
		}
		return CriteriaBuilder.build((PlainSelect)CCJSqlParserUtil.parse(sql), columns, table);
	}

	/**
	 * This table allows both kinds of search, and its criteria are wrapped in a criteria element
	 * around basic. The basic-only table used in the custom-field test gets basic alone.
	 */
	static final RSBItem ADVANCED = row("tablename", "Customer", "canadvancedsearch", "true", "canbasicsearch", "true");

	@Test
	void coreLookupOfExistingRecords() throws Exception {
		// '12,15' is split at the comma into one searchValue per id under anyOf.
		// PushExactNetSuiteAggregates is no column, so it goes to inputs rather than into the
		// criteria. Without COUNT or LIMIT, count and limit stay empty.
		CriteriaBuilder b = build("SELECT * FROM Customer WHERE internalid='12,15' AND PushExactNetSuiteAggregates='true'", ADVANCED);
		// The criteria text is indented by four spaces and ends with CRLF.
		assertEquals("    <platformSearch:criteria><platformSearch:basic><platformCommon:internalId operator=\"anyOf\" xsi:type=\"platformCore:SearchMultiSelectField\">"
				+ "<platformCore:searchValue internalId=\"12\"/><platformCore:searchValue internalId=\"15\"/></platformCommon:internalId>"
				+ "</platformSearch:basic></platformSearch:criteria>\r\n", b.criteria);
		assertEquals(Map.of("PushExactNetSuiteAggregates", "true"), b.inputs);
		assertEquals("", b.count);
		assertEquals("", b.limit);
	}

	@Test
	void operatorFamilies() throws Exception {
		// Each case pairs a condition with a piece its XML must contain. Equality and <> give is
		// and isNot, with the text XML-escaped. LIKE 'x%' and '%x%' give startsWith and contains.
		// Number and date comparisons give their own operators, and a date without a time gains
		// T00:00:00. IS NULL gives empty. A boolean <> 'true' gives the value false with no
		// operator. IN and NOT IN give anyOf and noneOf. ExternalId and the joined
		// SalesRep_ExternalId give externalId attributes.
		String[][] cases = {
				{ "Email = 'a<b&c'", "<platformCommon:email operator=\"is\" xsi:type=\"platformCore:SearchStringField\"><platformCore:searchValue>a&lt;b&amp;c</platformCore:searchValue></platformCommon:email>" },
				{ "Email <> 'x'", "operator=\"isNot\"" },
				{ "Email LIKE 'ab%'", "operator=\"startsWith\" xsi:type=\"platformCore:SearchStringField\"><platformCore:searchValue>ab<" },
				{ "Email LIKE '%ab%'", "operator=\"contains\" xsi:type=\"platformCore:SearchStringField\"><platformCore:searchValue>ab<" },
				{ "Email NOT LIKE '%ab%'", "operator=\"doesNotContain\"" },
				{ "Balance >= 10.5", "<platformCommon:balance operator=\"greaterThanOrEqualTo\" xsi:type=\"platformCore:SearchDoubleField\"><platformCore:searchValue>10.5</platformCore:searchValue>" },
				{ "Balance < 3", "operator=\"lessThan\"" },
				{ "Balance BETWEEN 1 AND 2", "operator=\"between\" xsi:type=\"platformCore:SearchDoubleField\"><platformCore:searchValue>1</platformCore:searchValue><platformCore:searchValue2>2</platformCore:searchValue2>" },
				{ "DateCreated > '2020-01-31'", "operator=\"after\" xsi:type=\"platformCore:SearchDateField\"><platformCore:searchValue>2020-01-31T00:00:00<" },
				{ "DateCreated <= '2020-01-31T10:00:00'", "operator=\"onOrBefore\" xsi:type=\"platformCore:SearchDateField\"><platformCore:searchValue>2020-01-31T10:00:00<" },
				{ "DateCreated NOT BETWEEN '2020-01-01' AND '2020-02-01'", "operator=\"notWithin\"" },
				{ "DateCreated IS NULL", "<platformCommon:dateCreated operator=\"empty\" xsi:type=\"platformCore:SearchDateField\"></platformCommon:dateCreated>" },
				{ "IsInactive <> 'true'", "<platformCommon:isInactive xsi:type=\"platformCore:SearchBooleanField\"><platformCore:searchValue>false</platformCore:searchValue>" },
				{ "Stage IN ('_lead', '_customer')", "<platformCommon:stage operator=\"anyOf\" xsi:type=\"platformCore:SearchEnumMultiSelectField\"><platformCore:searchValue>_lead</platformCore:searchValue><platformCore:searchValue>_customer</platformCore:searchValue>" },
				{ "SalesRep_ExternalId NOT IN ('r1')", "<platformCommon:salesRep operator=\"noneOf\" xsi:type=\"platformCore:SearchMultiSelectField\"><platformCore:searchValue externalId=\"r1\"/>" },
				{ "ExternalId = 'e1'", "<platformCore:searchValue externalId=\"e1\"/>" } };
		for (String[] c : cases) {
			String criteria = build("SELECT * FROM Customer WHERE " + c[0], ADVANCED).criteria;
			assertTrue(criteria.contains(c[1]), c[0] + " gave " + criteria);
		}
	}

	@Test
	void customFieldsFollowTheBodyFieldsInTheirList() throws Exception {
		// Region and Rank are custom fields, so they move into customFieldList after the body
		// field email, in WHERE order, and the parenthesised AND group is flattened. Rank's empty
		// scriptid leaves out the scriptId attribute. A basic-only table gets no criteria wrapper.
		CriteriaBuilder b = build("SELECT * FROM Customer WHERE Region = 'North' AND (Email = 'x' AND Rank > 2)", row("canbasicsearch", "true", "canadvancedsearch", "false"));
		assertEquals("    <platformSearch:basic><platformCommon:email operator=\"is\" xsi:type=\"platformCore:SearchStringField\"><platformCore:searchValue>x</platformCore:searchValue></platformCommon:email>"
				+ "<platformCommon:customFieldList><platformCore:customField xsi:type=\"platformCore:SearchStringCustomField\" internalId=\"12\" scriptId=\"custentity_region\" operator=\"is\">"
				+ "<platformCore:searchValue>North</platformCore:searchValue></platformCore:customField>"
				+ "<platformCore:customField xsi:type=\"platformCore:SearchLongCustomField\" internalId=\"13\" operator=\"greaterThan\"><platformCore:searchValue>2</platformCore:searchValue></platformCore:customField>"
				+ "</platformCommon:customFieldList></platformSearch:basic>\r\n", b.criteria);
	}

	@Test
	void transactionAndCustomTablesAreNarrowedToTheirType() throws Exception {
		// A table whose searchname is Transaction is narrowed to its searchtype through a type
		// anyOf condition, even without a WHERE clause.
		assertEquals("    <platformSearch:criteria><platformSearch:basic><platformCommon:type operator=\"anyOf\" xsi:type=\"platformCore:SearchEnumMultiSelectField\">"
				+ "<platformCore:searchValue>_salesOrder</platformCore:searchValue></platformCommon:type></platformSearch:basic></platformSearch:criteria>\r\n",
				build("SELECT * FROM SalesOrder", row("searchname", "Transaction", "searchtype", "_salesOrder")).criteria);
		// A custom table is narrowed by recType using its internalid of 7.
		assertEquals("    <platformSearch:criteria><platformSearch:basic><platformCommon:recType internalId=\"7\"/></platformSearch:basic></platformSearch:criteria>\r\n",
				build("SELECT * FROM MyRecord", row("iscustomtable", "true", "internalid", "7", "canadvancedsearch", "true")).criteria);
	}

	@Test
	void limitCountAndPseudoColumns() throws Exception {
		// SavedSearchId, rows@next and table are pseudo-columns: they become inputs, with table
		// stored as Table, and leave the criteria empty. COUNT(*) sets count to CountOnly, and
		// LIMIT 25 sets limit to 25.
		CriteriaBuilder b = build("SELECT COUNT(*) FROM Customer WHERE SavedSearchId = 55 AND rows@next = 'WEBSERVICES_1|2' AND table='Customer' LIMIT 25", ADVANCED);
		assertEquals("", b.criteria);
		assertEquals("CountOnly", b.count);
		assertEquals("25", b.limit);
		assertEquals(Map.of("SavedSearchId", "55", "rows@next", "WEBSERVICES_1|2", "Table", "Customer"), b.inputs);
		// TOP sets the limit the same way LIMIT does, and a null table row is accepted when there
		// is no WHERE clause. COUNT of one column beside other columns leaves count empty.
		assertEquals("7", build("SELECT TOP 7 Email FROM Customer", null).limit);
		assertEquals("", build("SELECT COUNT(Email), Email FROM Customer", null).count);
	}

	@Test
	void unsupportedConditionsNameTheirFault() throws Exception {
		// Each refused condition throws an SQLException whose message is matched exactly. The
		// cases are an unknown or unsearchable column, OR, a LIKE pattern that is neither 'text%'
		// nor '%text%', an operator that the column's type does not take, a pseudo-column used
		// with anything but '=', and a column where a literal value was expected.
		String[][] cases = {
				{ "Phone = '1'", "The column Phone does not exist in the table Customer." },
				{ "Comments = 'x'", "The column Comments cannot be used in the WHERE clause of a NetSuite search." },
				{ "Email = 'a' OR Email = 'b'", "The WHERE clause of a NetSuite search takes conditions on columns joined by AND: Email = 'a' OR Email = 'b' is not supported." },
				{ "Email LIKE '%ab'", "The LIKE pattern %ab is not supported: use 'text%' or '%text%'." },
				{ "Email > 'b'", "The condition Email > 'b' is not supported on the column Email." },
				{ "Email IN ('a', 'b')", "The condition Email IN ('a', 'b') is not supported on the column Email." },
				{ "InternalId IS NULL", "The condition InternalId IS NULL is not supported on the column InternalId." },
				{ "SavedSearchId <> '5'", "The pseudo-column SavedSearchId takes only '=': SavedSearchId <> '5'" },
				{ "Balance = Email", "Expected a literal value: Email" } };
		for (String[] c : cases) {
			assertEquals(c[1], assertThrows(SQLException.class, () -> build("SELECT * FROM Customer WHERE " + c[0], ADVANCED)).getMessage(), c[0]);
		}
	}
}
