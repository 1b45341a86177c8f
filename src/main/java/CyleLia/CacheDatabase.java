/*
 * Cache database of a connection. of() builds one only when AutoCache or Offline is set, and the
 * constructor picks the dialect whose driver class equals CacheDriver. Each store or select call
 * opens its own JDBC connection through open() and closes it before returning. store creates the
 * table on first use from the column rows of sys_tablecolumns. Then, in one transaction, it
 * deletes the stored rows of each incoming InternalId and inserts the new rows. select turns a
 * one-table PlainSelect into dialect SQL through SelectQuery and returns a CachedRowSet filled
 * before the connection closes.
 */
package CyleLia;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import belvomex.netsuite.RSBItem;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * The cache database of a connection (settings AutoCache and Offline): the JDBC database of
 * CacheConnection, spoken to in the dialect of its CacheDriver. It keeps one table per NetSuite
 * table, with the rows that queries read, and answers queries from them.
 */
public class CacheDatabase {
    /**
     * CacheDriver must equal the driverClassName of an entry here; with this array only the
     * PostgreSQL dialect qualifies.
     */
    private static final SqlDialect[] DIALECTS = { new PostgresDialect() };
    /**
     * Column that identifies a row: store replaces rows by its value and skips rows without one.
     */
    private static final String KEY = "InternalId";

    /** AutoCache: the rows read from NetSuite are stored. */
    public final boolean autoCache;
    /** Offline: queries are answered from the cache database alone. */
    public final boolean offline;
    private final String connectionString;
    private final SqlDialect dialect;

    private CacheDatabase(boolean autoCache, boolean offline, String driver, String connectionString) throws SQLException {
        SqlDialect found = null;
        // The loop does not stop at a match, so the last matching entry wins; createDialect gives
        // this instance its own dialect object.
        for (SqlDialect d : DIALECTS) {
            if (d.driverClassName().equals(driver)) {
                found = d.createDialect();
            }
        }
        // A missing CacheDriver also ends here, because equals(null) is false.
        if (found == null) {
            throw new SQLException("AutoCache and Offline need a CacheDriver of a known cache database; " + driver + " is none.");
        }
        this.autoCache = autoCache;
        this.offline = offline;
        this.connectionString = connectionString;
        this.dialect = found;
    }

    /**
     * The cache database of the connection settings (names lower-cased), or null when neither
     * AutoCache nor Offline is on.
     */
    public static CacheDatabase of(Map<String, String> settings) throws SQLException {
        // Both settings count as false when unset.
        boolean autoCache = Util.toBoolean(settings.get("autocache"), false);
        boolean offline = Util.toBoolean(settings.get("offline"), false);
        if (!autoCache && !offline) {
            return null;
        }
        return new CacheDatabase(autoCache, offline, settings.get("cachedriver"), settings.get("cacheconnection"));
    }

    private Connection open() throws SQLException {
        try {
            // Loading the driver class lets DriverManager find the driver for the CacheConnection
            // URL.
            Class.forName(dialect.driverClassName());
        } catch (ClassNotFoundException e) {
            throw new SQLException("The cache driver " + dialect.driverClassName() + " is not on the class path.");
        }
        return DriverManager.getConnection(connectionString);
    }

    /**
     * Stores the rows a query read from table. The table is made from columns (its rows of
     * sys_tablecolumns) when the cache database lacks it; the stored rows of each InternalId of
     * rows are replaced by these. Rows without an InternalId are not stored.
     */
    public void store(String table, List<? extends RSBItem> columns, List<? extends RSBItem> rows) throws SQLException {
        IdentifierQuoter quoter = dialect.getQuoter();
        // Case-insensitive keys, so a columnname of "internalid" and a stored "InternalId" find
        // the same type.
        Map<String, Integer> types = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (RSBItem column : columns) {
            types.put(column.getAttr("columnname"), sqlType(column.getAttr("systemdatatype")));
        }
        try (Connection c = open()) {
            String name = findTable(c, table);
            if (name == null) {
                name = table;
                createTable(c, quoter.quote(name), columns, types);
            }
            // The stored columns, not the row attributes, decide what is inserted: each stored
            // column is filled from the row attribute of the same name.
            Map<String, String> stored = columnsOf(c, quoter.quote(name));
            // Holds the key column's stored spelling, found without regard to case.
            String key = stored.get(KEY);
            if (key == null) {
                throw new SQLException("The cache table " + name + " has no column " + KEY + ".");
            }
            // A set, so each id is deleted once. For example, rows with ids 7, 7 and 9 give two
            // DELETEs and then three INSERTs.
            Set<String> ids = new LinkedHashSet<String>();
            for (RSBItem row : rows) {
                if (!Util.isEmpty(row.getAttr(KEY))) {
                    ids.add(row.getAttr(KEY));
                }
            }
            StringBuilder names = new StringBuilder(), marks = new StringBuilder();
            for (String column : stored.values()) {
                names.append(names.length() == 0 ? "" : ", ").append(quoter.quote(column));
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            // Deletes and inserts commit together; on an SQLException the rollback keeps the rows
            // stored before.
            c.setAutoCommit(false);
            try (PreparedStatement delete = c.prepareStatement("DELETE FROM " + quoter.quote(name) + " WHERE " + quoter.quote(key) + " = ?");
                    PreparedStatement insert = c.prepareStatement("INSERT INTO " + quoter.quote(name) + " (" + names + ") VALUES (" + marks + ")")) {
                for (String id : ids) {
                    // The key is bound with the type from sys_tablecolumns, or VARCHAR when that
                    // column lacks one.
                    delete.setObject(1, dialect.convertValue(id, sqlType(types, key)), sqlType(types, key));
                    delete.executeUpdate();
                }
                for (RSBItem row : rows) {
                    if (Util.isEmpty(row.getAttr(KEY))) {
                        continue;
                    }
                    int i = 0;
                    for (String column : stored.values()) {
                        int type = sqlType(types, column);
                        // Parameter i follows stored.values() order, the same order that built
                        // names and marks.
                        insert.setObject(++i, dialect.convertValue(row.getAttr(column), type), type);
                    }
                    insert.executeUpdate();
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * Answers select, a query on one table, from the cache database through the dialect. The
     * rows are read at once, so the result needs no open connection.
     */
    public ResultSet select(PlainSelect select) throws SQLException {
        // FROM must be a plain table with no joins.
        if (!(select.getFromItem() instanceof Table) || (select.getJoins() != null && !select.getJoins().isEmpty())) {
            throw new SQLException("The cache database answers queries on one table only.");
        }
        String table = ((Table) select.getFromItem()).getUnquotedName();
        try (Connection c = open()) {
            String name = findTable(c, table);
            if (name == null) {
                throw new SQLException("The cache database has no table " + table + ".");
            }
            // The query gets the table's stored name and its stored column names. The values of
            // getParameters fill the ? marks of the dialect SQL in order.
            SelectQuery query = new SelectQuery(select, name, columnsOf(c, dialect.getQuoter().quote(name)));
            String sql;
            try {
                sql = dialect.limitedSelectSql(query);
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException(e.getMessage(), e);
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                int i = 0;
                for (Object value : query.getParameters()) {
                    // Untyped, as the literals they were: the database types them by their use.
                    ps.setObject(++i, value.toString(), Types.OTHER);
                }
                CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                // populate reads every row into memory, so the result stays usable after ps and c
                // close.
                rows.populate(ps.executeQuery());
                return rows;
            }
        }
    }

    /** The stored name of table, found without regard to case, or null. */
    private static String findTable(Connection c, String table) throws SQLException {
        DatabaseMetaData meta = c.getMetaData();
        // Searches only tables of the connection's current schema; the first name equal without
        // regard to case wins.
        try (ResultSet tables = meta.getTables(null, c.getSchema(), null, new String[] { "TABLE" })) {
            while (tables.next()) {
                if (tables.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return tables.getString("TABLE_NAME");
                }
            }
        }
        return null;
    }

    /** The stored column names of the quoted table, by name without regard to case. */
    private static Map<String, String> columnsOf(Connection c, String quotedTable) throws SQLException {
        Map<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // WHERE 1 = 0 returns no rows but full column metadata.
        try (Statement s = c.createStatement(); ResultSet none = s.executeQuery("SELECT * FROM " + quotedTable + " WHERE 1 = 0")) {
            ResultSetMetaData meta = none.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.put(meta.getColumnName(i), meta.getColumnName(i));
            }
        }
        return names;
    }

    private void createTable(Connection c, String quotedTable, List<? extends RSBItem> columns, Map<String, Integer> types) throws SQLException {
        IdentifierQuoter quoter = dialect.getQuoter();
        StringBuilder sql = new StringBuilder();
        for (RSBItem column : columns) {
            String name = column.getAttr("columnname"), size = column.getAttr("columnsize");
            // The first column opens the statement and later ones add a comma. For example,
            // InternalId (long) and Name (string) give CREATE TABLE t (InternalId with the
            // dialect's bigint type, Name with its varchar type), quoted by the dialect.
            sql.append(sql.length() == 0 ? "CREATE TABLE " + quotedTable + " (" : ", ").append(quoter.quote(name)).append(' ');
            switch (sqlType(types, name)) {
                case Types.BIGINT:
                    sql.append(dialect.bigintType());
                    break;
                case Types.INTEGER:
                    sql.append(dialect.integerType());
                    break;
                case Types.REAL:
                    sql.append(dialect.realType());
                    break;
                case Types.BOOLEAN:
                    sql.append(dialect.booleanType());
                    break;
                case Types.TIMESTAMP:
                    sql.append(dialect.timestampType());
                    break;
                default:
                    // A columnsize of 1 to 7 digits sets the length: "255" gives 255, while "",
                    // null or "12345678" give 4000.
                    sql.append(dialect.varcharType(size != null && size.matches("[0-9]{1,7}") ? Integer.parseInt(size) : 4000));
            }
        }
        try (Statement s = c.createStatement()) {
            s.executeUpdate(sql.append(")").toString());
        }
    }

    /** The java.sql.Types type of a SystemDataType of sys_tablecolumns. */
    private static int sqlType(String systemDataType) {
        // String.valueOf turns null into "null", which falls to VARCHAR like any unknown type;
        // date and datetime both map to TIMESTAMP.
        switch (String.valueOf(systemDataType).toLowerCase()) {
            case "long":
                return Types.BIGINT;
            case "int":
                return Types.INTEGER;
            case "double":
                return Types.REAL;
            case "boolean":
                return Types.BOOLEAN;
            case "date":
            case "datetime":
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Columns without a sys_tablecolumns row are treated as VARCHAR.
     */
    private static int sqlType(Map<String, Integer> types, String column) {
        Integer type = types.get(column);
        return type == null ? Types.VARCHAR : type;
    }
}
