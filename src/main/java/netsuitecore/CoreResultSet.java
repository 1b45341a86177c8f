/*
 * Presents rows pulled one at a time from a Rows source as a forward-only, read-only JDBC cursor
 * whose cells are all text. next() loads a row into the current-row field and keeps the 1-based
 * row counter and the after-last flag; at maxRows it stops without asking the source again. The
 * text, number and date getters all read through value(), which checks the open state, the cursor
 * position and the column range, and records wasNull. Numbers are parsed by number() into a
 * BigDecimal and then narrowed, and dates and times go through timestamp(), which parses with
 * DateTimeValue and moves the value to UTC. getObject and the MetaData inner class both pick Java
 * types from sqlType() of the lower-cased column type, so the two must agree. Label getters
 * resolve the column with findColumn and delegate, while cursor moves, binary values and update
 * calls throw.
 */
package netsuitecore;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import CyleLia.DateOptions;
import CyleLia.DateTimeValue;

/**
 * The java.sql.ResultSet of the driver: forward-only and read-only. Its rows come one at a time
 * from a source, as text; the getters convert the text by the column's data type (the
 * SystemDataType of sys_tablecolumns or the xs:type of a script: string, int, integer, long,
 * short, double, boolean, date, datetime).
 */
public class CoreResultSet implements ResultSet {
	/** A column: its label, its table and its data type and size. */
	static class Column {
		/**
		 * type is never null and always lower case (see the constructor), which sqlType relies on
		 * when it matches its lower-case names; size is reported as both precision and display
		 * size.
		 */
		final String label, table, type;
		final int size;

		Column(String label, String table, String type, int size) {
			this.label = label;
			this.table = table;
			// A null type falls back to "string", which sqlType maps to VARCHAR; lower-casing lets
			// "DateTime" and "datetime" both reach TIMESTAMP.
			this.type = type == null ? "string" : type.toLowerCase();
			this.size = size;
		}
	}

	/** The rows: each call gives the next row's values, one per column, or null after the last. */
	interface Rows {
		/**
		 * Values come in column order as text; a null entry is an SQL NULL and a null array ends
		 * the rows, after which next() never calls this again.
		 */
		String[] next() throws SQLException;
	}

	private final Statement statement;
	private final List<Column> columns;
	private final Rows rows;
	/**
	 * Zero or a negative value means no limit, since next() tests maxRows > 0 before comparing.
	 */
	private final int maxRows;
	/**
	 * The current row, or null before the first next() and after the last row.
	 */
	private String[] row;
	/**
	 * Count of rows read so far, 1-based: 0 before the first row and set back to 0 after the last.
	 */
	private int rowNumber;
	/**
	 * wasNull describes the most recent read; after turns true once the rows run out or the limit
	 * is hit, and stays true from then on.
	 */
	private boolean closed, wasNull, after;

	/** maxRows: the most rows read (0: no limit). */
	CoreResultSet(Statement statement, List<Column> columns, Rows rows, int maxRows) {
		this.statement = statement;
		this.columns = columns;
		this.rows = rows;
		this.maxRows = maxRows;
	}

	/** The java.sql.Types code of a data type. */
	static int sqlType(String type) {
		// Callers pass the lower-cased type of a Column; any name not listed, "string" included,
		// maps to VARCHAR.
		switch (type) {
		case "int": case "integer": return Types.INTEGER;
		case "long": return Types.BIGINT;
		case "short": return Types.SMALLINT;
		case "double": return Types.DOUBLE;
		case "boolean": return Types.BOOLEAN;
		case "date": return Types.DATE;
		case "datetime": return Types.TIMESTAMP;
		default: return Types.VARCHAR;
		}
	}

	public boolean next() throws SQLException {
		check();
		// Once after is set or the limit is reached, the source is not called again. With maxRows
		// 2, the first two calls fetch rows 1 and 2; the third finds rowNumber 2 >= 2, sets row to
		// null and after to true.
		row = after || (maxRows > 0 && rowNumber >= maxRows) ? null : rows.next();
		after = row == null;
		// Resetting to 0 past the end makes getRow() report 0 there, as it does before the first
		// row.
		rowNumber = after ? 0 : rowNumber + 1;
		return !after;
	}

	private void check() throws SQLException {
		// Closing is one-way: every read, next() and getMetaData() fail from then on.
		if (closed) throw new SQLException("The result set is closed.");
	}

	/** The text of the column in the current row. */
	private String value(int column) throws SQLException {
		// The checks run in order: open state, then cursor position, then the 1-based index. A
		// call before next() therefore fails as not on a row even for a valid index.
		check();
		if (row == null) throw new SQLException("The result set is not on a row.");
		if (column < 1 || column > columns.size()) throw new SQLException("There is no column " + column + ".");
		String v = row[column - 1];
		// Set on every read, so wasNull follows the most recent getter; number() and timestamp()
		// may force it to true afterwards for blank text.
		wasNull = v == null;
		return v;
	}

	private BigDecimal number(int column) throws SQLException {
		String v = value(column);
		// Blank or all-space text counts as NULL for numbers: wasNull is forced true even though
		// value() saw a non-null string, and the primitive getters then return 0.
		if (v == null || v.trim().isEmpty()) { wasNull = true; return null; }
		// A boolean column reads as 1 or 0 through Util.toBoolean, so getInt on a boolean column
		// gives 1 for a true value rather than failing to parse the text.
		if (columns.get(column - 1).type.equals("boolean")) return Util.toBoolean(v, false) ? BigDecimal.ONE : BigDecimal.ZERO;
		try {
			// Surrounding spaces are trimmed first, so " 42 " gives 42; text such as "abc" becomes
			// an SQLException that names the value and the column's label.
			return new BigDecimal(v.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("The value '" + v + "' of the column " + columns.get(column - 1).label + " is not a number.");
		}
	}

	private Timestamp timestamp(int column, Calendar cal) throws SQLException {
		String v = value(column);
		// Blank text is NULL for dates as well, so getDate, getTime and getTimestamp return null
		// with wasNull true.
		if (v == null || v.trim().isEmpty()) { wasNull = true; return null; }
		DateOptions options = new DateOptions();
		// Without a Calendar the DateOptions keep their own default zone; with one, the calendar's
		// time zone is set on the options before parsing.
		if (cal != null) options.zone = cal.getTimeZone().toZoneId();
		try {
			// The parsed value is moved to UTC, written with a nine-digit fraction and a Z suffix,
			// and read back by Instant.parse, so fractional seconds survive; any runtime failure
			// in parsing or formatting is reported as "is not a date".
			return Timestamp.from(Instant.parse(DateTimeValue.parse(v, options).toUtc().format("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'")));
		} catch (RuntimeException e) {
			throw new SQLException("The value '" + v + "' of the column " + columns.get(column - 1).label + " is not a date.");
		}
	}

	public String getString(int columnIndex) throws SQLException { return value(columnIndex); }
	public boolean getBoolean(int columnIndex) throws SQLException { return Util.toBoolean(value(columnIndex), false); }
	/**
	 * byteValue drops the fraction and keeps only the low eight bits, so "300" reads as 44 and
	 * "3.9" as 3; getShort, getInt and getLong truncate the same way at their own widths.
	 */
	public byte getByte(int columnIndex) throws SQLException { BigDecimal n = number(columnIndex); return n == null ? 0 : n.byteValue(); }
	public short getShort(int columnIndex) throws SQLException { BigDecimal n = number(columnIndex); return n == null ? 0 : n.shortValue(); }
	public int getInt(int columnIndex) throws SQLException { BigDecimal n = number(columnIndex); return n == null ? 0 : n.intValue(); }
	public long getLong(int columnIndex) throws SQLException { BigDecimal n = number(columnIndex); return n == null ? 0 : n.longValue(); }
	/**
	 * float and double are derived from the BigDecimal and can lose digits; NULL or blank gives 0
	 * with wasNull true.
	 */
	public float getFloat(int columnIndex) throws SQLException { BigDecimal n = number(columnIndex); return n == null ? 0 : n.floatValue(); }
	public double getDouble(int columnIndex) throws SQLException { BigDecimal n = number(columnIndex); return n == null ? 0 : n.doubleValue(); }
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return number(columnIndex); }
	/**
	 * HALF_UP rounding: "2.345" at scale 2 gives 2.35 and "2.344" gives 2.34; NULL stays null
	 * instead of becoming 0.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { BigDecimal n = number(columnIndex); return n == null ? null : n.setScale(scale, RoundingMode.HALF_UP); }
	public Timestamp getTimestamp(int columnIndex) throws SQLException { return timestamp(columnIndex, null); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return timestamp(columnIndex, cal); }
	public Date getDate(int columnIndex) throws SQLException { return getDate(columnIndex, null); }
	/**
	 * The Date keeps the whole instant, time of day included, because it is built from the
	 * timestamp's milliseconds without truncation.
	 */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { Timestamp t = timestamp(columnIndex, cal); return t == null ? null : new Date(t.getTime()); }
	public Time getTime(int columnIndex) throws SQLException { return getTime(columnIndex, null); }
	/**
	 * The Time likewise keeps the whole instant in milliseconds, date part included.
	 */
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { Timestamp t = timestamp(columnIndex, cal); return t == null ? null : new Time(t.getTime()); }

	/** The value as the Java class of the column's data type. */
	public Object getObject(int columnIndex) throws SQLException {
		// A null cell returns null before any conversion is tried.
		String v = value(columnIndex);
		if (v == null) return null;
		switch (sqlType(columns.get(columnIndex - 1).type)) {
		// A blank cell in a numeric or boolean column returns null here without calling the typed
		// getter, while in a string column blank text is returned as it is.
		case Types.INTEGER: return v.trim().isEmpty() ? null : getInt(columnIndex);
		case Types.BIGINT: return v.trim().isEmpty() ? null : getLong(columnIndex);
		case Types.SMALLINT: return v.trim().isEmpty() ? null : getShort(columnIndex);
		case Types.DOUBLE: return v.trim().isEmpty() ? null : getDouble(columnIndex);
		case Types.BOOLEAN: return v.trim().isEmpty() ? null : getBoolean(columnIndex);
		// Date and datetime columns need no blank test here, because timestamp() already turns
		// blank text into null.
		case Types.DATE: return getDate(columnIndex);
		case Types.TIMESTAMP: return getTimestamp(columnIndex);
		default: return v;
		}
	}

	public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException { return getObject(columnIndex); }

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Each listed class goes to its matching getter; any other class falls back to
		// getObject(int) and must then be an instance of the class asked for.
		Object o = type == String.class ? getString(columnIndex) : type == Integer.class ? getInt(columnIndex) : type == Long.class ? getLong(columnIndex)
				: type == Short.class ? getShort(columnIndex) : type == Double.class ? getDouble(columnIndex) : type == Boolean.class ? getBoolean(columnIndex)
				: type == BigDecimal.class ? getBigDecimal(columnIndex) : type == Timestamp.class ? getTimestamp(columnIndex) : type == Date.class ? getDate(columnIndex)
				: type == Time.class ? getTime(columnIndex) : getObject(columnIndex);
		// The primitive getters give 0 or false for NULL, so wasNull from the read just made turns
		// those into a null result: getObject(1, Integer.class) on a blank int cell returns null,
		// not 0.
		if (wasNull) return null;
		// Reached when the fallback yields another type; asking for Float.class on a double column
		// gets a Double from getObject and fails here.
		if (!type.isInstance(o)) throw new SQLException("The column " + columnIndex + " cannot be read as " + type.getName() + ".");
		return type.cast(o);
	}

	/**
	 * Wraps the whole text in a StringReader; a NULL cell gives null with wasNull true.
	 */
	public Reader getCharacterStream(int columnIndex) throws SQLException { String v = value(columnIndex); return v == null ? null : new StringReader(v); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { return getCharacterStream(columnIndex); }
	public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }

	public int findColumn(String columnLabel) throws SQLException {
		for (int i = 0; i < columns.size(); i++) {
			// Labels match without regard to case and the first match wins, so with columns "Id"
			// and "ID" the label "id" resolves to 1.
			if (columns.get(i).label.equalsIgnoreCase(columnLabel)) return i + 1;
		}
		// An unknown label is an SQLException rather than a sentinel index.
		throw new SQLException("There is no column " + columnLabel + ".");
	}

	public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
	public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
	public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
	public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
	public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
	public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
	public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
	public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
	public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
	public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
	public Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel)); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
	public String getNString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }

	public boolean wasNull() throws SQLException { return wasNull; }
	/**
	 * After this, check() rejects reads. The statement is closed as well only when it asked for
	 * closeOnCompletion and is still open, so a second close() leaves it alone.
	 */
	public void close() throws SQLException { closed = true; if (statement != null && statement.isCloseOnCompletion() && !statement.isClosed()) statement.close(); }
	public boolean isClosed() throws SQLException { return closed; }
	public Statement getStatement() throws SQLException { return statement; }
	/**
	 * Refused on a closed result set; each call returns a new view over the same column list.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { check(); return new MetaData(); }
	public int getRow() throws SQLException { return rowNumber; }
	/**
	 * True only until the first next(): after that either row is set or after is true. It is also
	 * true when the source turns out to have no rows.
	 */
	public boolean isBeforeFirst() throws SQLException { return row == null && !after; }
	public boolean isAfterLast() throws SQLException { return after; }
	/**
	 * Reads rowNumber only, so it is false before the first row and after the last.
	 */
	public boolean isFirst() throws SQLException { return rowNumber == 1; }
	/**
	 * Rows can only be taken from the source by consuming them, so whether the current row is the
	 * last cannot be known.
	 */
	public boolean isLast() throws SQLException { throw CoreConnection.unsupported("Looks ahead of the cursor"); }
	public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
	public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
	public int getHoldability() throws SQLException { return HOLD_CURSORS_OVER_COMMIT; }
	public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
	public void setFetchDirection(int direction) throws SQLException { if (direction != FETCH_FORWARD) throw CoreConnection.unsupported("Fetch directions other than forward"); }
	public int getFetchSize() throws SQLException { return 0; }
	/**
	 * The hint is ignored; each next() asks the source for a single row.
	 */
	public void setFetchSize(int rows) throws SQLException { }
	public SQLWarning getWarnings() throws SQLException { return null; }
	public void clearWarnings() throws SQLException { }
	public String getCursorName() throws SQLException { throw CoreConnection.unsupported("Named cursors"); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return CoreConnection.unwrap(this, iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

	/**
	 * Shared by every cursor move other than next(), since rows taken from the source cannot be
	 * revisited.
	 */
	private static SQLException moves() { return CoreConnection.unsupported("Cursor moves other than next()"); }
	public void beforeFirst() throws SQLException { throw moves(); }
	public void afterLast() throws SQLException { throw moves(); }
	public boolean first() throws SQLException { throw moves(); }
	public boolean last() throws SQLException { throw moves(); }
	public boolean absolute(int row) throws SQLException { throw moves(); }
	public boolean relative(int rows) throws SQLException { throw moves(); }
	public boolean previous() throws SQLException { throw moves(); }

	/**
	 * Every getter below rejects the call; text is read only through getString, getNString and the
	 * character-stream getters.
	 */
	private static SQLException binary() { return CoreConnection.unsupported("Binary, LOB, array, reference and URL values"); }
	public byte[] getBytes(int columnIndex) throws SQLException { throw binary(); }
	public byte[] getBytes(String columnLabel) throws SQLException { throw binary(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw binary(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw binary(); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw binary(); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw binary(); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { throw binary(); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { throw binary(); }
	public Ref getRef(int columnIndex) throws SQLException { throw binary(); }
	public Ref getRef(String columnLabel) throws SQLException { throw binary(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw binary(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw binary(); }
	public Clob getClob(int columnIndex) throws SQLException { throw binary(); }
	public Clob getClob(String columnLabel) throws SQLException { throw binary(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw binary(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw binary(); }
	public Array getArray(int columnIndex) throws SQLException { throw binary(); }
	public Array getArray(String columnLabel) throws SQLException { throw binary(); }
	public URL getURL(int columnIndex) throws SQLException { throw binary(); }
	public URL getURL(String columnLabel) throws SQLException { throw binary(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw binary(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw binary(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw binary(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw binary(); }

	private static SQLException readOnly() { return CoreConnection.unsupported("Updates through result sets"); }
	/**
	 * Nothing can change through this result set, so these report false instead of throwing.
	 */
	public boolean rowUpdated() throws SQLException { return false; }
	public boolean rowInserted() throws SQLException { return false; }
	public boolean rowDeleted() throws SQLException { return false; }
	public void insertRow() throws SQLException { throw readOnly(); }
	public void updateRow() throws SQLException { throw readOnly(); }
	public void deleteRow() throws SQLException { throw readOnly(); }
	public void refreshRow() throws SQLException { throw readOnly(); }
	public void cancelRowUpdates() throws SQLException { throw readOnly(); }
	public void moveToInsertRow() throws SQLException { throw readOnly(); }
	public void moveToCurrentRow() throws SQLException { throw readOnly(); }
	public void updateNull(int columnIndex) throws SQLException { throw readOnly(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw readOnly(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw readOnly(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw readOnly(); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw readOnly(); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw readOnly(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw readOnly(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw readOnly(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw readOnly(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw readOnly(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw readOnly(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw readOnly(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw readOnly(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw readOnly(); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw readOnly(); }
	public void updateNull(String columnLabel) throws SQLException { throw readOnly(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw readOnly(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw readOnly(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw readOnly(); }
	public void updateInt(String columnLabel, int x) throws SQLException { throw readOnly(); }
	public void updateLong(String columnLabel, long x) throws SQLException { throw readOnly(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw readOnly(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw readOnly(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw readOnly(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw readOnly(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw readOnly(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw readOnly(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw readOnly(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw readOnly(); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw readOnly(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw readOnly(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw readOnly(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw readOnly(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw readOnly(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw readOnly(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw readOnly(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw readOnly(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { throw readOnly(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw readOnly(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw readOnly(); }
	public void updateNString(int columnIndex, String nString) throws SQLException { throw readOnly(); }
	public void updateNString(String columnLabel, String nString) throws SQLException { throw readOnly(); }
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw readOnly(); }
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw readOnly(); }
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw readOnly(); }
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw readOnly(); }
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw readOnly(); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw readOnly(); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw readOnly(); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw readOnly(); }
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw readOnly(); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { throw readOnly(); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw readOnly(); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }

	/** The columns of the result set. */
	private class MetaData implements ResultSetMetaData {
		/**
		 * Same 1-based bounds check as value(), but it needs neither a current row nor an open
		 * result set, so metadata obtained earlier still answers after close().
		 */
		private Column column(int column) throws SQLException {
			if (column < 1 || column > columns.size()) throw new SQLException("There is no column " + column + ".");
			return columns.get(column - 1);
		}

		public int getColumnCount() throws SQLException { return columns.size(); }
		public String getColumnLabel(int column) throws SQLException { return column(column).label; }
		/**
		 * The label also serves as the column name; no separate underlying name is kept.
		 */
		public String getColumnName(int column) throws SQLException { return column(column).label; }
		public String getTableName(int column) throws SQLException { return column(column).table; }
		public int getColumnType(int column) throws SQLException { return sqlType(column(column).type); }
		public String getColumnTypeName(int column) throws SQLException { return column(column).type; }
		/**
		 * Precision and display size both come from the Column's size; the scale is always 0.
		 */
		public int getPrecision(int column) throws SQLException { return column(column).size; }
		public int getColumnDisplaySize(int column) throws SQLException { return column(column).size; }
		public int getScale(int column) throws SQLException { return 0; }
		/**
		 * Only the four numeric types count as signed; boolean, date, datetime and text do not.
		 */
		public boolean isSigned(int column) throws SQLException { int t = getColumnType(column); return t == Types.INTEGER || t == Types.BIGINT || t == Types.SMALLINT || t == Types.DOUBLE; }
		/**
		 * Calls column() only for its bounds check, then reports nullability as unknown for every
		 * column.
		 */
		public int isNullable(int column) throws SQLException { column(column); return columnNullableUnknown; }
		public String getColumnClassName(int column) throws SQLException {
			// Mirrors the switch in getObject, so a type added to sqlType needs a matching case in
			// both places.
			switch (getColumnType(column)) {
			case Types.INTEGER: return Integer.class.getName();
			case Types.BIGINT: return Long.class.getName();
			case Types.SMALLINT: return Short.class.getName();
			case Types.DOUBLE: return Double.class.getName();
			case Types.BOOLEAN: return Boolean.class.getName();
			case Types.DATE: return Date.class.getName();
			case Types.TIMESTAMP: return Timestamp.class.getName();
			default: return String.class.getName();
			}
		}
		/**
		 * Empty strings, not null, for schema and catalog.
		 */
		public String getSchemaName(int column) throws SQLException { return ""; }
		public String getCatalogName(int column) throws SQLException { return ""; }
		public boolean isAutoIncrement(int column) throws SQLException { return false; }
		public boolean isCaseSensitive(int column) throws SQLException { return false; }
		public boolean isSearchable(int column) throws SQLException { return true; }
		public boolean isCurrency(int column) throws SQLException { return false; }
		public boolean isReadOnly(int column) throws SQLException { return true; }
		public boolean isWritable(int column) throws SQLException { return false; }
		public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
		public <T> T unwrap(Class<T> iface) throws SQLException { return CoreConnection.unwrap(this, iface); }
		public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
	}
}
