package CyleLia;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;

/**
 * Gets the columns of one table: the sys_tablecolumns listing (op netsuiteadoListColumns) of the
 * table named by query:table, else by tablename, pushed row by row as that listing gives them.
 */
public class GetTableColumnsOperation implements RSBOperation {

	public String info() {
		return "<rsb:info desc='Gets the column descriptors of a table.'>"
				+ "<input name='" + MetadataProvider.CONNECTION_STRING_INPUT + "' desc='The connection of the table.'/>"
				+ "<input name='query:table' desc='The table to describe.'/>"
				+ "<input name='tablename' desc='The table to describe when query:table is not given.'/>"
				+ "<output name='*' desc='The column descriptors.'/>"
				+ "</rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException {
		String table = context.getInput("query:table");
		RSBItem input = context.createItem();
		input.setAttr("tablename", Util.isEmpty(table) ? context.getInput("tablename") : table);
		context.call("netsuiteadoListColumns", input, item -> {
			context.getOutputItem().copyFrom(item);
			context.pushItem();
		});
	}
}
