package belvomex.netsuiteadoops;

import CyleLia.AttrTable;
import CyleLia.CoreItem;

import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;

/**
 * BelvoMex Object for the execute operation operation of the NetSuite-ADO service.
 */
public class ExecuteOperation extends Core implements RSBCallback, RSBOperation {
	
  private String operationName = "";
  
  public ExecuteOperation() {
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
    
    // Get the input parameters to the operation.
    operationName = context.getInput("operationname");
    
    // Execute the webservices method for the specified operation.
    results.clear();
    // The operationname input is used directly as the method name.
    context.call(operationName, callItem, this);
    
    pushStoredProc();
  }
  
  public void pushStoredProc() throws RSBException {
    for (int i = 0; i < results.size(); i++) {
      // fireItem stores AttrTables, not items, so this cast matches.
      AttrTable htbl = (AttrTable)results.get(i);
      
      Vector keys = htbl.findKeys("netsuite:*");
      for (int x = 0; x < keys.size(); x++) {
        // 9 is the length of "netsuite:", which is stripped from the output name.
        String field = ((String)keys.elementAt(x)).substring(9);
        
        String key = (String)keys.elementAt(x);
        for (int y = 0; y < htbl.count(key); y++) {
          // Each value is output with a 1-based suffix, e.g. two values of netsuite:email give
          // email#1 and email#2.
          opContext.setOutput(field + "#" + (y + 1), htbl.getValueAt(key, (y + 1)));
        }
      }
      
      // One item per result, even when it has no netsuite: fields.
      opContext.pushItem();
    }
  }
  
  /**
   * Metadata discovery.
   */
  public String info() {
    StringBuffer b = new StringBuffer();
    b.append("<rsb:info                     desc='Executes a stored procedure.'>");
    b.append("<input name='operationname'   desc='The name of the operation being executed.' required='true' />");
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
    // Stores the attribute table so pushStoredProc can look up multi-valued keys.
    AttrTable htbl = ((CoreItem)item).getTable();
    results.add(htbl);  
  }
}
