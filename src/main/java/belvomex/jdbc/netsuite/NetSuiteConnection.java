/*
 * JDBC Connection for NetSuite that hands its settings to BaseConnection and supplies
 * NetSuite-specific statements and metadata, each built around this connection.
 */
package belvomex.jdbc.netsuite;

import netsuitecore.BaseConnection;
import netsuitecore.ConnectionSettings;
import netsuitecore.NetSuiteDatabaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class NetSuiteConnection extends BaseConnection implements Connection {
    public NetSuiteConnection(ConnectionSettings conn){
        super(conn);
    }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Runs before construction, so if the check throws, no NetSuiteStatement is created.
        checkResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
        return new NetSuiteStatement(this);
    }
    public DatabaseMetaData getMetaData() throws SQLException {
        return new NetSuiteDatabaseMetaData(this);
    }
}
