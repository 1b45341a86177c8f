/*
 * Inserts rows into a NetSuite table: it resolves the one matching table through
 * netsuiteadoGetTables, reads its columns, takes either the single input row or the rows of an
 * INSERTSELECT query, turns them into record XML and sends them with an add, upsert or update list
 * call, synchronously or through the Async variant. For custom record tables all rows become
 * custom record XML. For child list tables, rows naming an internalid are merged into the existing
 * records, which are sent as updates, while the other rows are sent as new records. fireItem
 * gathers every fired item into the shared results vector, which is cleared before each call.
 */
package belvomex.netsuiteadoops;

import CyleLia.DataItem;
import CyleLia.Util;
import CyleLia.ItemData;
import CyleLia.ProviderException;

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
 * Inserts records into the specified table.
 */
public class Insert extends Core implements RSBCallback,RSBOperation {
  /**
   * Stored by exec so pushItems can set outputs and push rows.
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
    
    commonSetup(context);
    
    RSBLanguageService ls = ((RSBLanguageService)context.getService("language.service"));
    RSBItem queryItem = ls.getItem("_query");
    
    String operation = "netsuiteAddList";
    // Upserts replace adds only when useupserts parses as true; an absent value keeps
    // netsuiteAddList.
    if (!Util.isNullOrEmpty(config.getAttr("useupserts")) && Util.parseBoolean(config.getAttr("useupserts"), false)) {
      operation = "netsuiteUpsertList";
    }
        
    // Check the table
    String tablename = context.getInput("table");
    String listname = "";
    args.setAttr("tablename", tablename);
    args.setAttr("connectionobject", Connection.getConnectionHashcode(context));
    results.clear();
    context.call("netsuiteadoGetTables", args, this);
    // Exactly one matching table is required; results was emptied just before the lookup.
    if (results.size() == 0) {
      throw new ProviderException("Unable to find a table that matches " + context.getInput("table") + ".");
    }
    
    if (results.size() > 1) {
      throw new ProviderException("Only one table was requested yet information for multiple tables was returned when looking for " + context.getInput("table") + ".");
    }
    
    RSBItem table = (RSBItem)results.elementAt(0);
    
    // From here on tablename is the resolved table name, not the raw input.
    tablename = table.getAttr("tablename");
    
    // A non-empty listname marks a child list table whose rows are merged into their parent
    // records below.
    if (!Util.isNullOrEmpty(table.getAttr("listname"))) {
      listname = table.getAttr("listname");
    }
    
    boolean isCustomRecord = Util.parseBoolean(table.getAttr("iscustomtable"), false);
    
    String customTypeId = "";
    
    if (isCustomRecord) {
      customTypeId = ((RSBItem)results.elementAt(0)).getAttr("internalid");
    }

    // The query's limit travels to the later calls through args.
    args.setAttr("limit", queryItem.getAttr("limit"));
    
    String namespaceUri = table.getAttr("namespaceuri");
    
    Vector xmlRecords = new Vector();
    Vector customXMLRecords = new Vector();
    
    Vector columns = new Vector();
    Vector columnheaders = new Vector();
    Hashtable listmanualcolumns = new Hashtable();
    
    // Grab the column information for the base table.
    getColumnInformation(columns, columnheaders, listmanualcolumns, this, tablename);    
    Vector insertItems = new Vector();
    
    RSBItem inp = opContext.createItem();
    Util.copyAttrs(opContext.getInputItem(), inp, false);
    
    // Without INSERTSELECT the only row is an item made from the operation's input; otherwise
    // getInputItems supplies every selected row.
    if (Util.isNullOrEmpty(queryItem.getAttr("INSERTSELECT"))) {
      insertItems.add(inp);
    }
    else {
      insertItems = getInputItems(this, queryItem.getAttr("INSERTSELECT"));
    }

    if (isCustomRecord) {
      // Custom records need the record type's internalid read above.
      customXMLRecords = getCustomRecordsXML(columns, "CustomRecord", namespaceUri, table.getAttr("tablename"), customTypeId, insertItems);
    }
    else {
      String realTablename = tablename;
      if (!Util.isNullOrEmpty(table.getAttr("listname"))) {
        listname = table.getAttr("listname");
        
        args.setAttr("listnames", listname);
        // A child list table's parent type is the name before the first underscore, e.g.
        // "SalesOrder_itemList" gives "SalesOrder", and that parent type drives getTableModel and
        // the XML.
        realTablename = tablename.substring(0, tablename.indexOf("_"));
      }
      
      DefinedType type = getTableModel(realTablename);
      
      Vector expandedItems = new Vector();
      Vector expandedCustomItems = new Vector();
      Hashtable masterList = new Hashtable();
      
      // The merging below pairs expandedItems and insertItems by index.
      expandedItems = flattenAggregateInputs(listmanualcolumns, insertItems, type, listname);
      
      if (Util.isNullOrEmpty(listname)) {
        // For a plain table every flattened row is a new record and masterList stays empty, so no
        // existing records feed the update XML.
        expandedCustomItems = expandedItems;
      }
      else {
        // Get the unique internalids
        Vector searchValues = new Vector();
  
        for (int i = 0; i < insertItems.size(); i++) {
          RSBItem item = (RSBItem)insertItems.elementAt(i);
          // Rows with an internalid name existing parent records and are collected once each; rows
          // without one are new records.
          if (!Util.isNullOrEmpty(item.getAttr("internalid"))) {
            if (!searchValues.contains(item.getAttr("internalid"))) {
              searchValues.add(item.getAttr("internalid"));
            }
          }
          else {
            expandedCustomItems.add(item);
            
            // A new row takes every value of the flattened row at its position among the new rows,
            // if that many flattened rows exist; each value keeps its index, so multi-valued
            // attributes survive.
            if (expandedItems.size() >= expandedCustomItems.size()) {
              RSBItem customItem = (RSBItem)expandedCustomItems.lastElement();
              RSBItem master = (RSBItem)expandedItems.elementAt(expandedCustomItems.size() - 1);
              
              String[] keys = master.listAttrs();
              
              for (int j = 0; j < keys.length; j++) {
                for (int k = 0; k < master.getAttrCount(keys[j]); k++) {
                  customItem.setAttr(keys[j], master.getAttr(keys[j], k), k);
                }
              }
            }
          }
        }
        
        if (searchValues.size() > 0) {
          Vector listmanual = new Vector();
          // listmanual starts empty and is handed to populateExistingItems and then to
          // appendListRows, which treats it as the lowercase names of the list columns; masterList
          // holds the existing records keyed by internalid.
          masterList = populateExistingItems(columns, type, table.getAttr("tablename"), searchValues, listmanual, this);
  
          // Update the insert items based on the master items.
          Hashtable additional = new Hashtable();
          
          // Rows for the same internalid are grouped in additional, in input order, after taking
          // their own flattened values.
          for (int i = 0; i < insertItems.size(); i++) {
            RSBItem item = (RSBItem)insertItems.elementAt(i);
            
            // Combine values
            if (searchValues.contains(item.getAttr("internalid"))) {
              Vector updatedList = new Vector();
              if (additional.containsKey(item.getAttr("internalid"))) {
                updatedList = (Vector)additional.get(item.getAttr("internalid"));
              }
              
              // Get the object
              for (int j = 0; j < expandedItems.size(); j++) {
                RSBItem master = (RSBItem)expandedItems.elementAt(j);
                
                // Only the flattened row at the same index supplies values, and only when its
                // first internalid equals this row's, so the index pairing with
                // flattenAggregateInputs must hold.
                if (j == i && master.getAttr("internalid", 0).equals(item.getAttr("internalid"))) {
                  String[] keys = master.listAttrs();
                  
                  for (int k = 0; k < keys.length; k++) {
                    for (int l = 0; l < master.getAttrCount(keys[k]); l++) {
                      item.setAttr(keys[k], master.getAttr(keys[k], l), l);
                    }
                  }
                }
              }
              
              updatedList.add(item);
              additional.put(item.getAttr("internalid"), updatedList);
            }
          }
          
          // The grouped rows are appended into their existing records before any XML is generated.
          appendListRows(masterList, additional, listmanual);
        }
      }
      
      // Generate the XML
      Enumeration enumer = masterList.keys();
      Vector inputItems = new Vector();

      while (enumer.hasMoreElements()) {
        String id = (String)enumer.nextElement();
        inputItems.add(masterList.get(id));
      }
      
      // Child columns are added only for plain tables; list tables keep the columns read earlier.
      if (listname.equals("")) {
        addChildColumns(listmanualcolumns, tablename, this, columnheaders, columns);
      }
      
      // Existing records go into xmlRecords for updating; new rows go into customXMLRecords for
      // the add or upsert operation.
      xmlRecords = getRecordsXML(columns, type, inputItems, realTablename, namespaceUri, "", "");
      customXMLRecords = getRecordsXML(columns, type, expandedCustomItems, realTablename, namespaceUri, "", "");
    }
    
    // Async is used only when useasyncservices parses as true.
    boolean useAsync = false;
    if (!Util.isNullOrEmpty(config.getAttr("useasyncservices"))) {
      useAsync = Util.parseBoolean(config.getAttr("useasyncservices"), false);
    }
    
    if (Util.isNullOrEmpty(queryItem.getAttr("INSERTSELECT"))) {
      // With a single row, a new record is sent with the add or upsert operation; failing that,
      // the row merged into an existing record is sent with netsuiteUpdateList.
      if (customXMLRecords.size() > 0) {
        args.setAttr("record#", (String)customXMLRecords.elementAt(0));
      }
      else {
        args.setAttr("record#", (String)xmlRecords.elementAt(0));
        operation = "netsuiteUpdateList";
      }
      
      if (useAsync) {
        // The Async suffix picks the asynchronous variant, e.g. netsuiteAddListAsync; its results
        // go to pushAsyncResults instead of pushItems.
        operation = operation + "Async";
      }
  
      results.clear();
      context.call(operation, args, this);
  
      if (!useAsync) {    
        pushItems();
      }
      else {
        pushAsyncResults(tablename, true);
      }
    }
    else {
      // The last executeBatch argument is true for whichever batch runs first: the new-record
      // batch when there is one, otherwise the update batch.
      boolean nonProcessed = true;
      
      if (customXMLRecords.size() > 0) {
        executeBatch(tablename, operation, customXMLRecords, this, queryItem.getAttr("INSERTSELECT"), true);
        nonProcessed = false;
      }
      
      if (xmlRecords.size() > 0) {
        executeBatch(tablename, "netsuiteUpdateList", xmlRecords, this, queryItem.getAttr("INSERTSELECT"), nonProcessed);
      }
    }
  }
  
  /**
   * For each internalid in customobjects, appends that group's rows to the existing record from
   * objects. List-column values go after the record's current entries, at index maxCount + i for
   * the i-th row, and any other attribute that differs is overwritten with a single value. E.g. a
   * record with 3 list lines that gets two new rows receives them at indexes 3 and 4.
   */
  private void appendListRows(Hashtable objects, Hashtable customobjects, Vector listmanualcols) throws RSBException {
    Enumeration enumer = customobjects.keys();
    
    while (enumer.hasMoreElements()) {
      String key = (String)enumer.nextElement();
      Vector customItems = (Vector)customobjects.get(key);
      
      RSBItem item = (RSBItem)objects.get(key);
      
      // Get the maximum listmanual count
      int maxCount = 0;
       
      for (int i = 0; i < listmanualcols.size(); i++) {
        if (item.getAttrCount((String)listmanualcols.elementAt(i)) > maxCount) {
          maxCount = item.getAttrCount((String)listmanualcols.elementAt(i));
        }
      }

      // Set the values for each of the items.
      for (int i = 0; i < customItems.size(); i++) {
        RSBItem customItem = (RSBItem)customItems.elementAt(i);
        String[] keys = customItem.listAttrs();
        
        for (int j = 0; j < keys.length; j++) {
          // Attribute names are lowercased before the check, so listmanualcols must hold lowercase
          // names.
          if (listmanualcols.contains(keys[j].toLowerCase())) {
            item.setAttr(keys[j], customItem.getAttr(keys[j]), maxCount + i);
          }
          else if (!customItem.getAttr(keys[j]).equals(item.getAttr(keys[j]))) {
            item.setAttr(keys[j], customItem.getAttr(keys[j]));
          }
        }
      }
    }
  }
  
  /**
   * The results here are whole items, read as DataItem for the values and as RSBItem for
   * baseref_internalid, which becomes netsuite:internalid when present.
   */
  private void pushItems() throws RSBException {
    for (int i = 0; i < results.size(); i++) {
      RSBItem item = (RSBItem)results.elementAt(i);
      ItemData element = ((DataItem)item).getData();
      ((DataItem)opContext.getOutputItem()).getData().setValues(element.getValues());
      
      if (!Util.isNullOrEmpty(item.getAttr("baseref_internalid"))) {
        context.setOutput("netsuite:internalid", item.getAttr("baseref_internalid"));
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
    // Keeps the item itself rather than only its data, so pushItems and the table lookup read
    // attributes straight from it.
    results.add(item);
  }
}
