/*
 * Answers JDBC metadata requests for a connection, mostly with fixed values: the feature flags,
 * product names and zero limits. getTables, getColumns, getPrimaryKeys, getProcedures and
 * getProcedureColumns take a fresh statement from the connection and read the system tables
 * sys_tables, sys_views and sys_tablecolumns, or the scripts that EXEC runs, through it. Each of
 * these five turns its rows into string arrays laid out as one of the column-name constants, and
 * result wraps them as a forward-reading result set. Name patterns are matched in Java by like,
 * which follows JDBC's %, _ and backslash rules without regard to case.
 */
package netsuitecore;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import belvomex.netsuite.ScriptReader;

/**
 * The java.sql.DatabaseMetaData of a connection. The limits answer 0 (none known). Tables, columns,
 * primary keys and procedures are read through a statement of the connection (sys_tables,
 * sys_views, sys_tablecolumns and the scripts EXEC runs); the other catalog queries are not
 * supported.
 */
public class NetSuiteDatabaseMetaData implements DatabaseMetaData {
	/**
	 * Source of the statements, settings and read-only flag used by the answers below.
	 */
	private final CoreConnection connection;

	public NetSuiteDatabaseMetaData(CoreConnection connection) {
		this.connection = connection;
	}

	public Connection getConnection() throws SQLException { return connection; }

	/** The statement the catalog queries run on: the connection's own, so that its checks hold here too. */
	CoreStatement statement() throws SQLException {
		// A new statement on each call; the cast reaches query, procedures and info, which
		// java.sql.Statement lacks.
		return (CoreStatement)connection.createStatement();
	}

	/**
	 * Each entry is a result column: a bare name is a string column, and "NAME type" gives the
	 * type after the space.
	 */
	private static final String[] TABLES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
	private static final String[] COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE int", "TYPE_NAME", "COLUMN_SIZE int", "BUFFER_LENGTH int",
			"DECIMAL_DIGITS int", "NUM_PREC_RADIX int", "NULLABLE int", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE int", "SQL_DATETIME_SUB int", "CHAR_OCTET_LENGTH int",
			"ORDINAL_POSITION int", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE short", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };
	private static final String[] KEYS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ short", "PK_NAME" };
	private static final String[] PROCEDURES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE short", "SPECIFIC_NAME" };
	private static final String[] PROCEDURE_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE short", "DATA_TYPE int", "TYPE_NAME",
			"PRECISION int", "LENGTH int", "SCALE short", "RADIX short", "NULLABLE short", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE int", "SQL_DATETIME_SUB int",
			"CHAR_OCTET_LENGTH int", "ORDINAL_POSITION int", "IS_NULLABLE", "SPECIFIC_NAME" };

	/** A result set of rows given here; a column is "NAME" (text) or "NAME type". */
	private static ResultSet result(CoreStatement statement, String[] columns, List<String[]> rows) {
		// "DATA_TYPE int" splits into name DATA_TYPE with type int; "TABLE_NAME" has no space and
		// becomes a string column.
		List<CoreResultSet.Column> list = new ArrayList<CoreResultSet.Column>();
		for (String c : columns) list.add(new CoreResultSet.Column(c.split(" ")[0], "", c.indexOf(' ') < 0 ? "string" : c.split(" ")[1], 0));
		Iterator<String[]> it = rows.iterator();
		// The rows are handed out one per call, and null marks the end.
		return new CoreResultSet(statement, list, () -> it.hasNext() ? it.next() : null, 0);
	}

	/** Whether a name matches a JDBC pattern (% any run, _ one character, \ escapes; null matches all), in any case. */
	static boolean like(String name, String pattern) {
		// A null pattern puts no limit on the name.
		if (pattern == null) return true;
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// A backslash makes the next character literal; a backslash at the very end has
			// nothing to escape and is matched as itself.
			if (c == '\\' && i + 1 < pattern.length()) re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		// The whole name must match; "cust\_%" matches "Cust_1" but not "CustA1", and a null name
		// matches nothing.
		return name != null && Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
	}

	/** The tables (sys_tables) or views (sys_views) whose names match the pattern; one name is asked for by name. */
	private static List<String> names(CoreStatement statement, String table, String pattern) throws SQLException {
		List<String> names = new ArrayList<String>();
		// one is true when no % or _ is left unescaped: "Customer" and "Cust\_x" are single names,
		// "Cust%" is not.
		boolean one = pattern != null && !pattern.matches(".*(?<!\\\\)[%_].*");
		// A single name is asked for with its escapes removed, "Cust\_x" as "Cust_x"; a pattern
		// reads every name and filters below.
		ResultSet rs = one ? statement.query("SELECT TableName FROM " + table + " WHERE TableName = ?", pattern.replace("\\", "")) : statement.query("SELECT TableName FROM " + table);
		while (rs.next()) {
			// The filter runs in both cases, so only names equal to the pattern, ignoring case, or
			// fitting it are kept.
			if (like(rs.getString(1), pattern)) names.add(rs.getString(1));
		}
		return names;
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// Catalog and schema patterns are not used; every name is reported without them.
		CoreStatement statement = statement();
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] kind : new String[][] { { "TABLE", "sys_tables" }, { "VIEW", "sys_views" } }) {
			// A null types array lists both kinds; otherwise a kind is kept only if its exact,
			// case-sensitive name, TABLE or VIEW, is in the array.
			if (types != null && !Arrays.asList(types).contains(kind[0])) continue;
			// Only TABLE_NAME and TABLE_TYPE are filled; the other eight columns are null.
			for (String name : names(statement, kind[1], tableNamePattern)) rows.add(new String[] { null, null, name, kind[0], null, null, null, null, null, null });
		}
		return result(statement, TABLES, rows);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		CoreStatement statement = statement();
		List<String[]> rows = new ArrayList<String[]>();
		// Columns are read for the tables of sys_tables only, not for views.
		for (String table : names(statement, "sys_tables", tableNamePattern)) {
			ResultSet rs = statement.query("SELECT ColumnName, SystemDataType, ColumnSize, IsNullable, Description, IsHidden FROM sys_tablecolumns WHERE TableName = ?", table);
			int position = 0;
			while (rs.next()) {
				// Hidden columns are left out and do not count toward ORDINAL_POSITION.
				if (rs.getBoolean("IsHidden")) continue;
				// Counted before the name filter, so the position stays the column's place among
				// the visible columns: with visible A, B, C and pattern "C", C is still reported
				// at 3.
				position++;
				if (!like(rs.getString("ColumnName"), columnNamePattern)) continue;
				// A missing type counts as string; the lower-cased name is both TYPE_NAME and the
				// key for sqlType.
				String type = rs.getString("SystemDataType") == null ? "string" : rs.getString("SystemDataType").toLowerCase();
				int sqlType = CoreResultSet.sqlType(type);
				// true is the fallback Util.toBoolean is given for IsNullable.
				boolean nullable = Util.toBoolean(rs.getString("IsNullable"), true);
				// The size doubles as CHAR_OCTET_LENGTH only for VARCHAR columns; other types
				// leave it null.
				String size = rs.getString("ColumnSize"), length = sqlType == Types.VARCHAR ? size : null;
				// Laid out as COLUMNS: radix 10, NULLABLE from the JDBC constants, REMARKS from
				// Description, and NO for both autoincrement and generated.
				rows.add(new String[] { null, null, table, rs.getString("ColumnName"), String.valueOf(sqlType), type, size, null, null, "10",
						String.valueOf(nullable ? columnNullable : columnNoNulls), rs.getString("Description"), null, null, null, length, String.valueOf(position),
						nullable ? "YES" : "NO", null, null, null, null, "NO", "NO" });
			}
		}
		return result(statement, COLUMNS, rows);
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		CoreStatement statement = statement();
		List<String[]> rows = new ArrayList<String[]>();
		// table is matched exactly as given, not as a pattern.
		ResultSet rs = statement.query("SELECT ColumnName, IsKey FROM sys_tablecolumns WHERE TableName = ?", table);
		while (rs.next()) {
			// KEY_SEQ numbers the key columns from 1 in the order sys_tablecolumns returns them.
			if (rs.getBoolean("IsKey")) rows.add(new String[] { null, null, table, rs.getString("ColumnName"), String.valueOf(rows.size() + 1), null });
		}
		return result(statement, KEYS, rows);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		CoreStatement statement = statement();
		List<String[]> rows = new ArrayList<String[]>();
		// The names come from the scripts EXEC runs; each is matched against the pattern here.
		for (String name : statement.procedures()) {
			if (!like(name, procedureNamePattern)) continue;
			// The script's rsb:info node, or null when there is none.
			ScriptReader.Node info = statement.info(name + ".rsb");
			// REMARKS prefers description over desc and is null when there is no info.
			String remarks = info == null ? null : info.attr("description") != null ? info.attr("description") : info.attr("desc");
			// Each procedure is reported as returning a result, with its own name as
			// SPECIFIC_NAME.
			rows.add(new String[] { null, null, name, null, null, null, remarks, String.valueOf(procedureReturnsResult), name });
		}
		return result(statement, PROCEDURES, rows);
	}

	/** The inputs (in) and outputs (result columns) of the scripts EXEC runs, as their rsb:info declares them. */
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		CoreStatement statement = statement();
		List<String[]> rows = new ArrayList<String[]>();
		for (String name : statement.procedures()) {
			// Procedures that do not match get null info and add no rows.
			ScriptReader.Node info = like(name, procedureNamePattern) ? statement.info(name + ".rsb") : null;
			int inputs = 0, outputs = 0;
			for (ScriptReader.Node c : info == null ? new ArrayList<ScriptReader.Node>() : info.children) {
				// Only input and output children become rows; outputs are reported as result
				// columns.
				boolean in = c.localName().equals("input");
				// A trailing # is dropped from the name, and a nameless child becomes "*", which
				// the next check skips.
				String column = c.attr("name") == null ? "*" : c.attr("name").replaceAll("#$", "");
				if (!(in || c.localName().equals("output")) || column.equals("*")) continue;
				// Inputs and outputs are numbered apart and before the name filter: inputs a, b
				// and output x get positions 1, 2 and 1.
				int position = in ? ++inputs : ++outputs;
				if (!like(column, columnNamePattern)) continue;
				// xs:type gives the type, lower-cased, with string when absent.
				String type = c.attr("xs:type") == null ? "string" : c.attr("xs:type").toLowerCase();
				// Only an input with required true is not nullable; outputs are always nullable.
				boolean nullable = !(in && Util.toBoolean(c.attr("required"), false));
				// The remarks prefer desc and the default prefers default, the reverse order of
				// getProcedures' remarks.
				String remarks = c.attr("desc") != null ? c.attr("desc") : c.attr("description"), def = c.attr("default") != null ? c.attr("default") : c.attr("def");
				// Laid out as PROCEDURE_COLUMNS, with radix 10 and the procedure's name as
				// SPECIFIC_NAME.
				rows.add(new String[] { null, null, name, column, String.valueOf(in ? procedureColumnIn : procedureColumnResult), String.valueOf(CoreResultSet.sqlType(type)), type,
						null, null, null, "10", String.valueOf(nullable ? procedureNullable : procedureNoNulls), remarks, def, null, null, null, String.valueOf(position),
						nullable ? "YES" : "NO", name });
			}
		}
		return result(statement, PROCEDURE_COLUMNS, rows);
	}
	/**
	 * Every catalog query from here down to getVersionColumns throws CoreConnection.unsupported's
	 * exception instead of returning an empty result.
	 */
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getCatalogs() throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getClientInfoProperties() throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getSchemas() throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getTableTypes() throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getTypeInfo() throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw CoreConnection.unsupported("Catalog queries"); }
	/**
	 * No row ids are offered.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
	public String getCatalogSeparator() throws SQLException { return "."; }
	public String getCatalogTerm() throws SQLException { return "catalog"; }
	public String getDatabaseProductName() throws SQLException { return "NetSuite"; }
	/**
	 * The version comes from the connection settings' Version property.
	 */
	public String getDatabaseProductVersion() throws SQLException { return connection.getSettings().getProperty("Version"); }
	public String getDriverName() throws SQLException { return "NetSuite JDBC Driver"; }
	public String getDriverVersion() throws SQLException { return "0.0"; }
	public String getExtraNameCharacters() throws SQLException { return ""; }
	/**
	 * Identifiers are quoted with double quotes.
	 */
	public String getIdentifierQuoteString() throws SQLException { return "\""; }
	public String getNumericFunctions() throws SQLException { return ""; }
	public String getProcedureTerm() throws SQLException { return "procedure"; }
	public String getSQLKeywords() throws SQLException { return ""; }
	public String getSchemaTerm() throws SQLException { return "schema"; }
	/**
	 * Backslash is the escape that like reads in patterns.
	 */
	public String getSearchStringEscape() throws SQLException { return "\\"; }
	public String getStringFunctions() throws SQLException { return ""; }
	public String getSystemFunctions() throws SQLException { return ""; }
	public String getTimeDateFunctions() throws SQLException { return ""; }
	/**
	 * The URL as the connection settings hold it.
	 */
	public String getURL() throws SQLException { return connection.getSettings().url; }
	public String getUserName() throws SQLException { return connection.getSettings().getProperty("User"); }
	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return true; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }
	public boolean isCatalogAtStart() throws SQLException { return false; }
	/**
	 * Follows the connection's read-only flag, which DmlStatement also checks before writes.
	 */
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	/**
	 * True for any interface or class this object is an instance of.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
	public boolean locatorsUpdateCopy() throws SQLException { return false; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedHigh() throws SQLException { return false; }
	/**
	 * Nulls are reported as sorting below every value.
	 */
	public boolean nullsAreSortedLow() throws SQLException { return true; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsBatchUpdates() throws SQLException { return false; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsFullOuterJoins() throws SQLException { return false; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	public boolean supportsGroupBy() throws SQLException { return false; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
	public boolean supportsGroupByUnrelated() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	public boolean supportsLikeEscapeClause() throws SQLException { return true; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsMultipleResultSets() throws SQLException { return false; }
	public boolean supportsMultipleTransactions() throws SQLException { return false; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return true; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
	public boolean supportsOrderByUnrelated() throws SQLException { return false; }
	public boolean supportsOuterJoins() throws SQLException { return false; }
	public boolean supportsPositionedDelete() throws SQLException { return false; }
	public boolean supportsPositionedUpdate() throws SQLException { return false; }
	/**
	 * Only forward-only, read-only result sets are offered, matching the sets result builds.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
	/**
	 * Both holdabilities are accepted, with HOLD_CURSORS_OVER_COMMIT as the one reported.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
	public boolean supportsSavepoints() throws SQLException { return false; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
	public boolean supportsSelectForUpdate() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	public boolean supportsStoredProcedures() throws SQLException { return false; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
	public boolean supportsSubqueriesInExists() throws SQLException { return false; }
	public boolean supportsSubqueriesInIns() throws SQLException { return false; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	/**
	 * With no transactions, TRANSACTION_NONE is the only level.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
	public boolean supportsTransactions() throws SQLException { return false; }
	public boolean supportsUnion() throws SQLException { return false; }
	public boolean supportsUnionAll() throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
	public int getDatabaseMajorVersion() throws SQLException { return 0; }
	public int getDatabaseMinorVersion() throws SQLException { return 0; }
	public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
	public int getDriverMajorVersion() { return 0; }
	public int getDriverMinorVersion() { return 0; }
	/**
	 * Reports JDBC 4.3.
	 */
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 3; }
	/**
	 * For these limits JDBC reads 0 as no limit or not known.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }
	public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	/**
	 * SQLSTATE values are declared to follow the SQL standard.
	 */
	public int getSQLStateType() throws SQLException { return sqlStateSQL; }
	/**
	 * Delegated to CoreConnection.unwrap with this object.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return CoreConnection.unwrap(this, iface); }
}
