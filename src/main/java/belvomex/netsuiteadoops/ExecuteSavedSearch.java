package belvomex.netsuiteadoops;

import CyleLia.AttrTable;
import CyleLia.CoreItem;
import CyleLia.OperationException;
import CyleLia.Util;

import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;
import belvomex.netsuite.RSBOperation;

/**
 * BelvoMex Object for the saved search operation of the NetSuite-ADO service.
 */
public class ExecuteSavedSearch extends Core implements RSBCallback, RSBOperation {
  
  private RSBContext context;
  
  private String searchType = "";
  
  /**
   * Used when the version setting is empty; it also decides how custom fields are identified in
   * setOutputs.
   */
  private String version = "2013_1";
  
  /**
   * Default constructor.
   */
  public ExecuteSavedSearch() {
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
    
    if (!Util.isNullOrEmpty(settings.getAttr("version"))) {
      version = settings.getAttr("version");
    }
    
    searchType = context.getInput("searchtype");
    // Both inputs are required; either one missing stops the operation before any call.
    if (Util.isNullOrEmpty(context.getInput("savedsearchid")) || Util.isNullOrEmpty(searchType)) throw new OperationException("Both a SearchType and a SavedSearchId must be specified to execute a saved search.");
    
    // Get information about limits on the search.
    RSBItem query = ((RSBLanguageService)context.getService("language.service")).getItem("_query");
    callItem.setAttr("limit", query.getAttr("limit"));
    // Reset the pagesize attribute if it's set.
    if (!Util.isNullOrEmpty(settings.getAttr("pagesize"))) {
      callItem.setAttr("pagesize", settings.getAttr("pagesize"));
    }
    
    // If next page is dynamically set from rows@next input call searchMoreWithId instead.
    if (!Util.isNullOrEmpty(context.getInput("rows@next"))) {
      
      // Must be "searchId|pageIndex", as written to rows@next by setOutputs, e.g. "abc|2".
      String pageinfo = context.getInput("rows@next");
      
      String searchId = Util.split(pageinfo, "|")[0];
      String pageIndex = Util.split(pageinfo, "|")[1];
      
      callItem.setAttr("searchid", searchId);
      callItem.setAttr("pageindex", pageIndex);
      
      // Empty vector to be filled by items that are fired by the callback.
      results.clear();
      context.call("netsuiteSearchMoreWithId", callItem, this);
      
    } else {
      // Generate the raw XML query to send to NetSuite.
      String recordTypeName = "";
      String nsURI = "";
      // Kept when the table supports neither basic nor advanced search.
      String searchClass = "SearchAdvanced"; // Applicable for most record types.
      
      String savedsearchclause = "";
      if (!Util.isNullOrEmpty(context.getInput("savedsearchid"))) {
        // Escaped because the id is placed inside an XML attribute.
        savedsearchclause = " platformSearch:savedSearchId=\"" + Util.escapeXml(context.getInput("savedsearchid")) + "\"";
      }
      
  		String searchTypeCompare = context.getInput("SearchType");
      // Comparison is case-sensitive, so "item" falls through to the table lookup.
      if (searchTypeCompare.equals("GroupMember")) {
        nsURI = "urn:common_" + version + ".platform.webservices.netsuite.com";
        recordTypeName = "GroupMember";
        // GroupMember is searched with SearchBasic rather than an advanced search.
        searchClass = "SearchBasic"; // The exception.
      } else if (searchTypeCompare.equals("Item")) {
        nsURI = "urn:accounting_" + version + ".lists.webservices.netsuite.com";
        recordTypeName = "Item";
      } else if (searchTypeCompare.equals("Transaction")) {
        nsURI = "urn:sales_" + version + ".transactions.webservices.netsuite.com";
        recordTypeName = "Transaction";
      } else {
        recordTypeName = searchTypeCompare;
        
        // Validate the table
        callItem.setAttr("tablename", searchTypeCompare);
        callItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
        results.clear();
        context.call("netsuiteadoGetTables", callItem, this);

        // Get the table info
        AttrTable table = (AttrTable)results.elementAt(0);
        nsURI = table.getValue("namespaceuri");
        boolean canBasicSearch = Util.toBoolean(table.getValue("canbasicsearch"), false);
        boolean canAdvancedSearch = Util.toBoolean(table.getValue("canadvancedsearch"), false);

        // Advanced search is preferred when both are supported.
        if (canAdvancedSearch) {
          searchClass = "SearchAdvanced";
        } else if (canBasicSearch) {
          searchClass = "Search"; // Only basic search is supported.
        }
      }
      
      // Start from the first page of the saved search.
      callItem.setAttr("searchid", context.getInput("SavedSearchId"));
      // A new saved search starts at page 0; later pages come through rows@next.
      callItem.setAttr("pageindex", "0");
      results.clear();
      
      // E.g. version "2013_1" and Item give xsi:type "platformSearch:ItemSearchAdvanced".
      String textQuery = String.format("<search xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">" + 
          "\r\n  <searchRecord xmlns:platformSearch=\"%2$s\" xsi:type=\"platformSearch:%3$s%4$s\"%5$s>" + 
          "\r\n  </searchRecord>" + 
          "\r\n</search>", version, nsURI, recordTypeName, searchClass, savedsearchclause);
        
      // Add the query back to the locals so it can be passed through to NetSuite.
      callItem.setAttr("query", textQuery);
      
      results.clear();
      context.call("netsuiteSearch", callItem, this);
      
    }
    
    // Output results recordsets as items.
    this.pushItems();
  }
  
  /**
   * Push the results returned from NetSuite.
   * @throws RSBException 
   */
  private void pushItems() throws RSBException {
    for (int i = 0; i < results.size(); i++) {
      this.setOutputs((AttrTable)results.elementAt(i));
      context.pushItem();
    }
  }
  
  private void setOutputs(AttrTable htbl) throws RSBException {
    // Year from the first four characters, e.g. "2014_2" gives 2014; shorter strings keep 2013.
    int versionYear = 2013;
    if (this.version.length() >= 4) {
      versionYear = Util.toInt(this.version.substring(0, 4));
    }
    
    Vector keys = htbl.findKeys("netsuite:*");
    for (int i = 0; i < keys.size(); i++) {
      String field = (String)keys.elementAt(i);
      // Only single-valued fields are output here; multi-valued ones are skipped.
      if (htbl.count(field) == 1) {
        String value = htbl.getValue(field);
        // 9 is the length of "netsuite:"; "_searchvalue" is then removed from the name.
        String fieldname = field.substring(9);
        if (fieldname.contains("_searchvalue")) 
          fieldname = fieldname.replaceAll("_searchvalue", "");
        context.setOutput(fieldname, value);
      }
    }
    
    // These keys also match "netsuite:*", so single-valued ones are output both with and without
    // the prefix.
    keys = htbl.findKeys("netsuite:record_*");
    for (int i = 0; i < keys.size(); i++) {
      String key = (String)keys.elementAt(i);
      // 16 is the length of "netsuite:record_".
      String fieldname = key.substring(16);
      String value = htbl.getValue(key);
      context.setOutput(fieldname, value);
    }
    
    keys = htbl.findKeys("netsuite:searchRow_*");
    for (int i = 0; i < keys.size(); i++) {
      String key = (String)keys.elementAt(i);
      // 19 is the length of "netsuite:searchRow_".
      String fieldname = key.substring(19);
      String value = htbl.getValue(key);
      context.setOutput(fieldname, value);
    }
    
    String idfield = "customfieldlist_customfield_internalid";
    if (versionYear > 2013) {
      // Versions after 2013 identify custom fields by scriptid.
      idfield = "customfieldlist_customfield_scriptid";
    }
    
    // Custom fields
    for (int i = 1; i < htbl.count(idfield) + 1; i++) {
      // Custom field values are 1-based and share index i across the value, internalid, externalid
      // and typeid keys.
      String customFieldId = htbl.getValueAt(idfield, i);
  
      // Value of the custom field
      String val = htbl.getValueAt("customfieldlist_customfield_value", i);
      // Fall back to the search value.
      if (val == null) {
        val = htbl.getValueAt("customfieldlist_customfield_searchvalue", i);
      }
      context.setOutput(customFieldId, val);
      
      // Internal id of value of the custom field
      val = htbl.getValueAt("customfieldlist_customfield_value_internalid", i);
      // Fall back to the search value.
      if (val == null) {
        val = htbl.getValueAt("customfieldlist_customfield_searchvalue_internalid", i);
      }
      context.setOutput(customFieldId + "_internalid", val);
      
      // External id of value of the custom field
      val = htbl.getValueAt("customfieldlist_customfield_value_externalid", i);
      // Fall back to the search value.
      if (val == null) {
        val = htbl.getValueAt("customfieldlist_customfield_searchvalue_externalid", i);
      }
      context.setOutput(customFieldId + "_externalid", val);

      // NetSuite type id of value of the custom field
      val = htbl.getValueAt("customfieldlist_customfield_value_typeid", i);
      // Fall back to the search value.
      if (val == null) {
        val = htbl.getValueAt("customfieldlist_customfield_searchvalue_typeid", i);
      }
      context.setOutput(customFieldId + "_typeid", val);
    }
    
    if (!Util.isNullOrEmpty(htbl.getValue("internalid_searchvalue_internalid"))) {
      context.setOutput("internalid", htbl.getValue("internalid_searchvalue_internalid"));
    }
    if (!Util.isNullOrEmpty(htbl.getValue("externalid_searchvalue_internalid"))) {
      context.setOutput("externalid", htbl.getValue("externalid_searchvalue_internalid"));
    }
        
    if (!Util.isNullOrEmpty(htbl.getValue("searchid")) && !Util.isNullOrEmpty(htbl.getValue("pageindex"))) {
      // Written only when both parts are present; read back as rows@next to fetch the next page.
      context.setOutput("rows@next", htbl.getValue("searchid") + "|" + htbl.getValue("pageindex"));
    }
  }
  
  /**
   * Create an RSBObject for each message that NetSuite returns.
   * @param item The BelvoMex item created by the callback.
   */
  @Override
  public void fireItem(RSBItem item) throws RSBException {
    AttrTable table = ((CoreItem)item).getTable();
    results.add(table);
  }
}
