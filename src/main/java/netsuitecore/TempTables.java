package netsuitecore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import belvomex.netsuite.RSBLanguageService;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * The #TEMP tables of one connection, kept in memory: CREATE TABLE, DROP TABLE, INSERT ... VALUES
 * and SELECT with a WHERE of equalities joined by AND. Values are kept as text.
 */
public class TempTables {
	private static final Map<RSBLanguageService, TempTables> stores = new WeakHashMap<RSBLanguageService, TempTables>();

	private final Map<String, TempTable> tables = new LinkedHashMap<String, TempTable>();

	/** A table: its name as created, its columns with their declared types (e.g. "String(255)"), its rows. */
	public static class TempTable {
		public final String name;
		public final List<String> columns = new ArrayList<String>();
		public final List<String> types = new ArrayList<String>();
		public final List<String[]> rows = new ArrayList<String[]>();

		TempTable(String name) {
			this.name = name;
		}

		int indexOf(String column) throws SQLException {
			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).equalsIgnoreCase(column)) return i;
			}
			throw new SQLException("The column " + column + " does not exist in the table " + name + ".");
		}
	}

	/** The temp tables of the connection that owns this language service. */
	public static TempTables of(RSBLanguageService service) {
		synchronized (stores) {
			return stores.computeIfAbsent(service, s -> new TempTables());
		}
	}

	/** Whether a table name names a temp table: it ends in #TEMP, in any case. */
	public static boolean isTempTable(String name) {
		return name != null && name.toUpperCase().endsWith("#TEMP");
	}

	/** Runs CREATE TABLE, DROP TABLE or INSERT on a temp table; returns the count of rows inserted (0 otherwise). */
	public synchronized int execute(Statement statement) throws SQLException {
		if (statement instanceof CreateTable) {
			CreateTable create = (CreateTable)statement;
			String name = tableName(create.getTable());
			if (tables.containsKey(name.toLowerCase())) {
				if (create.isIfNotExists()) return 0;
				throw new SQLException("The table " + name + " already exists.");
			}
			TempTable table = new TempTable(name);
			for (ColumnDefinition column : create.getColumnDefinitions()) {
				table.columns.add(new Column(column.getColumnName()).getUnquotedColumnName());
				table.types.add(column.getColDataType().toString().replace(" ", ""));
			}
			tables.put(name.toLowerCase(), table);
			return 0;
		}
		if (statement instanceof Drop && "TABLE".equalsIgnoreCase(((Drop)statement).getType())) {
			// A missing table is no error: Insert.java runs executeBatch twice on one bulk source
			// (new rows, then rows for existing records), and each run drops that table.
			tables.remove(tableName(((Drop)statement).getName()).toLowerCase());
			return 0;
		}
		if (statement instanceof Insert && ((Insert)statement).getValues() != null) {
			Insert insert = (Insert)statement;
			TempTable table = table(tableName(insert.getTable()));
			int[] positions = new int[insert.getColumns() == null ? table.columns.size() : insert.getColumns().size()];
			for (int i = 0; i < positions.length; i++) {
				positions[i] = insert.getColumns() == null ? i : table.indexOf(insert.getColumns().get(i).getUnquotedColumnName());
			}
			ExpressionList<?> values = insert.getValues().getExpressions();
			List<ExpressionList<?>> rows = new ArrayList<ExpressionList<?>>();
			for (Expression value : values) {
				if (value instanceof ExpressionList) rows.add((ExpressionList<?>)value);
			}
			if (rows.size() != values.size()) {
				rows.clear();
				rows.add(values);
			}
			for (ExpressionList<?> row : rows) {
				if (row.size() != positions.length)
					throw new SQLException("The INSERT gives " + row.size() + " values for " + positions.length + " columns.");
				String[] record = new String[table.columns.size()];
				for (int i = 0; i < positions.length; i++) {
					record[positions[i]] = literal(row.get(i));
				}
				table.rows.add(record);
			}
			return rows.size();
		}
		throw new SQLException("Only CREATE TABLE, DROP TABLE and INSERT ... VALUES run on #TEMP tables: " + statement);
	}

	/** The rows of SELECT * or SELECT columns FROM a temp table, filtered by its WHERE; a copy of the columns asked for. */
	public synchronized TempTable select(PlainSelect select) throws SQLException {
		if (!(select.getFromItem() instanceof Table) || select.getJoins() != null)
			throw new SQLException("A SELECT on #TEMP tables reads one table: " + select);
		TempTable table = table(tableName((Table)select.getFromItem()));
		List<Integer> positions = new ArrayList<Integer>();
		for (SelectItem<?> item : select.getSelectItems()) {
			if (item.getExpression() instanceof AllColumns) {
				for (int i = 0; i < table.columns.size(); i++) positions.add(i);
			} else if (item.getExpression() instanceof Column) {
				positions.add(table.indexOf(((Column)item.getExpression()).getUnquotedColumnName()));
			} else {
				throw new SQLException("Only columns can be selected from #TEMP tables: " + item);
			}
		}
		Map<Integer, String> filter = new LinkedHashMap<Integer, String>();
		where(table, select.getWhere(), filter);
		TempTable result = new TempTable(table.name);
		for (int p : positions) {
			result.columns.add(table.columns.get(p));
			result.types.add(table.types.get(p));
		}
		for (String[] row : table.rows) {
			boolean match = true;
			for (Map.Entry<Integer, String> e : filter.entrySet()) {
				match &= e.getValue() == null ? row[e.getKey()] == null : e.getValue().equals(row[e.getKey()]);
			}
			if (!match) continue;
			String[] values = new String[positions.size()];
			for (int i = 0; i < values.length; i++) values[i] = row[positions.get(i)];
			result.rows.add(values);
		}
		return result;
	}

	// Collects column = value conditions joined by AND.
	private static void where(TempTable table, Expression where, Map<Integer, String> filter) throws SQLException {
		if (where == null) return;
		if (where instanceof AndExpression) {
			where(table, ((BinaryExpression)where).getLeftExpression(), filter);
			where(table, ((BinaryExpression)where).getRightExpression(), filter);
		} else if (where instanceof EqualsTo && ((EqualsTo)where).getLeftExpression() instanceof Column) {
			filter.put(table.indexOf(((Column)((EqualsTo)where).getLeftExpression()).getUnquotedColumnName()), literal(((EqualsTo)where).getRightExpression()));
		} else if (where instanceof EqualsTo && ((EqualsTo)where).getRightExpression() instanceof Column) {
			filter.put(table.indexOf(((Column)((EqualsTo)where).getRightExpression()).getUnquotedColumnName()), literal(((EqualsTo)where).getLeftExpression()));
		} else {
			throw new SQLException("A WHERE on #TEMP tables takes only column = value conditions joined by AND: " + where);
		}
	}

	private TempTable table(String name) throws SQLException {
		TempTable table = tables.get(name.toLowerCase());
		if (table == null) throw new SQLException("The table " + name + " does not exist.");
		return table;
	}

	private static String tableName(Table table) throws SQLException {
		String name = table.getUnquotedName();
		if (!isTempTable(name)) throw new SQLException("The table " + name + " is not a #TEMP table.");
		return name;
	}

	/** The text of a literal: a string without its quotes, a number or boolean as written, null for NULL. */
	static String literal(Expression value) throws SQLException {
		if (value instanceof NullValue) return null;
		if (value instanceof BooleanValue) return String.valueOf(((BooleanValue)value).getValue());
		if (value instanceof StringValue) return ((StringValue)value).getValue().replace("''", "'");
		if (value instanceof LongValue || value instanceof DoubleValue || value instanceof SignedExpression) return value.toString();
		throw new SQLException("Expected a literal value: " + value);
	}
}
