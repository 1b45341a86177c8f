/*
 * Turns one SQL text into a NetSuite write, a #TEMP table change or a GETDELETED call, and reports
 * its count. execute parses the text with CoreStatement.parse and sends statements with no table,
 * or a #TEMP table, to the connection's TempTables. Every other INSERT, UPDATE or DELETE fills an
 * input item (Table plus column attributes) and a query item (the batch source, if any), then
 * write runs a SYS_DATA.RSD method through ScriptRunner. Items the script pushes gather in rows,
 * and the InternalIds found in them, or in LastResultInfo#TEMP for a batch, gather in keys. An
 * instance accumulates both lists over the calls made on it, and generatedKeys reads keys.
 */
package netsuitecore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptItem;
import belvomex.netsuite.ScriptRunner;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * The writes of the SQL layer. INSERT, UPDATE and DELETE on a NetSuite table run SYS_DATA.RSD's
 * POST, MERGE and DELETE with one row from the statement, or with the rows of a #TEMP table
 * (_query.INSERTSELECT/UPDATESELECT/DELETESELECT); CREATE TABLE, DROP TABLE and INSERT on #TEMP
 * tables run on the connection's TempTables; GETDELETED runs method GETDELETED.
 */
public class DmlStatement {
	/**
	 * Source of the read-only flag, the settings and the language service that the scripts and
	 * TempTables run on.
	 */
	private final CoreConnection connection;
	/** The rows the script pushed: GETDELETED's result, or one per record written. */
	public final List<RSBItem> rows = new ArrayList<RSBItem>();
	/** The InternalIds of the records written, in order. */
	public final List<String> keys = new ArrayList<String>();

	public DmlStatement(CoreConnection connection) {
		this.connection = connection;
	}

	/** The InternalIds written, as a result set of one column, InternalId. */
	ResultSet generatedKeys(java.sql.Statement owner) {
		// The iterator is made now but read only as the result set advances; a null from the
		// supplier ends the rows.
		Iterator<String> it = keys.iterator();
		// One string column, InternalId, with one row per entry of keys.
		return new CoreResultSet(owner, List.of(new CoreResultSet.Column("InternalId", "", "string", 0)), () -> it.hasNext() ? new String[] { it.next() } : null, 0);
	}

	/** Whether sql is a GETDELETED statement: "GETDELETED FROM table WHERE ...". */
	public static boolean isGetDeleted(String sql) {
		// (?is) ignores case and lets the dot cross line ends, so a WHERE on later lines still
		// matches; at least one whitespace character must follow FROM. A null text gives false.
		return sql != null && sql.matches("(?is)\\s*GETDELETED\\s+FROM\\s.*");
	}

	/** Whether this class runs sql: GETDELETED, INSERT, UPDATE, DELETE, CREATE TABLE or DROP TABLE. */
	public static boolean handles(String sql) {
		// Checked before parsing, because the parser does not read the GETDELETED word.
		if (isGetDeleted(sql)) return true;
		try {
			Statement st = CoreStatement.parse(sql);
			return st instanceof Insert || st instanceof Update || st instanceof Delete || st instanceof CreateTable || st instanceof Drop;
		} catch (SQLException e) {
			// Text the parser refuses is not this class's, so this answers false instead of
			// throwing.
			return false;
		}
	}

	/** Runs sql; returns the update count, or -1 for GETDELETED, whose rows are then in rows. */
	public int execute(String sql) throws SQLException {
		// JSqlParser knows no GETDELETED: the statement is read as the SELECT * of the same table.
		Statement st = CoreStatement.parse(isGetDeleted(sql) ? sql.replaceFirst("(?is)^\\s*GETDELETED\\s", "SELECT * ") : sql);
		// The test runs on the original text, since st now holds the rewritten SELECT.
		if (isGetDeleted(sql)) return getDeleted(st);
		// CREATE TABLE and DROP have no table here, and a null table takes them to TempTables.
		Table table = st instanceof Insert ? ((Insert)st).getTable() : st instanceof Update ? ((Update)st).getTable() : st instanceof Delete ? ((Delete)st).getTable() : null;
		if (table == null || TempTables.isTempTable(table.getUnquotedName())) {
			// Only INSERT ... VALUES can put rows into a #TEMP table; an INSERT ... SELECT into
			// one is refused here.
			if (st instanceof Insert && !(((Insert)st).getSelect() instanceof Values))
				throw new SQLException("Rows go into a #TEMP table with INSERT ... VALUES: " + sql);
			// TempTables runs the statement and supplies the update count.
			return temps().execute(st);
		}
		// Checked after the #TEMP branch, so #TEMP statements still run on a read-only connection.
		if (connection.isReadOnly()) throw new SQLException("The connection is read-only (Readonly=true): " + sql + " is refused.");
		// The input item carries Table and one attribute per column; the query item carries at
		// most one batch source attribute, set by source.
		RSBItem input = new ScriptItem(), query = new ScriptItem();
		input.setAttr("Table", table.getUnquotedName());
		if (st instanceof Insert) {
			Insert insert = (Insert)st;
			if (insert.getSelect() instanceof Values) {
				ExpressionList<?> values = ((Values)insert.getSelect()).getExpressions();
				// A single row can arrive as a list holding one list: VALUES ('a', 'b') becomes a
				// list of two values after this step.
				if (values.size() == 1 && values.get(0) instanceof ExpressionList) values = (ExpressionList<?>)values.get(0);
				// A multi-row VALUES ('a'), ('b') still starts with a list and is refused, as is a
				// column count that differs from the value count.
				if (insert.getColumns() == null || insert.getColumns().size() != values.size() || values.get(0) instanceof ExpressionList)
					throw new SQLException("An INSERT names its columns and gives one row of values for them: " + sql);
				for (int i = 0; i < values.size(); i++) set(input, insert.getColumns().get(i), (Expression)values.get(i));
				return write("POST", input, query, null);
			}
			// INSERT ... SELECT reads its rows from one whole #TEMP table; the column list may be
			// absent.
			return write("POST", input, query, source("INSERTSELECT", query, insert.getSelect(), insert.getColumns()));
		}
		if (st instanceof Update) {
			Update update = (Update)st;
			List<UpdateSet> sets = update.getUpdateSets();
			// The form SET (c1, c2) = (SELECT * FROM x#TEMP) is one set whose only value is a
			// query, and it becomes a batch MERGE.
			if (sets.size() == 1 && sets.get(0).getValues().size() == 1 && sets.get(0).getValues().get(0) instanceof Select) {
				if (update.getWhere() != null) throw new SQLException("An UPDATE from a #TEMP table takes no WHERE clause: " + sql);
				return write("MERGE", input, query, source("UPDATESELECT", query, (Select)sets.get(0).getValues().get(0), sets.get(0).getColumns()));
			}
			for (UpdateSet set : sets) {
				// A set such as (a, b) = ('x') is refused before any attribute is set.
				if (set.getColumns().size() != set.getValues().size()) throw new SQLException("Each column of an UPDATE takes one value: " + set);
				for (int i = 0; i < set.getColumns().size(); i++) set(input, set.getColumns().get(i), (Expression)set.getValues().get(i));
			}
			// The WHERE must name the record; identity adds its InternalId (and ListId) to the
			// same input item.
			identity(update.getWhere(), input, sql);
			return write("MERGE", input, query, null);
		}
		Expression where = ((Delete)st).getWhere();
		// A DELETE ... WHERE cols IN (SELECT ...) is a batch; any other WHERE must name one
		// record.
		if (where instanceof InExpression && ((InExpression)where).getRightExpression() instanceof Select) {
			Expression left = ((InExpression)where).getLeftExpression();
			List<Column> columns = new ArrayList<Column>();
			// The left side is either one column or a tuple such as (InternalId, ListId).
			for (Object c : left instanceof ExpressionList ? (ExpressionList<?>)left : List.of(left)) {
				// NOT IN and non-column members are refused.
				if (!(c instanceof Column) || ((InExpression)where).isNot()) throw new SQLException("A DELETE from a #TEMP table reads WHERE InternalId IN (SELECT InternalId FROM x#TEMP): " + sql);
				columns.add((Column)c);
			}
			return write("DELETE", input, query, source("DELETESELECT", query, (Select)((InExpression)where).getRightExpression(), columns));
		}
		// A DELETE with no WHERE reaches identity with null and is refused there.
		identity(where, input, sql);
		return write("DELETE", input, query, null);
	}

	private TempTables temps() {
		// Looked up on each call from the connection's language service.
		return TempTables.of(connection.getLanguageService());
	}

	// Sets a column's value on the input item, under the attribute name of the column.
	private static void set(RSBItem input, Column column, Expression value) throws SQLException {
		// The value goes through TempTables.literal and the name through Util.toAttrName.
		input.setAttr(Util.toAttrName(column.getUnquotedColumnName()), TempTables.literal(value));
	}

	// The row's identity: WHERE InternalId = '..' [AND ListId = ..].
	private static void identity(Expression where, RSBItem input, String sql) throws SQLException {
		List<Expression> conditions = new ArrayList<Expression>();
		// "a AND b AND c" nests to the left as ((a AND b) AND c), so this gathers c, then b, and
		// the next step adds a; order does not matter because each condition sets its own
		// attribute.
		for (; where instanceof AndExpression; where = ((AndExpression)where).getLeftExpression()) conditions.add(((AndExpression)where).getRightExpression());
		conditions.add(where);
		for (Expression e : conditions) {
			// Only an equality with a column on its left is read; anything else yields null and is
			// refused just below.
			Column column = e instanceof EqualsTo && ((EqualsTo)e).getLeftExpression() instanceof Column ? (Column)((EqualsTo)e).getLeftExpression() : null;
			// Any column other than InternalId or ListId, in any case, is refused.
			if (column == null || !column.getUnquotedColumnName().equalsIgnoreCase("InternalId") && !column.getUnquotedColumnName().equalsIgnoreCase("ListId"))
				throw new SQLException("An UPDATE or DELETE names its record with WHERE InternalId = '...' (and ListId = n in a list table): " + sql);
			set(input, column, ((EqualsTo)e).getRightExpression());
		}
		// A WHERE that names only ListId passes the loop but fails here, as no internalid
		// attribute was set.
		if (Util.isNullOrEmpty(input.getAttr("internalid"))) throw new SQLException("An UPDATE or DELETE names its record with WHERE InternalId = '...': " + sql);
	}

	/**
	 * Checks that select reads every column of one #TEMP table, and that columns (when given) are
	 * the ones it selects, in order; sets _query.name to "SELECT * FROM x#TEMP" and returns that.
	 */
	private String source(String name, RSBItem query, Select select, List<Column> columns) throws SQLException {
		// The parentheses of (SELECT ...) are removed before checking.
		Select inner = select instanceof ParenthesedSelect ? ((ParenthesedSelect)select).getSelect() : select;
		// The source must be one table, with no WHERE, whose name TempTables counts as temporary.
		if (!(inner instanceof PlainSelect) || !(((PlainSelect)inner).getFromItem() instanceof Table) || ((PlainSelect)inner).getWhere() != null
				|| !TempTables.isTempTable(((Table)((PlainSelect)inner).getFromItem()).getUnquotedName()))
			throw new SQLException("The rows of a batch come from one whole #TEMP table: SELECT * FROM x#TEMP, not " + select);
		// getName keeps any quoting, so the rebuilt text names the same table.
		String sql = "SELECT * FROM " + ((Table)((PlainSelect)inner).getFromItem()).getName();
		// Both queries run on TempTables: all is the full column list and selected is what the
		// given select yields.
		List<String> all = temps().select(parseSelect(sql)).columns, selected = temps().select((PlainSelect)inner).columns;
		// The select must yield as many columns as the table has and, when the statement lists
		// columns, as many as it lists.
		boolean same = all.size() == selected.size() && (columns == null || columns.isEmpty() || columns.size() == selected.size());
		for (int i = 0; same && i < selected.size(); i++) {
			// Each selected column must be one of the table's and match the statement's column at
			// the same place, ignoring case. With a table of (InternalId, Name), SELECT Name,
			// InternalId fits INSERT (Name, InternalId) but fails INSERT (InternalId, Name).
			same = all.stream().anyMatch(selected.get(i)::equalsIgnoreCase) && (columns == null || columns.isEmpty() || columns.get(i).getUnquotedColumnName().equalsIgnoreCase(selected.get(i)));
		}
		if (!same) throw new SQLException("A batch sends every column of the #TEMP table under its own name: select them all, as the statement's columns in the same order. " + select);
		// query gets INSERTSELECT, UPDATESELECT or DELETESELECT set to the rebuilt SELECT text.
		query.setAttr(name, sql);
		return sql;
	}

	/**
	 * Runs SYS_DATA.RSD's method. With UseAsyncServices it counts the rows sent; else a single row
	 * counts the rows pushed, a batch (source not null) the rows of LastResultInfo#TEMP without an
	 * error.
	 */
	private int write(String method, RSBItem input, RSBItem query, String source) throws SQLException {
		// Counted before the script runs: 1 for a single row, else the rows in the #TEMP source.
		int sent = source == null ? 1 : temps().select(parseSelect(source)).rows.size();
		// Each item the script pushes lands in rows.
		run(method, input, query);
		for (RSBItem row : rows) {
			// Pushed items without an InternalId add nothing to keys.
			if (!Util.isNullOrEmpty(row.getAttr("internalid"))) keys.add(row.getAttr("internalid"));
		}
		// An empty batch still runs the script and returns 0; with useasyncservices true the count
		// is the rows sent, not the rows written.
		if (sent == 0 || Util.toBoolean(connection.getLanguageService().getItem("_connection").getAttr("useasyncservices"), false)) return sent;
		// A single-row write counts the items in rows.
		if (source == null) return rows.size();
		int count = 0;
		// A batch counts the rows the script lists in LastResultInfo#TEMP: column 0 holds the
		// InternalId, column 1 the error.
		TempTables.TempTable result = temps().select(parseSelect("SELECT InternalId, ErrorMessage FROM LastResultInfo#TEMP"));
		for (String[] row : result.rows) {
			// Only rows with an empty ErrorMessage count; with 3 rows, 1 of them failed, this
			// returns 2 and adds 2 ids to keys.
			if (Util.isNullOrEmpty(row[1])) {
				count++;
				keys.add(row[0]);
			}
		}
		return count;
	}

	private static PlainSelect parseSelect(String sql) throws SQLException {
		// Callers here pass only plain SELECT text built in this class.
		return (PlainSelect)CoreStatement.parse(sql);
	}

	private void run(String method, RSBItem input, RSBItem query) throws SQLException {
		try {
			// Runs the named method of SYS_DATA.RSD with both items; rows::add collects every
			// pushed item.
			new ScriptRunner(connection.getLanguageService()).run("SYS_DATA.RSD", method, input, query, rows::add);
		} catch (RSBException e) {
			// The script's error becomes a SQLException with Util.getMessage's text and keeps the
			// original as its cause.
			throw new SQLException(Util.getMessage(e), null, e);
		}
	}

	// GETDELETED FROM t WHERE DeletedDate >= 'start' AND DeletedDate <= 'end' (or BETWEEN 'start' AND 'end').
	private int getDeleted(Statement st) throws SQLException {
		// st is the SELECT * that execute rewrote from GETDELETED, so it must read one table.
		if (!(st instanceof PlainSelect) || !(((PlainSelect)st).getFromItem() instanceof Table)) throw new SQLException("GETDELETED reads one table: " + st);
		PlainSelect select = (PlainSelect)st;
		RSBItem input = new ScriptItem(), query = new ScriptItem();
		input.setAttr("Table", ((Table)select.getFromItem()).getUnquotedName());
		// A missing WHERE leaves both bounds unset.
		bounds(select.getWhere(), query);
		run("GETDELETED", input, query);
		// -1 tells the caller the result is in rows, not a count.
		return -1;
	}

	private static void bounds(Expression e, RSBItem query) throws SQLException {
		// Also ends the recursion for a missing WHERE.
		if (e == null) return;
		if (e instanceof AndExpression) {
			// Both sides of each AND are read, so the bounds may come in either order.
			bounds(((AndExpression)e).getLeftExpression(), query);
			bounds(((AndExpression)e).getRightExpression(), query);
		} else if ((e instanceof GreaterThanEquals || e instanceof MinorThanEquals) && deletedDate(((BinaryExpression)e).getLeftExpression())) {
			// >= sets the start bound and <= the end; a second condition of the same kind
			// overwrites the first.
			query.setAttr(e instanceof GreaterThanEquals ? "NetsuiteGetDeletedStart" : "NetsuiteGetDeletedEnd", TempTables.literal(((BinaryExpression)e).getRightExpression()));
		} else if (e instanceof Between && !((Between)e).isNot() && deletedDate(((Between)e).getLeftExpression())) {
			query.setAttr("NetsuiteGetDeletedStart", TempTables.literal(((Between)e).getBetweenExpressionStart()));
			query.setAttr("NetsuiteGetDeletedEnd", TempTables.literal(((Between)e).getBetweenExpressionEnd()));
		} else {
			// Reached by OR, >, <, = or any column other than DeletedDate.
			throw new SQLException("GETDELETED takes WHERE DeletedDate >= '...' AND DeletedDate <= '...' (or DeletedDate BETWEEN '...' AND '...'): " + e + " is not supported.");
		}
	}

	private static boolean deletedDate(Expression e) {
		// The name is compared without regard to case, after quotes are removed.
		return e instanceof Column && ((Column)e).getUnquotedColumnName().equalsIgnoreCase("DeletedDate");
	}
}
