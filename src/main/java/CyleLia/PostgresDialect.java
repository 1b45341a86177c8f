package CyleLia;

import java.sql.SQLException;

/**
 * Sql dialect for the PostgreSQL server.
 */
class PostgresDialect extends SqlDialect {
    public static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

    public PostgresDialect() {
        super();
        super.setProviderType("Npgsql.NpgsqlConnection,Npgsql");
    }

    /**
     * Get the driver class name.
     *
     * @return String value.
     */
    @Override
    public String driverClassName() {
        return PostgresDialect.DRIVER_CLASS_NAME;
    }

    /**
     * Gets the parameter prefix.
     */
    @Override
    public String parameterPrefix() {
        return "@";
    }

    /**
     * Returns name of timestamp SQL type which pertains to this dialect.
     */
    @Override
    public String timestampType() {
        return "timestamp";
    }

    /**
     * Returns name of time SQL type which pertains to this dialect.
     */
    @Override
    public String timeType() {
        return "time";
    }

    /**
     * Gets the default type for a real.
     *
     * @return a static string.
     */
    @Override
    public String realType() {
        return "real";
    }

    @Override
    protected int maxIdentifierLength() {
        // PostgreSQL keeps the first 63 bytes of a name.
        return 63;
    }

    /**
     * Gets the default type for long integer.
     * 8 byte signed integer.
     *
     * @return a static string.
     */
    @Override
    public String bigintType() {
        return "bigint";
    }

    /**
     * Gets the default type for an integer.
     *
     * @return a static string.
     */
    @Override
    public String integerType() {
        return "integer";
    }

    /**
     * Gets the default type for a small integer.
     *
     * @return a static string.
     */
    @Override
    public String smallintType() {
        return "smallint";
    }

    /**
     * Gets the default type for a boolean.
     *
     * @return a static string.
     */
    @Override
    public String booleanType() {
        return "boolean";
    }

    /**
     * Gets the default type for varchar.
     *
     * @return a static string.
     */
    @Override
    public String varcharType(int length) {
        return "varchar(" + length + ")";
    }

    /**
     * Gets the quote format in case quoting is needed.
     *
     * @return The quote format.
     */
    @Override
    public String quoteFormat() {
        // The %s receives the name, so orders becomes "orders".
        return "\"%s\"";
    }

    /**
     * Gets the rename table sql query.
     */
    @Override
    public String renameTableSql(String oldTableName, String newTableName) throws Exception {
        // Both names pass through the dialect's quoter.
        StringBuilder sb = new StringBuilder();

        IdentifierQuoter ss = getQuoter();

        sb.append("ALTER TABLE ");
        sb.append(ss.quote(oldTableName));
        sb.append(" RENAME TO ");
        sb.append(ss.quote(newTableName));

        return sb.toString();
    }

    /**
     * Checks whether the dialect supports the rename table functionality.
     */
    @Override
    public boolean supportsRenameTable() {
        return true;
    }

    /**
     * Creates a new blank dialect.
     */
    @Override
    protected SqlDialect createDialect() {
        // The new instance gets the same provider type through the constructor.
        return new PostgresDialect();
    }

    @Override
    public Object convertValue(Object value, int type)
            throws SQLException {
        switch (type) {
            case java.sql.Types.BOOLEAN:
                // 1 (of any integer type), Boolean.TRUE and the text true yield true; null stays null.
                return value == null ? null : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            default:
                return super.convertValue(value, type);
        }
    }

    /**
     * Transforms the standard query into the server specific flavor.
     *
     * @param source The source select query to transform.
     * @return The query as a string, with LIMIT and OFFSET appended when set.
     */
    @Override
    protected String limitedSelectSql(SelectQuery source)
            throws Exception {
        QueryLimits lim = source.getLimits();
        IdentifierQuoter ss = getQuoter();

        // Check for limits - nothing to do if no limits.
        if (((lim == null) || ((lim.limit <= 0) && (lim.offset <= 0)))) // Default
        // case - use source.
        {
            return source.toSql(ss);
        }

        // We have limits, go ahead.
        StringBuilder buf = new StringBuilder();

        // Append a standard select first.
        buf.append(source.toSql(ss));

        // Append the limit if any.
        if (lim.limit > 0) {
            buf.append(" LIMIT ").append(lim.limit).append(" ");
        }

        // Append the offset.
        if (lim.offset > 0) {
            buf.append(" OFFSET ").append(lim.offset).append(" ");
        }

        return buf.toString();
    }

    @Override
    public boolean supportsCatalogs() {
        // Catalogs, schemas and procedures are all reported as unsupported.
        return false;
    }

    @Override
    public boolean supportsSchemas() {
        return false;
    }

    @Override
    public boolean supportsProcedures() {
        return false;
    }

}
