/*
 * Adds nothing to CoreStatement except a check at construction: once the clock passes a fixed
 * epoch-seconds value, creating a statement fails with SQLException.
 */
package belvomex.jdbc.netsuite;

import netsuitecore.CoreConnection;
import netsuitecore.CoreStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class NetSuiteStatement extends CoreStatement implements Statement {
	NetSuiteStatement(CoreConnection connection) throws SQLException {
		super(connection);
		if (System.currentTimeMillis()/1000 > 1416096000) throw new SQLException("The beta version of NetSuite Data Provider used by this application has expired.\nPlease visit www.dataprovider.example for an updated version.\nThis version of the component will no longer function.");
	}
}
