/*
 * Walks the WHERE tree of a parsed SELECT and turns each column condition into NetSuite search
 * XML, using the table's column rows to find each column's criteria element and criteria type.
 * build() creates an instance, reads LIMIT/TOP and COUNT(*), lets where() recurse over AND and
 * pass each leaf to condition(), then adds the table's type filter or record type and wraps the
 * collected fields. condition() appends standard fields to the basic buffer and custom fields to
 * the custom buffer, or stores pseudo-column values in inputs. The buffers are joined only at the
 * end of build(), with the custom fields inside a customFieldList after the standard ones, and the
 * public fields hold the results once build() returns.
 */
package netsuitecore;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belvomex.netsuite.RSBItem;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * Turns a SELECT on a NetSuite table into what Select reads from "_query": the search criteria
 * XML of its WHERE clause (from the columns' criteriacolumnname and criteriatype), the limit of
 * LIMIT/TOP and the count mode of COUNT(*). The pseudo-columns of the WHERE clause become inputs.
 */
public class CriteriaBuilder {
	/** The WHERE columns that are inputs of the script, not criteria. */
	public static final String[] PSEUDO_COLUMNS = { "Table", "SavedSearchId", "PushExactNetSuiteAggregates", "rows@next" };

	/** _query.NetsuiteCriteria: the children of searchRecord, "" without criteria. */
	public String criteria = "";
	/** The pseudo-columns' values, under the names of PSEUDO_COLUMNS. */
	public final Map<String, String> inputs = new LinkedHashMap<String, String>();
	/** _query.limit: the LIMIT or TOP count, "" for none. */
	public String limit = "";
	/** _query.NetsuiteCount: "CountOnly" for SELECT COUNT(*), else "". */
	public String count = "";

	/**
	 * Searched by columnname for each condition; tableName appears only in error text.
	 */
	private final List<? extends RSBItem> columns;
	private final String tableName;
	/**
	 * basic collects standard search fields and custom collects customField elements; build()
	 * joins them after the WHERE walk.
	 */
	private final StringBuilder basic = new StringBuilder(), custom = new StringBuilder();

	private CriteriaBuilder(List<? extends RSBItem> columns, String tableName) {
		this.columns = columns;
		this.tableName = tableName;
	}

	/**
	 * Reads select. columns are the table's rows of netsuiteadoGetTableColumns; table is its row
	 * of netsuiteadoGetTables (null: an advanced search with no type filter). As Select does, the
	 * search is advanced unless the table has only the basic one; Transaction and Item tables get
	 * their type filter, custom tables their record type.
	 */
	public static CriteriaBuilder build(PlainSelect select, List<? extends RSBItem> columns, RSBItem table) throws SQLException {
		// A FROM item other than a plain table, such as a subquery, leaves the name empty.
		CriteriaBuilder b = new CriteriaBuilder(columns, select.getFromItem() instanceof Table ? ((Table)select.getFromItem()).getUnquotedName() : "");
		if (select.getLimit() != null && select.getLimit().getRowCount() != null) b.limit = select.getLimit().getRowCount().toString();
		// TOP is read after LIMIT, so TOP wins when both appear; either way the expression is kept
		// as its text.
		if (select.getTop() != null) b.limit = select.getTop().getExpression().toString();
		// Count mode needs a select list of exactly one COUNT(*); COUNT(id), or COUNT(*) beside
		// other items, leaves count empty.
		if (select.getSelectItems().size() == 1 && select.getSelectItems().get(0).getExpression() instanceof Function) {
			Function f = (Function)select.getSelectItems().get(0).getExpression();
			if ("COUNT".equalsIgnoreCase(f.getName()) && f.getParameters() != null && f.getParameters().size() == 1 && f.getParameters().get(0) instanceof AllColumns) b.count = "CountOnly";
		}
		b.where(select.getWhere());
		if (table != null) {
			String searchName = table.getAttr("searchname"), searchType = table.getAttr("searchtype");
			// field() writes "<platformCommon:type " for an element named type, so this test keeps
			// a type condition the WHERE clause already added; only when none exists is the
			// table's searchtype added as an anyOf filter.
			if (("Transaction".equals(searchName) || "Item".equals(searchName)) && !Util.isNullOrEmpty(searchType) && b.basic.indexOf("<platformCommon:type ") < 0)
				b.basic.append(field("type", "SearchEnumMultiSelectField", "anyOf", searchValue(searchType, null)));
			if (Util.toBoolean(table.getAttr("iscustomtable"), false) && !Util.isNullOrEmpty(table.getAttr("internalid")))
				b.basic.append("<platformCommon:recType internalId=\"" + Util.xmlEncode(table.getAttr("internalid")) + "\"/>");
		}
		// Appended after the WHERE walk and the table filters, so the customFieldList always comes
		// after every standard field.
		if (b.custom.length() > 0) b.basic.append("<platformCommon:customFieldList>").append(b.custom).append("</platformCommon:customFieldList>");
		if (b.basic.length() > 0) {
			// The search is basic only when a table row says it can do a basic search and cannot
			// do an advanced one; with no table row it is always advanced.
			boolean advanced = table == null || Util.toBoolean(table.getAttr("canadvancedsearch"), false) || !Util.toBoolean(table.getAttr("canbasicsearch"), false);
			String xml = "<platformSearch:basic>" + b.basic + "</platformSearch:basic>";
			// Indented by four spaces and ended with CRLF; with no fields at all, criteria stays
			// empty.
			b.criteria = "    " + (advanced ? "<platformSearch:criteria>" + xml + "</platformSearch:criteria>" : xml) + "\r\n";
		}
		return b;
	}

	/**
	 * Only AND joins are walked, and a one-item expression list, as from a parenthesised
	 * condition, is unwrapped. Each leaf needs a column on its left, so "5 = id" reaches the final
	 * exception.
	 */
	private void where(Expression e) throws SQLException {
		if (e == null) return;
		if (e instanceof AndExpression) {
			where(((AndExpression)e).getLeftExpression());
			where(((AndExpression)e).getRightExpression());
		} else if (e instanceof ExpressionList && ((ExpressionList<?>)e).size() == 1) {
			where((Expression)((ExpressionList<?>)e).get(0));
		} else if (e instanceof BinaryExpression && ((BinaryExpression)e).getLeftExpression() instanceof Column) {
			BinaryExpression c = (BinaryExpression)e;
			// The operator text is upper-cased and != becomes <>, so condition() only has to
			// compare against forms such as = and <>; NOT LIKE is taken from isNot().
			condition(e, (Column)c.getLeftExpression(), c instanceof LikeExpression && ((LikeExpression)c).isNot() ? "NOT LIKE" : c.getStringExpression().toUpperCase().replace("!=", "<>"), c.getRightExpression());
		} else if (e instanceof InExpression && ((InExpression)e).getLeftExpression() instanceof Column && ((InExpression)e).getRightExpression() instanceof ExpressionList) {
			InExpression in = (InExpression)e;
			StringBuilder values = new StringBuilder();
			// IN values become one comma-joined string of literals, which condition() splits again
			// for select columns.
			for (Object v : (ExpressionList<?>)in.getRightExpression()) values.append(values.length() > 0 ? "," : "").append(TempTables.literal((Expression)v));
			condition(e, (Column)in.getLeftExpression(), in.isNot() ? "NOT IN" : "IN", values.toString());
		} else if (e instanceof Between && ((Between)e).getLeftExpression() instanceof Column) {
			Between b = (Between)e;
			condition(e, (Column)b.getLeftExpression(), b.isNot() ? "NOT BETWEEN" : "BETWEEN", TempTables.literal(b.getBetweenExpressionStart()), TempTables.literal(b.getBetweenExpressionEnd()));
		} else if (e instanceof IsNullExpression && ((IsNullExpression)e).getLeftExpression() instanceof Column) {
			condition(e, (Column)((IsNullExpression)e).getLeftExpression(), ((IsNullExpression)e).isNot() ? "NOT NULL" : "NULL");
		} else {
			throw new SQLException("The WHERE clause of a NetSuite search takes conditions on columns joined by AND: " + e + " is not supported.");
		}
	}

	private void condition(Expression e, Column column, String op, Expression value) throws SQLException {
		condition(e, column, op, TempTables.literal(value));
	}

	/**
	 * values holds one literal for most operators, two for BETWEEN and none for the NULL tests.
	 */
	private void condition(Expression e, Column column, String op, String... values) throws SQLException {
		String name = column.getUnquotedColumnName();
		for (String pseudo : PSEUDO_COLUMNS) {
			// A pseudo-column takes only '=' and is stored under its spelling in PSEUDO_COLUMNS,
			// whatever case the query used; when one is repeated, the last value stays.
			if (pseudo.equalsIgnoreCase(name)) {
				if (!op.equals("=")) throw new SQLException("The pseudo-column " + pseudo + " takes only '=': " + e);
				inputs.put(pseudo, values[0]);
				return;
			}
		}
		RSBItem col = null;
		// No break: when two rows have the same name ignoring case, the last one is used.
		for (RSBItem c : columns) {
			if (name.equalsIgnoreCase(c.getAttr("columnname"))) col = c;
		}
		if (col == null) throw new SQLException("The column " + name + " does not exist in the table " + tableName + ".");
		String type = Util.trim(col.getAttr("criteriatype")), element = Util.trim(col.getAttr("criteriacolumnname"));
		// A namespace prefix before ':' is dropped, so "platformCore:SearchDateField" becomes
		// "SearchDateField"; text without ':' is kept whole.
		type = type == null ? "" : type.substring(type.indexOf(':') + 1);
		if (!type.startsWith("Search") || Util.isNullOrEmpty(element))
			throw new SQLException("The column " + name + " cannot be used in the WHERE clause of a NetSuite search.");
		// Only the part before the first '.' or ',' names the XML element.
		element = element.split("[.,]")[0];
		// kind drops "Custom" and "Field" and then the leading "Search":
		// "SearchMultiSelectCustomField" gives "MultiSelect" and "SearchDateField" gives "Date".
		String kind = type.replace("Custom", "").replace("Field", "").substring(6), operator = null, xml = "";
		// Columns whose names end in externalid match select values by externalId, and all others
		// by internalId.
		String idAttr = name.toLowerCase().endsWith("externalid") ? "externalId" : "internalId";
		boolean select = kind.endsWith("Select"), date = kind.equals("Date"), number = kind.equals("Long") || kind.equals("Double") || kind.equals("TextNumber");
		if (op.equals("NULL") || op.equals("NOT NULL")) {
			if (select || kind.equals("Boolean")) throw unsupported(name, e);
			operator = op.equals("NULL") ? "empty" : "notEmpty";
		} else if (select && (op.equals("=") || op.equals("<>") || op.endsWith("IN"))) {
			operator = op.equals("=") || op.equals("IN") ? "anyOf" : "noneOf";
			// Each comma-separated value becomes its own searchValue: as text for Enum selects,
			// otherwise as an id attribute.
			for (String v : Util.split(values[0], ",")) xml += searchValue(v.trim(), kind.startsWith("Enum") ? null : idAttr);
		} else if (kind.equals("Boolean") && (op.equals("=") || op.equals("<>"))) {
			// No operator is set, so the field gets no operator attribute; the value sent is the
			// literal's truth value, flipped for <>.
			xml = searchValue(String.valueOf(Util.toBoolean(values[0], false) == op.equals("=")), null);
		} else if (kind.equals("String") && (op.equals("=") || op.equals("<>") || op.endsWith("LIKE"))) {
			String v = values[0];
			boolean not = op.equals("<>") || op.equals("NOT LIKE");
			operator = not ? "isNot" : "is";
			if (op.endsWith("LIKE") && v.indexOf('%') >= 0) {
				// '%ab%' with no other % gives contains "ab", and 'ab%' gives startsWith "ab"; any
				// other % placement, or a lone '%', is rejected. LIKE with no % behaves as = and
				// uses "is".
				if (v.length() > 2 && v.startsWith("%") && v.endsWith("%") && v.indexOf('%', 1) == v.length() - 1) {
					operator = not ? "doesNotContain" : "contains";
					v = v.substring(1, v.length() - 1);
				} else if (v.length() > 1 && v.indexOf('%') == v.length() - 1) {
					operator = not ? "doesNotStartWith" : "startsWith";
					v = v.substring(0, v.length() - 1);
				} else {
					throw new SQLException("The LIKE pattern " + v + " is not supported: use 'text%' or '%text%'.");
				}
			}
			xml = searchValue(v, null);
		} else if (number || date) {
			// The arrays line up by position with ops, so numbers use equalTo through notBetween
			// and dates use on through notWithin; IN or LIKE on these kinds finds no operator and
			// is rejected.
			String[] ops = { "=", "<>", ">", "<", ">=", "<=", "BETWEEN", "NOT BETWEEN" };
			String[] names = number
					? new String[] { "equalTo", "notEqualTo", "greaterThan", "lessThan", "greaterThanOrEqualTo", "lessThanOrEqualTo", "between", "notBetween" }
					: new String[] { "on", "notOn", "after", "before", "onOrAfter", "onOrBefore", "within", "notWithin" };
			for (int i = 0; i < ops.length; i++) {
				if (ops[i].equals(op)) operator = names[i];
			}
			if (operator == null) throw unsupported(name, e);
			for (int i = 0; i < values.length; i++) {
				// A bare yyyy-MM-dd date gets T00:00:00 appended; the second BETWEEN bound goes
				// into searchValue2.
				String v = date && values[i].matches("\\d{4}-\\d{2}-\\d{2}") ? values[i] + "T00:00:00" : values[i];
				xml += "<platformCore:searchValue" + (i == 0 ? "" : "2") + ">" + Util.xmlEncode(v) + "</platformCore:searchValue" + (i == 0 ? "" : "2") + ">";
			}
		} else {
			throw unsupported(name, e);
		}
		if (Util.toBoolean(col.getAttr("iscustom"), false)) {
			// A custom field carries its prefix-free criteria type as xsi:type and is identified
			// by internalId and scriptId, each left out when empty.
			custom.append("<platformCore:customField xsi:type=\"platformCore:" + type + "\"" + attr("internalId", col.getAttr("internalid")) + attr("scriptId", col.getAttr("scriptid"))
					+ attr("operator", operator) + ">" + xml + "</platformCore:customField>");
		} else {
			basic.append(field(element, type, operator, xml));
		}
	}

	private static SQLException unsupported(String column, Expression e) {
		return new SQLException("The condition " + e + " is not supported on the column " + column + ".");
	}

	private static String field(String element, String type, String operator, String xml) {
		// The operator attribute is left out when operator is null, as for Boolean fields.
		return "<platformCommon:" + element + attr("operator", operator) + " xsi:type=\"platformCore:" + type + "\">" + xml + "</platformCommon:" + element + ">";
	}

	// A searchValue with the value as its text, or as the given RecordRef attribute.
	private static String searchValue(String value, String idAttr) {
		return idAttr == null ? "<platformCore:searchValue>" + Util.xmlEncode(value) + "</platformCore:searchValue>"
				: "<platformCore:searchValue" + attr(idAttr, value) + "/>";
	}

	private static String attr(String name, String value) {
		// A null or empty value produces no attribute at all; any other value is XML-encoded.
		return Util.isNullOrEmpty(value) ? "" : " " + name + "=\"" + Util.xmlEncode(value) + "\"";
	}
}
