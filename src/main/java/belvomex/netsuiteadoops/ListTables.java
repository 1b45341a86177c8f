/*
 * Builds the list of NetSuite tables and pushes one output row for each table whose name matches
 * the tablename input, ignoring case, or for every table when the input is empty. exec strips
 * trailing blanks from the input, describes the native lists, loads the GetAllRecordType values
 * into nativeTypeNames, turns the descriptions into TableDescriptor entries and, when needed, adds
 * custom record types before output. fireItem feeds the shared results vector, which each call
 * clears, so data needed past the next call is copied out first. insertTable keeps tables sorted
 * by name and makes duplicate names unique.
 */
package belvomex.netsuiteadoops;

import CyleLia.Util;
import CyleLia.TableDescriptor;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;

/**
 * Lists the available tables in NetSuite
 */
public class ListTables extends Core implements RSBCallback,RSBOperation {
  private RSBContext context;
  /**
   * Holds the raw input at first and the blank-stripped term once output starts.
   */
  private String tableName = "";
  private Vector tables = new Vector();
  /**
   * Maps each lowercased GetAllRecordType value to the value as returned, for case-insensitive
   * lookups.
   */
  private Hashtable nativeTypeNames = new Hashtable();
  
  public String info() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<rsb:info                     desc='Lists the available tables in NetSuite.'>");
    buffer.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    buffer.append("<output name='*'              desc='Entities may be returned with many values.' />");
    buffer.append("</rsb:info>");
    return buffer.toString();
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
    
    tableName = context.getInput("tablename");
  
    // Strip trailing blank characters from the search term
    String searchterm = tableName;
    // The isBlank guard on the whole term keeps the loop from stripping it to nothing; e.g.
    // "Customer  " becomes "Customer".
    if (!Util.isNullOrEmpty(searchterm) && !Util.isBlank(searchterm)) {
      while (Util.isBlank(searchterm.substring(searchterm.length() - 1, searchterm.length()))) {
        searchterm = searchterm.substring(0, searchterm.length() - 1);
      }
    }

    // Describe the native tables
    args.setAttr("pushtableonly", "true");
    args.setAttr("tablename", searchterm);
    
    String operation = "netsuiteDescribeNativeLists";
    
    results.clear();
    context.call(operation, args, this);
    
    // Copied out because the next call clears results.
    RSBItem[] tabledescs = new RSBItem[results.size()];
    results.copyInto(tabledescs);    
        
    // Populate the request type names
    args.setAttr("type", "GetAllRecordType");
    results.clear();
    context.call("netsuiteListSimpleTypeValues", args, this);
    
    // Cleared so the custom table call below does not send the GetAllRecordType type.
    args.setAttr("type", "");
    for (int i = 0; i < results.size(); i++) {
      RSBItem recordType = (RSBItem)results.elementAt(i);
      nativeTypeNames.put(recordType.getAttr("value").toLowerCase(), recordType.getAttr("value"));
    }    
    
    addNativeTables(tabledescs);
    
    // If necessary, retrieve the custom tables.
    if (((Util.isNullOrEmpty(searchterm) || 
         tables.size() == 0) || 
         !searchterm.equals(tableName)) &&
         Util.parseBoolean(config.getAttr("usecustomtables"), true)) {
      // Custom record types are fetched unless usecustomtables parses as false (unset counts as
      // true), and only when the term is empty, no native table was added, or the term lost
      // trailing blanks; e.g. "Customer" that matched natively skips this step, while "Customer "
      // runs it.
      operation = "netsuiteGetCustomizationBasicInformation";

      // Custom records
      args.setAttr("customizationtype", "customRecordType");
      args.setAttr("includeinactives", "false");
      results.clear();
      context.call(operation, args, this);
      // addCustomTables reads the customization results still held in results.
      addCustomTables();
    }     

    // The output is filtered by the stripped name, as the lookups are.
    tableName = searchterm;
    outputTables();
  }

  /**
   * Fires the given item.
   * @param item The fired item.
   * @throws RSBException
   */  
  public void fireItem(RSBItem item) throws RSBException {
    results.add(item);
  }

  private void addNativeTables(RSBItem[] tabledescs) throws RSBException {
    for (int i = 0 ; i < tabledescs.length; i++) {
      RSBItem desc = tabledescs[i];
      
      TableDescriptor table = new TableDescriptor();
      table.name = desc.getAttr("tablename");
      
      // Custom field list tables are never listed.
      if (table.name.endsWith("_customFieldList")) {
        continue;
      }
       
      table.schemaFile = desc.getAttr("schemafile");
      table.namespaceUri = desc.getAttr("namespaceuri");
      
      if (!Util.isNullOrEmpty(desc.getAttr("listname"))) {
        table.listName = desc.getAttr("listname");
        
        // Child list tables are hidden unless displaychildtables parses as true; without that
        // setting isHidden keeps TableDescriptor's default.
        if (!Util.isNullOrEmpty(config.getAttr("displaychildtables"))) {
          table.isHidden = !Util.parseBoolean(config.getAttr("displaychildtables"), false);
        }
      }
      
      table.isCustom = false;
      table.canAdvancedSearch  = Util.parseBoolean(desc.getAttr("canadvancedsearch"), false);
      table.canBasicSearch = Util.parseBoolean(desc.getAttr("canbasicsearch"), false);
      
      // Tables without search support are matched against the transaction
      // and item tables, or else against the "GetAll" request types.
      if (!table.canAdvancedSearch && !table.canBasicSearch) {
        // First, check transactions
        for (int j = 0; j < transactionTypes.length; j++) {
          // Child tables match by the part before the first underscore; a name with no underscore,
          // or one that starts with it, is compared whole.
          String tablename = desc.getAttr("tablename");
          if (tablename.indexOf("_") > 0) {
            tablename = tablename.substring(0, tablename.indexOf("_"));
          }
          
          if (transactionTypes[j].equals(tablename)) {
            // transactionTypes and transactionSearchTypes are read in parallel by index.
            table.searchType = transactionSearchTypes[j];
            table.searchName = "Transaction";
            break;
          }
        }
        
        // Next, check items
        if (table.searchName.equals("")) {
          // Items are checked only when no transaction matched, and they take the search type,
          // subtype and costing method from the same index.
          for (int j = 0; j < itemTypes.length; j++) {
            String tablename = desc.getAttr("tablename");
            if (tablename.indexOf("_") > 0) {
              tablename = tablename.substring(0, tablename.indexOf("_"));
            }
            
            if (itemTypes[j].equals(tablename)) {
              table.searchType = itemSearchTypes[j];
              table.subType = itemSubtypes[j];
              table.costingMethod = itemCostingMethods[j];
              table.searchName = "Item";
              break;
            }
          }          
        }
        
        if (table.searchType.equals("")) {
          // A table with no search support and no GetAll request type is skipped and never
          // inserted.
          if (Util.isNullOrEmpty(getAllRequestType(table.name))) {
            continue;
          }
          
          table.searchType = getAllRequestType(table.name);
          table.searchName = "GetAll";
        }
      }
      
      insertTable(table);
    }
  }
  
  /**
   * Uses the part after the first underscore, e.g. "Customer_addressbookList" gives
   * "addressbookList", and returns the request type in its stored case, or an empty string when
   * none matches.
   */
  private String getAllRequestType(String tablename) {
    if (tablename.indexOf("_") > 0) {
      tablename = tablename.substring(tablename.indexOf("_") + 1);
    }
    
    String requestname = "";
    if (nativeTypeNames.containsKey(tablename.toLowerCase())) {
      requestname = (String)nativeTypeNames.get(tablename.toLowerCase());
    }
    
    return requestname;
  }
  
  /**
   * Each customization result becomes a custom table that allows both kinds of search, with its
   * internal and script ids and a namespace built from the configured version.
   */
  private void addCustomTables() throws RSBException {
    for (int i = 0; i < results.size(); i++) {
      RSBItem item = (RSBItem)results.elementAt(i);
      
      TableDescriptor table = new TableDescriptor();
      table.name = item.getAttr("name");
      table.internalId = item.getAttr("customizationref_internalid");
      table.scriptId = item.getAttr("customizationref_scriptid");
      table.isCustom = true;
      table.canAdvancedSearch = true;
      table.canBasicSearch = true;
      table.namespaceUri = String.format("urn:customization_%1$s.setup.webservices.netsuite.com", config.getAttr("version"));
      
      insertTable(table);
    }
  }
  
  /**
   * Inserts before the first greater name, so tables stays sorted by case-sensitive compareTo. An
   * equal name is renamed with a counter starting at 2, and i-- compares the new name at the same
   * position again: with "Foo" and "Foo2" present, a new "Foo" becomes "Foo2", then "Foo3", and is
   * appended after them.
   */
  private void insertTable(TableDescriptor table) {
    boolean inserted = false;
    String origname = table.name;
    int idx = 2;
    
    // Keep the tables sorted by name and number duplicate names
    for (int i = 0; i < tables.size(); i++) {
      int cmp = ((TableDescriptor)tables.elementAt(i)).name.compareTo(table.name);
      
      if (cmp > 0) {
        tables.insertElementAt(table, i);
        inserted = true;
        break;
      }
      
      if (cmp == 0) {
        table.name = origname + idx++;
        i--;
      }
    }
      
    if (!inserted) {
      tables.add(table);
    }
  }
  
  private void outputTables() throws RSBException {
    for (int i = 0; i < tables.size(); i++) {
      TableDescriptor table = (TableDescriptor)tables.elementAt(i);
      
      // Matching ignores case, so "customer" outputs "Customer"; booleans are output as "true" or
      // "false".
      if ((Util.isNullOrEmpty(tableName) || tableName.toLowerCase().equals(table.name.toLowerCase()))) {
        opContext.setOutput("tablename", table.name);
        opContext.setOutput("canadvancedsearch", "" + table.canAdvancedSearch);
        opContext.setOutput("canbasicsearch", "" + table.canBasicSearch);
        opContext.setOutput("internalid", table.internalId);
        opContext.setOutput("scriptid", table.scriptId);
        opContext.setOutput("iscustomtable", "" + table.isCustom);
        opContext.setOutput("schemafile", table.schemaFile);
        opContext.setOutput("namespaceuri", table.namespaceUri);
        opContext.setOutput("searchtype", table.searchType);
        opContext.setOutput("searchname", table.searchName);
        opContext.setOutput("listname", table.listName);
        opContext.setOutput("subtype", table.subType);
        opContext.setOutput("costingmethod", table.costingMethod);
        opContext.setOutput("ishidden", "" + table.isHidden);
        opContext.pushItem();
      }
    }
  }
}
