/*
 * A JDBC Connection that hands out CoreStatement objects and metadata, and lazily builds one
 * LanguageService over its settings. When that service is built, it registers the connection in a
 * static weak map under the service's connectionobject attribute, so static code can find the
 * connection again by that key. Auto-commit is fixed on and only TRANSACTION_NONE is accepted.
 * Read-only state lives in the Readonly setting. Prepared or callable statements, savepoints, LOBs
 * and similar features throw SQLFeatureNotSupportedException.
 */
package netsuitecore;

import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import belvomex.netsuite.LanguageService;

/**
 * The java.sql.Connection of the driver. Every statement runs at once (auto-commit, no
 * transactions); result sets are forward-only and read-only.
 */
public class CoreConnection implements Connection {
	/**
	 * The same settings object is read by isReadOnly and written by setReadOnly, and an
	 * unmodifiable view of it goes to the language service.
	 */
	protected final ConnectionSettings settings;
	/**
	 * Set by close and abort. In this class it is read by checkResultSetOptions, isClosed and
	 * isValid, so statement creation fails after close.
	 */
	protected boolean closed;
	/**
	 * Stays null until the first getLanguageService call builds it.
	 */
	private LanguageService languageService;
	/**
	 * Shared by every connection and guarded by locking the map itself. Weak references let a
	 * connection be garbage collected while its key stays in the map.
	 */
	private static final Map<String, WeakReference<CoreConnection>> open = new HashMap<String, WeakReference<CoreConnection>>();

	public CoreConnection(ConnectionSettings settings) {
		this.settings = settings;
	}

	public ConnectionSettings getSettings() {
		return settings;
	}

	/** The connection's language service: its "_connection" item holds these settings, "_query" the current statement's query. */
	public synchronized LanguageService getLanguageService() {
		// The method is synchronized on the connection, so two threads cannot both see null here
		// and build two services.
		if (languageService == null) {
			languageService = new LanguageService(settings.getProperties(), this);
			// The key can only be read once the service exists, because it is an attribute of the
			// service's own "_connection" item. This locks the map, not the connection, because
			// find is static.
			synchronized (open) { open.put(languageService.getItem("_connection").getAttr("connectionobject"), new WeakReference<CoreConnection>(this)); }
		}
		return languageService;
	}

	/** The connection whose "_connection" item has that connectionobject (see netsuiteadoGetData), or null. */
	public static CoreConnection find(String connectionObject) {
		synchronized (open) {
			WeakReference<CoreConnection> ref = open.get(connectionObject);
			// This returns null both for an unknown key and for a connection that has already been
			// collected.
			return ref == null ? null : ref.get();
		}
	}

	/**
	 * Fails for a closed connection and for options other than a forward-only, read-only result
	 * set.
	 */
	public void checkResultSetOptions(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// The closed check runs first, so a closed connection reports that before any option
		// error.
		if (closed) throw new SQLException("The connection is closed.");
		// For example, TYPE_SCROLL_INSENSITIVE or CONCUR_UPDATABLE fails here as an unsupported
		// feature rather than a plain SQLException.
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
			throw new SQLFeatureNotSupportedException("Only forward-only, read-only result sets are supported.");
		// Only a value outside the two JDBC holdability constants fails. Both constants are
		// accepted because holdability has no effect without transactions.
		if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw new SQLException("Invalid result set holdability: " + resultSetHoldability);
	}

	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// getHoldability always returns HOLD_CURSORS_OVER_COMMIT, so the default overloads never
		// fail the holdability check.
		return createStatement(resultSetType, resultSetConcurrency, getHoldability());
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
		// The statement keeps a reference to this connection. The connection keeps no list of its
		// statements.
		return new CoreStatement(this);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new NetSuiteDatabaseMetaData(this);
	}

	/**
	 * close only sets the flag. abort ignores its executor and closes at once.
	 */
	public void close() throws SQLException { closed = true; }
	public boolean isClosed() throws SQLException { return closed; }
	public boolean isValid(int timeout) throws SQLException { return !closed; }
	public void abort(Executor executor) throws SQLException { close(); }

	public String nativeSQL(String sql) throws SQLException { return sql; }
	/**
	 * The setting is looked up without regard to case. An absent or non-"true" value reads as
	 * false.
	 */
	public boolean isReadOnly() throws SQLException { return "true".equalsIgnoreCase(settings.getProperty("Readonly")); }
	/**
	 * This stores "true" or "false", which isReadOnly reads back.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException { settings.setProperty("Readonly", String.valueOf(readOnly)); }
	public boolean getAutoCommit() throws SQLException { return true; }
	/**
	 * Asking for true is accepted silently. Only turning auto-commit off fails.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException { if (!autoCommit) throw unsupported("Transactions"); }
	/**
	 * With auto-commit always on nothing is ever pending, so commit and rollback do nothing.
	 */
	public void commit() throws SQLException { }
	public void rollback() throws SQLException { }
	public int getTransactionIsolation() throws SQLException { return TRANSACTION_NONE; }
	public void setTransactionIsolation(int level) throws SQLException { if (level != TRANSACTION_NONE) throw unsupported("Transactions"); }
	public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	/**
	 * The argument is ignored, and getHoldability keeps returning its fixed value.
	 */
	public void setHoldability(int holdability) throws SQLException { }
	public String getCatalog() throws SQLException { return null; }
	public void setCatalog(String catalog) throws SQLException { }
	public String getSchema() throws SQLException { return null; }
	public void setSchema(String schema) throws SQLException { }
	public SQLWarning getWarnings() throws SQLException { return null; }
	public void clearWarnings() throws SQLException { }
	public Map<String,Class<?>> getTypeMap() throws SQLException { return Collections.emptyMap(); }
	public void setTypeMap(Map<String,Class<?>> map) throws SQLException { throw unsupported("Type maps"); }
	public Properties getClientInfo() throws SQLException { return new Properties(); }
	public String getClientInfo(String name) throws SQLException { return null; }
	public void setClientInfo(Properties properties) throws SQLClientInfoException { }
	public void setClientInfo(String name, String value) throws SQLClientInfoException { }
	/**
	 * In JDBC, 0 means no timeout.
	 */
	public int getNetworkTimeout() throws SQLException { return 0; }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported("Network timeouts"); }

	public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported("Prepared statements"); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported("Prepared statements"); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported("Prepared statements"); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported("Prepared statements"); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported("Prepared statements"); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported("Prepared statements"); }
	public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported("Callable statements"); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported("Callable statements"); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported("Callable statements"); }
	public Savepoint setSavepoint() throws SQLException { throw unsupported("Savepoints"); }
	public Savepoint setSavepoint(String name) throws SQLException { throw unsupported("Savepoints"); }
	public void rollback(Savepoint savepoint) throws SQLException { throw unsupported("Savepoints"); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported("Savepoints"); }
	public Clob createClob() throws SQLException { throw unsupported("Clobs"); }
	public Blob createBlob() throws SQLException { throw unsupported("Blobs"); }
	public NClob createNClob() throws SQLException { throw unsupported("NClobs"); }
	public SQLXML createSQLXML() throws SQLException { throw unsupported("SQLXML values"); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported("Arrays"); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported("Structs"); }

	/**
	 * This succeeds only when the connection itself implements iface. No inner object is
	 * unwrapped.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return unwrap(this, iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

	static <T> T unwrap(Object o, Class<T> iface) throws SQLException {
		if (iface.isInstance(o)) return iface.cast(o);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	/**
	 * The message reads "<what> are not supported.", so callers pass a plural noun.
	 */
	static SQLFeatureNotSupportedException unsupported(String what) {
		return new SQLFeatureNotSupportedException(what + " are not supported.");
	}
}
