/*
 * Finds the one table matching the "table" input through netsuiteadoGetTables, builds a
 * getDeletedFilter XML fragment from the query's NetsuiteGetDeletedStart and NetsuiteGetDeletedEnd
 * values and the table's type, then calls netsuiteGetDeleted and pushes each returned deletion as
 * an output row. fireItem collects the ItemData of each fired item into the shared results vector,
 * which is cleared before each call so it holds only that call's items. For custom record tables
 * the filter can only select customRecord, so the results are narrowed afterwards to the table's
 * own internalid. exec stores the context that pushItems later uses.
 */
package belvomex.netsuiteadoops;

import CyleLia.DataItem;
import CyleLia.Util;
import CyleLia.ItemData;
import CyleLia.OperationContext;
import CyleLia.ProviderException;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;

/**
 * Retrieves records that were deleted from the specified table between the start and end date.
 */
public class GetDeleted extends Core implements RSBCallback,RSBOperation {
  /**
   * Set by exec before any call, because pushItems reads it to set outputs and push rows.
   */
  private RSBContext context;
  
  public String info() {
    return "";
  }

  /**
   * Executes the operation
   * @param context The RSBContext which holds state information about the
   *                operation call.
   * @throws RSBException
   */  
  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    
    // Must run before args, config, results and opContext are used below.
    commonSetup(context);
    
    // Check the table
    String tablename = context.getInput("table");
    args.setAttr("tablename", tablename);
    args.setAttr("connectionobject", Connection.getConnectionHashcode(context));
    
    // Emptied first so the size checks below count only the tables fired by this lookup; exactly
    // one match is required.
    results.clear();
    context.call("netsuiteadoGetTables", args, this);
    if (results.size() == 0) {
      throw new ProviderException("Unable to find a table that matches " + tablename + ".");
    }
    
    if (results.size() > 1) {
      throw new ProviderException("Only one table was requested yet information for multiple tables was returned when looking for " + tablename + ".");
    }
    
    ItemData table = (ItemData)results.elementAt(0);
    // A missing or unparseable iscustomtable value counts as a native table.
    boolean isCustomRecord = Util.parseBoolean(table.getValue("iscustomtable"), false);
    
    String customTypeId = "";
    
    if (isCustomRecord) {
      // Kept so that each deletion's record_typeid can be matched against it after the call.
      customTypeId = ((ItemData)results.elementAt(0)).getValue("internalid");
    }
    
    args.setAttr("query:table", tablename);
    results.clear();
    ItemData queryItem = ((OperationContext)context).getLanguageService().getItemData("_query");
    
    String startDate = queryItem.getValue("NetsuiteGetDeletedStart");
    String endDate = queryItem.getValue("NetsuiteGetDeletedEnd");
    
    String namespaceUri = table.getValue("namespaceuri");
    
    String filter = "";
    filter += "      <getDeletedFilter>\r\n";
    // Date clause: start only gives onOrAfter, start and end give within with the end as
    // searchValue2, end only gives onOrBefore, and neither leaves out deletedDate so only the type
    // clause filters.
    if (!Util.isNullOrEmpty(startDate)) {
      String operator = "onOrAfter";
      if (!Util.isNullOrEmpty(endDate)) {
        operator = "within";
      }
      
      // The namespace embeds the configured version, so the filter follows whatever version config
      // holds.
      filter += String.format("        <deletedDate operator=\"%1$s\" xmlns=\"urn:core_%2$s.platform.webservices.netsuite.com\">\r\n", operator, config.getAttr("version"));
      filter += String.format("          <searchValue>%1$s</searchValue>\r\n", startDate);
      if (!Util.isNullOrEmpty(endDate)) {
        filter += String.format("          <searchValue2>%1$s</searchValue2>\r\n",  endDate);
      }
      filter += "        </deletedDate>\r\n";
    }
    else if (!Util.isNullOrEmpty(endDate)) {
      filter += String.format("        <deletedDate operator=\"%1$s\" xmlns=\"urn:core_%2$s.platform.webservices.netsuite.com\">\r\n", "onOrBefore", config.getAttr("version"));
      filter += String.format("          <searchValue>%1$s</searchValue>\r\n",  endDate);
      filter += "        </deletedDate>\r\n";
    }
    
    if (isCustomRecord) {      
      filter += String.format("        <type operator=\"anyOf\" xmlns=\"urn:core_%1$s.platform.webservices.netsuite.com\">\r\n           <searchValue>customRecord</searchValue>\r\n        </type>\r\n", config.getAttr("version"));
    }
    else {
      // Compose the filter
      tablename = table.getValue("tablename");

      // The type filter uses the resolved table name with its first letter lowercased, e.g.
      // "SalesOrder" becomes "salesOrder".
      String filtername = tablename.substring(0, 1).toLowerCase();
      filtername += tablename.substring(1);
      filter += String.format("        <type operator=\"anyOf\" xmlns=\"urn:core_%1$s.platform.webservices.netsuite.com\">\r\n          <searchValue>%2$s</searchValue>\r\n        </type>\r\n", config.getAttr("version"), filtername);       
    }
    
    filter += "      </getDeletedFilter>\r\n";

    args.setAttr("filter", filter);

    results.clear();
    context.call("netsuiteGetDeleted", args, this);
    // The filter takes no custom record type, so the deletions of the other types are dropped here.
    for (int i = results.size() - 1; i >= 0 && isCustomRecord; i--) {
      // Walking backwards lets items be removed without skipping any; for native tables the loop
      // condition is false at once and nothing is removed.
      if (!customTypeId.equals(((ItemData)results.elementAt(i)).getValue("record_typeid"))) results.removeElementAt(i);
    }
    
    pushItems();
  }
  
  /**
   * Copies each collected row's values into the shared output item, adds netsuite:internalid when
   * record_internalid is present, and pushes one output row per result, in result order.
   */
  private void pushItems() throws RSBException {
    for (int i = 0; i < results.size(); i++) {
      ItemData obj = (ItemData)results.elementAt(i);
      ((DataItem)opContext.getOutputItem()).getData().setValues(obj.getValues());
      
      if (!Util.isNullOrEmpty(obj.getValue("record_internalid"))) {
        context.setOutput("netsuite:internalid", obj.getValue("record_internalid"));
      }
      
      context.pushItem();
    }
  }

  /**
   * Fires the given item.
   * @param item The fired item.
   * @throws RSBException
   */  
  public void fireItem(RSBItem item) throws RSBException {
    // Only the item's ItemData is kept, which is why exec and pushItems cast the elements of
    // results to ItemData.
    ItemData element = ((DataItem)item).getData();
    results.add(element);
  }
}
