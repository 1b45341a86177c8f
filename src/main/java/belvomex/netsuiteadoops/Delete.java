package belvomex.netsuiteadoops;

import CyleLia.AttrTable;
import CyleLia.CoreItem;
import CyleLia.OperationException;
import CyleLia.Util;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;
import belvomex.netsuite.RSBOperation;
import belvomex.netsuiteops.DefinedType;

/**
 * BelvoMex Object for the delete operation of the NetSuite-ADO service.
 */
public class Delete extends Core implements RSBCallback, RSBOperation {
  
  /**
   * Kept so pushItems can set outputs and push items after exec has handed control to the
   * callbacks.
   */
  private RSBContext context;
  
  /**
   * Default constructor.
   */
  public Delete() {
    super();
  }
  
  /**
   * Get information about this BelvoMex operation.
   * @return XML information.
   */
  @Override
  public String info() {
    return "";
	}

	/**
   * Execute the BelvoMex operation.
   * @param context The BelvoMex context.
   * @throws RSBException 
   */
  @Override
  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    // Setup common configuration attributes.
    this.commonSetup(context);
    
    // Default call; switched to netsuiteUpdateList below when the table has a listname.
    String methodName = "netsuiteDeleteList";
    
    RSBItem query = ((RSBLanguageService)context.getService("language.service")).getItem("_query");
    
    String a_table = context.getInput("table");
    
    // Validate the table
    callItem.setAttr("tablename", a_table);
    callItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
    // results is filled by fireItem during each context.call, so it is cleared first to count only
    // this lookup's tables.
    results.clear();
    context.call("netsuiteadoGetTables", callItem, this);
    // Exactly one table must match; zero or several abort before any record XML is built.
    if (results.size() == 0) throw new OperationException("Unable to find a table that matches " + a_table + ".");
    else if (results.size() > 1) throw new OperationException("Only one table was requested yet information for multiple tables was returned when looking for " + a_table + ".");
    
    // Get the table info
    RSBItem table = (RSBItem)results.elementAt(0);
    boolean isCustomTable = Util.toBoolean(table.getAttr("iscustomtable"), false);
    String a_customType = "";
    if (isCustomTable) {
      // Custom records are referenced by the table's own internalid as typeId, not by a type name.
      a_customType = ((RSBItem)results.elementAt(0)).getAttr("internalid");
    }
    
    // Set the table for the following calls.
    callItem.setAttr("query:table", a_table);
    results.clear();
    
    // The record XML passed to the list method.
    Vector records = new Vector();
    // Create the items that are queued through the input stream
    Vector itemvector = new Vector();
    // Create a new item to hold a copy of the input item.
    RSBItem inputitem = this.opContext.createItem();
    // Copy the input stream item once
    Util.copyAttrs(this.opContext.getInputItem(), inputitem, false);
    // Without DELETESELECT only the single input item is deleted; with it, every item the query
    // selects is.
    if (Util.isNullOrEmpty(query.getAttr("DELETESELECT"))) {
      itemvector.add(inputitem);
    } else {
      // If using a BATCH query add all attributes from the input stream.
      itemvector = this.getInputItems(this, query.getAttr("DELETESELECT"));
    }
    
    callItem.setAttr("limit", query.getAttr("limit"));
    
    String a_namespaceuri = table.getAttr("namespaceuri");
    
    // If table has 'listname' attribute then doing UpdateList instead
    if (!Util.isNullOrEmpty(table.getAttr("listname"))) {
      // Tables with a listname are sublists, so their rows are removed by updating the parent
      // record rather than deleting it.
      methodName = "netsuiteUpdateList";
    }
    
    if (methodName.equals("netsuiteDeleteList")) {
      if (isCustomTable) {
        for (int i = 0; i < itemvector.size(); i++) {
          String a_internalId = ((RSBItem)itemvector.elementAt(i)).getAttr("internalid");
          // Both values are XML-escaped because they go inside attribute quotes.
          records.add(String.format("    <platformMsgs:baseRef internalId=\"%1$s\" typeId=\"%2$s\" xsi:type=\"platformCore:CustomRecordRef\"/>", Util.escapeXml(a_internalId), Util.escapeXml(a_customType)));
        }
      } else {
        String origTable = table.getAttr("tablename");
        // RecordRef type takes the table name with its first letter lower-cased, e.g. "Customer"
        // gives "customer".
        a_table = origTable.substring(0, 1).toLowerCase() + origTable.substring(1);
        for (int i = 0; i < itemvector.size(); i++) {
          String a_internalId = ((RSBItem)itemvector.elementAt(i)).getAttr("internalid");
          records.add(String.format("    <platformMsgs:baseRef internalId=\"%1$s\" type=\"%2$s\" xsi:type=\"platformCore:RecordRef\"/>", Util.escapeXml(a_internalId), Util.escapeXml(a_table)));
        }
      }
    } else if (methodName.equals("netsuiteUpdateList")) {
      
      callItem.setAttr("query:table", a_table);
      results.clear();
      context.call("netsuiteadoGetTableColumns", callItem, this);
      Vector columns = new Vector();
      for (int i = 0; i < results.size(); i++) {
        columns.add(results.elementAt(i));
      }
      
      // If the table has a 'listname' attribute, use the table name before the '_' to get the table model.
      String baseName = a_table;
      if (!Util.isNullOrEmpty(table.getAttr("listname"))) {
        String listname = table.getAttr("listname");
        callItem.setAttr("listnames", listname);
        // The parent table is the part before the first "_"; e.g. "SalesOrder_ItemList" gives
        // "SalesOrder". A name without "_" makes substring throw.
        baseName = a_table.substring(0, a_table.indexOf("_"));
      }
      
      // Get the table model for the NetSuite resource.
      DefinedType ttype = this.getTableModel(baseName);
      
      Vector resources = new Vector();
      // Prepare a hash table for each entity with the input values.
      Hashtable entities = new Hashtable();        
      // Attribute names whose list rows are cleared.
      Vector ignoreids = new Vector();

      // Get all the internalids and organize them by id.
      Vector internalids = new Vector();
      // Groups list row ids by parent internalid so each parent is fetched once, e.g. (5,1),
      // (5,3), (7,2) gives {5: [1, 3], 7: [2]} and internalids [5, 7].
      Hashtable internalidMap = new Hashtable();
      for (int i = 0; i < itemvector.size(); i++) {
        if (!internalidMap.containsKey(((RSBItem)itemvector.elementAt(i)).getAttr("internalid"))) {
          internalids.add(((RSBItem)itemvector.elementAt(i)).getAttr("internalid"));
          Vector listids = new Vector();
          listids.add(((RSBItem)itemvector.elementAt(i)).getAttr("listid"));
          internalidMap.put(internalids.elementAt(internalids.size() - 1), listids);
        } else {
          ((Vector)internalidMap.get(((RSBItem)itemvector.elementAt(i)).getAttr("internalid"))).add(((RSBItem)itemvector.elementAt(i)).getAttr("listid"));
        }
      }
     
      // Search all the records using the internalids.
      entities = this.populateExistingItems(columns, ttype, table.getAttr("tablename"), internalids, ignoreids, this);
      
      // Needs entities and ignoreids as filled by populateExistingItems just above.
      this.deleteListRows(entities, internalidMap, ignoreids);
      
      Enumeration e = entities.keys();
      while (e.hasMoreElements()) {
        resources.add(entities.get(e.nextElement()));
      }
      records = this.getRecordsXML(columns, ttype, resources, baseName, a_namespaceuri, "", "");
    }

    // Use the Async variant of the method if UseAsyncServices is true.
    boolean useAsyncServices = false;
    // Async is used only when the setting is present and true.
    if (!Util.isNullOrEmpty(settings.getAttr("useasyncservices"))) {
      useAsyncServices = Util.toBoolean(settings.getAttr("useasyncservices"), false);
    }
    
    if (Util.isNullOrEmpty(query.getAttr("DELETESELECT"))) {
      if (useAsyncServices) {
        methodName += "Async";  
      }
      // Call the method with the single record.
      callItem.setAttr("record#", (String)records.elementAt(0));
      results.clear();
      context.call(methodName, callItem, this);
      if (useAsyncServices) {
        this.pushAsyncResults(table.getAttr("tablename"), true);
      } else {
        this.pushItems();
      }
    } else {
      // Send the records in batches.
      this.executeBatch(table.getAttr("tablename"), methodName, records, this, query.getAttr("DELETESELECT"), true);
    }
  }
  
  /**
   * For each parent record, clears the listed rows in every list attribute named in ignoreids.
   */
  @SuppressWarnings("rawtypes")
  private void deleteListRows(Hashtable entities, Hashtable internalidMap, Vector ignoreids) throws RSBException {
    Enumeration e = internalidMap.keys();
    while (e.hasMoreElements()) {
      String internalid = (String)e.nextElement();
      Vector listids = (Vector)internalidMap.get(internalid);
      // In ascending order, so the rows cleared before a row all lay above it.
      listids.sort(Comparator.comparingInt(id -> Util.toInt((String)id)));
      RSBItem values = (RSBItem)entities.get(internalid);
      for (int i = 0; i < listids.size(); i++) {
        String listid = (String)listids.elementAt(i);
        // Re-read on every row because the previous setAttr may have changed the attribute list.
        String[] list = values.listAttrs();
        int index = Util.toInt(listid);
        for (int j = 0; j < list.length; j++) {
          // ignoreids holds lower-case names, so the attribute name is lower-cased before the
          // lookup.
          if (ignoreids.contains(list[j].toLowerCase())) {
            // Index is listid minus one minus the rows already cleared for this record; listids 2
            // and 4 give 1 and 2.
            int newIndex = index - i - 1;
            values.setAttr(list[j], null, newIndex);
          }
        }
      }
    }
  }
  
  private void pushItems() throws RSBException {
    for (int i = 0; i < results.size(); i++) {
      CoreItem record = (CoreItem)results.elementAt(i);
      AttrTable recordTable = record.getTable();
      AttrTable table = ((CoreItem)opContext.getOutputItem()).getTable();
      table.putAll(recordTable.getEntries());
      // The returned id is output only when the response carries one.
      if (!Util.isNullOrEmpty(record.getAttr("baseref_internalid"))) context.setOutput("netsuite:internalid", record.getAttr("baseref_internalid"));
      context.pushItem();
    }
  }

  /**
   * Create an RSBObject for each message that NetSuite returns.
   * @param item The BelvoMex item created by the callback.
   */
  @Override
  public void fireItem(RSBItem item) throws RSBException {
    results.add(item);
  }
}
