package belvomex.netsuiteadoops;

import CyleLia.OperationException;
import CyleLia.Util;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;

/**
 * BelvoMex Object for the enumeration values operation of the NetSuite-ADO service.
 */
public class EnumerationValues extends Core implements RSBCallback, RSBOperation {
	
	private String defaultTableName = "";
  
  public EnumerationValues() {
    super();
  }

  /**
   * Execute the BelvoMex operation.
   * @param context The BelvoMex context.
   * @throws RSBException 
   */
  public void exec(RSBContext context) throws RSBException {
    // Setup common configuration attributes.
    this.commonSetup(context);
    
    String tableName = context.getInput("tablename");
    
    // Validate the table
    callItem.setAttr("tablename", tableName);
    // Ties the table lookup to the current connection.
    callItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
    results.clear();
    context.call("netsuiteadoGetTables", callItem, this);
    // Exactly one table must match; zero or several abort the operation.
    if (results.size() == 0) throw new OperationException("Unable to find a table that matches " + context.getInput("tablename") + ".");
    else if (results.size() > 1) throw new OperationException("Only one table was requested yet information for multiple tables was returned when looking for " + context.getInput("tablename") + ".");
    
    // Get the table info
    RSBItem table = (RSBItem)results.elementAt(0);
    boolean isCustomTable = Util.toBoolean(table.getAttr("iscustomtable"), false);
    // Custom tables are rejected before the column lookup, since only native tables carry
    // enumeration data.
    if (isCustomTable)  throw new OperationException("Enumeration values can only be retrieved from native tables in NetSuite. Enumeration information is not available for custom tables.");
    
    // Get the columns of the table.
    callItem.setAttr("query:table", tableName);
    results.clear();
    context.call("netsuiteadoGetTableColumns", callItem, this);
    
    for (int i = 0; i < results.size(); i++) {
      RSBItem item = (RSBItem)results.elementAt(i);
      // One output item per column that has enumeration values; a table with none yields no items.
      if (!Util.isNullOrEmpty(item.getAttr("values"))) {
        opContext.setOutput("values", item.getAttr("values"));
        opContext.setOutput("tablename", table.getAttr("tablename"));
        opContext.setOutput("columnname", item.getAttr("columnname"));
        opContext.pushItem();
      }
    }
  }
  
  /**
   * Metadata discovery.
   */
  public String info() {
    StringBuffer b = new StringBuffer();
    b.append("<rsb:info                     desc='Retrieves enumeration values from a given table.'>");
    b.append("<input name='tablename'       desc='The name of the table to retrieve enumeration value information from.' required='true' />");
    b.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    b.append("<output name='*'              desc='Outputs may be returned with many values.' />");
    b.append("</rsb:info>");
    return b.toString();
  }
  
  /**
   * Create an RSBObject for each message that NetSuite returns.
   * @param item The BelvoMex item created by the callback.
   */
  public void fireItem(RSBItem item) throws RSBException {
    results.add(item);
  }
}
