/*
 * Parses the query input with JSqlParser and runs it on the temp tables of the chosen connection.
 * Parse and SQL failures are rethrown as AdoException carrying Util.getMessage of the cause.
 * BaseGetData also uses languageService and connectionObject to pick the connection.
 */
package CyleLia;

import java.sql.SQLException;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBLanguageService;
import belvomex.netsuite.RSBOperation;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import netsuitecore.TempTables;

/**
 * netsuiteadoExecuteStatement: runs a CREATE TABLE, DROP TABLE or INSERT on the #TEMP tables of a
 * connection.
 */
public class BaseExecuteStatement implements RSBOperation {
	public String info() {
		return "<rsb:info title='ExecuteStatement' desc='Runs a statement on the #TEMP tables of a connection.'>"
				+ "<input name='query' desc='The SQL statement.' required='true'/>"
				+ "<input name='connection' desc='The connectionobject of the connection; empty for the current one.' default=''/>"
				+ "</rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException {
		try {
			TempTables.of(languageService(context)).execute(CCJSqlParserUtil.parse(context.getInput("query")));
		} catch (SQLException | JSQLParserException e) {
			throw new AdoException(Util.getMessage(e));
		}
	}

	/** The language service of the connection named by the input connection ("" = the current one). */
	static RSBLanguageService languageService(RSBContext context) throws RSBException {
		RSBLanguageService current = (RSBLanguageService)context.getService("language.service");
		String connection = context.getInput("connection");
		// An empty input, or the current connection's own connectionobject, selects the current
		// service without a lookup.
		if (Util.isNullOrEmpty(connection) || connection.equals(connectionObject(current))) return current;
		RSBLanguageService service = LanguageService.find(connection);
		// A connectionobject that LanguageService.find does not resolve is an error and never
		// falls back to the current connection.
		if (service == null) throw new AdoException("No open connection has the connectionobject " + connection + ".");
		return service;
	}

	static String connectionObject(RSBLanguageService service) {
		// The identifier is read from the _connection item of the service.
		return service == null ? null : service.getItem("_connection").getAttr("connectionobject");
	}
}
