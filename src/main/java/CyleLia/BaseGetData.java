/*
 * Parses the query and chooses a path by its FROM. A plain SELECT on one table whose name counts
 * as a temp table is answered from the temp tables of the connection's language service. Any other
 * query runs through a new CoreStatement on the CoreConnection found by the service's
 * connectionobject. Both paths set one output per non-null column and push one item per row.
 */
package CyleLia;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;
import belvomex.netsuite.RSBOperation;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import netsuitecore.CoreConnection;
import netsuitecore.CoreStatement;
import netsuitecore.TempTables;

/**
 * netsuiteadoGetData: runs a SELECT on a connection and pushes one item per row, under the
 * lower-cased column names. A #TEMP table is read from the connection's temp tables, any other
 * table through the connection's own statement.
 */
public class BaseGetData implements RSBOperation {
	public String info() {
		return "<rsb:info title='GetData' desc='Runs a query on a connection and pushes its rows.'>"
				+ "<input name='query' desc='The SELECT statement.' required='true'/>"
				+ "<input name='connection' desc='The connectionobject of the connection; empty for the current one.' default=''/>"
				+ "<output name='*' desc='The columns of the row.'/>"
				+ "</rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException {
		RSBLanguageService service = BaseExecuteStatement.languageService(context);
		String query = context.getInput("query");
		try {
			Statement statement = CCJSqlParserUtil.parse(query);
			// Only a PlainSelect whose FROM item is a Table takes the temp path; subselects and
			// other statements go to the JDBC path.
			if (statement instanceof PlainSelect && ((PlainSelect)statement).getFromItem() instanceof Table
					&& TempTables.isTempTable(((Table)((PlainSelect)statement).getFromItem()).getUnquotedName())) {
				TempTables.TempTable rows = TempTables.of(service).select((PlainSelect)statement);
				for (String[] row : rows.rows) {
					for (int i = 0; i < row.length; i++) {
						// A null cell sets no output, so the pushed item lacks that attribute.
						if (row[i] != null) context.setOutput(Util.toAttrName(rows.columns.get(i)), row[i]);
					}
					context.pushItem();
				}
				return;
			}
			CoreConnection connection = CoreConnection.find(BaseExecuteStatement.connectionObject(service));
			if (connection == null) throw new AdoException("The query " + query + " needs a JDBC connection.");
			// The query runs inside the caller's statement, so the caller's _query item is kept.
			RSBItem queryItem = service.getItem("_query"), saved = context.createItem();
			Util.copyAttrs(queryItem, saved, false);
			try (CoreStatement nested = new CoreStatement(connection); ResultSet rs = nested.executeQuery(query)) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					// JDBC columns are numbered from 1; the label, which honours an alias, gives
					// the attribute name.
					for (int i = 1; i <= md.getColumnCount(); i++) {
						if (rs.getString(i) != null) context.setOutput(Util.toAttrName(md.getColumnLabel(i)), rs.getString(i));
					}
					context.pushItem();
				}
			} finally {
				// Runs even when the query fails: every current attribute is cleared, then the
				// saved ones are copied back.
				for (String name : queryItem.listAttrs()) queryItem.clearAttrs(name);
				Util.copyAttrs(saved, queryItem, false);
			}
		} catch (SQLException | JSQLParserException e) {
			throw new AdoException(Util.getMessage(e));
		}
	}
}
