package CyleLia;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * The SQL of one kind of database that can hold the driver's cache: its JDBC driver, its type
 * names, how it quotes names and how it limits a select.
 */
public abstract class SqlDialect {
    private String providerType;

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public abstract String driverClassName();

    public abstract String parameterPrefix();

    public abstract String timestampType();

    public abstract String timeType();

    public abstract String realType();

    public abstract String bigintType();

    public abstract String integerType();

    public abstract String smallintType();

    public abstract String booleanType();

    public abstract String varcharType(int length);

    /** The format whose %s receives a name to quote. */
    public abstract String quoteFormat();

    protected abstract int maxIdentifierLength();

    public abstract String renameTableSql(String oldTableName, String newTableName) throws Exception;

    public abstract boolean supportsRenameTable();

    public abstract boolean supportsCatalogs();

    public abstract boolean supportsSchemas();

    public abstract boolean supportsProcedures();

    /** A new blank dialect of the same kind. */
    protected abstract SqlDialect createDialect();

    /** The SQL of the query with its limits in this dialect's form. */
    protected abstract String limitedSelectSql(SelectQuery source) throws Exception;

    public IdentifierQuoter getQuoter() {
        return new IdentifierQuoter(quoteFormat(), maxIdentifierLength());
    }

    /**
     * A text value as the Java object that a parameter of that java.sql.Types type takes: empty
     * text is null except for character types; other values pass unchanged.
     */
    public Object convertValue(Object value, int type) throws SQLException {
        if (!(value instanceof String) || type == Types.VARCHAR || type == Types.CHAR) {
            return value;
        }
        String text = (String) value;
        try {
            switch (type) {
                case Types.BIGINT:
                    return text.isEmpty() ? null : Long.valueOf(text);
                case Types.INTEGER:
                    return text.isEmpty() ? null : Integer.valueOf(text);
                case Types.REAL:
                    return text.isEmpty() ? null : Float.valueOf(text);
                case Types.BOOLEAN:
                    return text.isEmpty() ? null : Util.toBoolean(text, false);
                case Types.TIMESTAMP:
                    return text.isEmpty() ? null : timestamp(text);
                default:
                    return text.isEmpty() ? null : text;
            }
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new SQLException("The value " + text + " is not of SQL type " + type + ".");
        }
    }

    /** A date, a date and time, or a date and time with an offset (as NetSuite writes them). */
    private static Timestamp timestamp(String text) {
        if (text.length() == 10) {
            return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
        }
        try {
            return Timestamp.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            return Timestamp.valueOf(LocalDateTime.parse(text.replace(' ', 'T')));
        }
    }
}
