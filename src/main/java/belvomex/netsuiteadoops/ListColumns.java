/*
 * Describes the columns of one NetSuite table and pushes one output item per column through the
 * call context. exec first finds the table record with a chained netsuiteadoGetTables call. A
 * custom list takes its columns from its custom record type definition. Any other table takes them
 * from a native schema description, adjusted by per-table criteria mappings and optionally joined
 * by custom fields. Every chained call reports its items through fireItem into the shared
 * resultItems vector, so each step clears it, calls, and reads it before the next call. Columns
 * collect in two name-sorted vectors and are pushed with key columns first.
 */
package belvomex.netsuiteadoops;

import CyleLia.ColumnInfo;
import CyleLia.NetSuiteException;
import CyleLia.TextUtil;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;

/**
 * Retrieves a list of columns in a table.
 */
public class ListColumns extends Core implements RSBCallback, RSBOperation {
  /**
   * Each mapping array is a flat list of five-string groups: internal name, criteria column name,
   * search column, criteria type and select type. For example, the first group here maps
   * openingBalance to the criteria and search column balance, with SearchDoubleField and
   * SearchColumnDoubleField. Lengths must stay a multiple of five because
   * setupMappedTableCriteriaColumns reads i+1 through i+4 for each group.
   */
  private static String[] accountCriteriaColumns = {"openingBalance", "balance", "balance", "SearchDoubleField", "SearchColumnDoubleField", "cashFlowRate", "cashFlowRateType", "cashFlowRateType", "SearchEnumMultiSelectField", "SearchColumnEnumSelectField", "generalRate", "generalRateType", "generalRateType", "SearchEnumMultiSelectField", "SearchColumnEnumSelectField", "acctName", "name", "name", "SearchStringField", "SearchColumnStringField", "acctType", "type", "type", "SearchEnumMultiSelectField", "SearchColumnEnumSelectField", "acctNumber", "number", "number", "SearchStringField", "SearchColumnStringField", "subsidiaryList", "subsidiary", "subsidiary", "SearchMultiSelectField", "SearchColumnSelectField"};
  private static String[] classificationCriteriaColumns = {"subsidiaryList", "subsidiary", "subsidiary", "SearchMultiSelectField", "SearchColumnSelectField"};
  private static String[] departmentCriteriaColumns = {"subsidiaryList", "subsidiary", "subsidiary", "SearchMultiSelectField", "SearchColumnSelectField"};
  private static String[] expenseCategoryCriteriaColumns = {"expenseAcct", "account", "account", "SearchMultiSelectField", "SearchColumnSelectField"};
  /**
   * An empty string in a group is still copied onto the column in addColumns. Here inactive keeps
   * the search column isInactive and its select type, but gets an empty criteria column name and
   * criteria type.
   */
  private static String[] itemRevisionCriteriaColumns = {"inactive", "", "isInactive", "", "SearchColumnBooleanField"};
  /**
   * addrText maps only to the criteria column address, so its search column and select type become
   * empty, while addr1 to addr3 get only search columns.
   */
  private static String[] locationCriteriaColumns = {"addr1", "", "address1", "", "SearchColumnStringField", "addr2", "", "address2", "", "SearchColumnStringField", "addr3", "", "address3", "", "SearchColumnStringField", "addrText", "address", "", "SearchStringField", "", "addrPhone", "phone", "phone", "SearchStringField", "SearchColumnStringField", "subsidiaryList", "subsidiary", "subsidiary", "SearchMultiSelectField", "SearchColumnSelectField"};
  private static String[] revRecTemplateCriteriaColumns = {"amortizationType", "amorType", "amorType", "SearchEnumMultiSelectField", "SearchColumnStringField", "amortizationPeriod", "amorPeriod", "amorPeriod", "SearchLongField", "SearchColumnStringField"};
  private static String[] subsidiaryCriteriaColumns = {"addr1", "", "address1", "", "SearchColumnStringField", "addr2", "", "address2", "", "SearchColumnStringField", "addr3", "", "address3", "", "SearchColumnStringField", "addrText", "address", "", "SearchStringField", "", "addrPhone", "phone", "phone", "SearchStringField", "SearchColumnStringField"};
  private static String[] messageCriteriaColumns = {"incoming", "", "isIncoming", "", "SearchColumnBooleanField", "emailed", "", "isEmailed", "", "SearchColumnBooleanField"};
  private static String[] employeeCriteriaColumns = {"hasOfflineAccess", "offlineAccess", "offlineAccess", "SearchBooleanField", "SearchColumnBooleanField"};
  private static String[] timeBillCriteriaColumns = {"payrollItem", "payItem", "payItem", "SearchMultiSelectField", "SearchColumnSelectField", "supervisorApproval", "approved", "supervisorApproval", "SearchBooleanField", "SearchColumnBooleanField", "createdDate", "dateCreated", "dateCreated", "SearchDateField", "SearchColumnDateField", "lastModifiedDate", "lastModified", "lastModified", "SearchDateField", "SearchColumnDateField", "isBillable", "billable", "isBillable", "SearchBooleanField", "SearchColumnBooleanField", "tranDate", "date", "date", "SearchDateField", "SearchColumnDateField"};
  private static String[] fileCriteriaColumns = {"lastModifiedDate", "modified", "modified", "SearchDateField", "SearchColumnDateField", "createdDate", "created", "created", "SearchDateField", "SearchColumnDateField", "fileSize", "documentSize", "documentSize", "SearchLongField", "SearchColumnLongField"};
  /**
   * isPrivate keeps only a filter mapping; its search column and select type are emptied.
   */
  private static String[] folderCriteriaColumns = {"isPrivate", "private", "", "SearchBooleanField", ""};
  private static String[] campaignCriteriaColumns = {"totalRevenue", "", "revenue", "", "SearchColumnDoubleField"};
  private static String[] jobCriteriaColumns = {"entityStatus", "status", "entityStatus", "SearchMultiSelectField", "SearchColumnSelectField"};
  private static String[] opportunityCriteriaColumns = {"estGrossProfit", "tranEstGrossProfit", "tranEstGrossProfit", "SearchDoubleField", "SearchColumnDoubleField", "estGrossProfitPercent", "tranEstGrossProfitPct", "tranEstGrossProfitPct", "SearchDoubleField", "SearchColumnDoubleField", "createdDate", "dateCreated", "dateCreated", "SearchDateField", "SearchColumnDateField", "totalCostEstimate", "tranCostEstimate", "tranCostEstimate", "SearchDoubleField", "SearchColumnDoubleField", "altSalesRangeLow", "rangeLowAlt", "rangeLowAlt", "SearchDoubleField", "SearchColumnDoubleField", "altSalesRangeHigh", "rangeHighAlt", "rangeHighAlt", "SearchDoubleField", "SearchColumnDoubleField" };
  private static String[] calendarEventCriteriaColumns = {"endByDate", "", "endTime", "", "SearchColumnStringField" };
  /**
   * issueStatus filters on status but selects through issueStatus, so the criteria and search
   * names differ within one group.
   */
  private static String[] issuesCriteriaColumns = {"issueType", "type", "type", "SearchMultiSelectField", "SearchColumnStringField", "issueStatus", "status", "issueStatus", "SearchMultiSelectField", "SearchColumnSelectField", "newDetails", "details", "", "SearchStringField", "" };
  private static String[] solutionCriteriaColumns = {"solutionCode", "code", "solutionCode", "SearchStringField", "SearchColumnStringField", "longDescription", "description", "description", "SearchStringField", "SearchColumnStringField","displayOnline", "isOnline", "displayOnline", "SearchBooleanField", "SearchColumnBooleanField" };
  private static String[] siteCategoryCriteriaColumns = {"website", "name", "name", "SearchMultiSelectField", "SearchColumnStringField" };
  /**
   * Kept so pushColumns can write outputs after exec has handed the context on through chained
   * calls.
   */
  private RSBContext callContext;
  private String tableName = "";
  /**
   * Empty means every column. Otherwise addColumns compares it, ignoring case, to the name after
   * '.' and ',' become '_' but before any Aggregate suffix or shortening.
   */
  private String columnNameFilter = "";
  /**
   * Empty means addColumns and getGenericStringColumn fall back to their fixed sizes.
   */
  private String defaultColumnSize = "";
  /**
   * Empty means aggregate and reference columns fall back to defaultColumnSize or to fixed sizes.
   */
  private String defaultAggregateSize = "";
  /**
   * -1 means no match.
   */
  private int matchedTableIndex = -1;

  /**
   * Non-key columns, kept in ascending lower-case name order by addColumnInOrder.
   */
  private Vector columns = new Vector();
  /**
   * Key columns, kept in the same order and pushed before columns.
   */
  private Vector keyColumns = new Vector();
  /**
   * Keyed by a column's full internal name. setupMappedTableCriteriaColumns rebuilds it per table,
   * and addColumns reads it.
   */
  private Hashtable mappedCriteriaColumns = new Hashtable();

  /**
   * {@inheritDoc}
   */
  public String info() {
    // Returns an empty description.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  public void exec(RSBContext ctx) throws RSBException {
    // Stored first so pushColumns can use it at the end of exec.
    callContext = ctx;
    // Runs before connectionSettings and requestItem are read below.
    commonSetup(ctx);
    defaultColumnSize = connectionSettings.getAttr("defaultcolumnsize");
    defaultAggregateSize = connectionSettings.getAttr("defaultAggregateSize");

    tableName = ctx.getInput("tableName");
    columnNameFilter = ctx.getInput("ColumnName");

    // A missing table name fails here, before any chained call is made.
    if(TextUtil.isNullOrEmpty(tableName)){
      throw new NetSuiteException("A TableName must be specified to retrieve column information.");
    }

    // The request names the table and carries the connection hash so the chained lookup can reuse
    // the same connection.
    requestItem.setAttr("tablename", tableName);
    requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(ctx));


    //Search for the table that's being described.
    resultItems.clear();
    // The called operation returns its items through fireItem; exactly one matching table record
    // is required.
    ctx.call("netsuiteadoGetTables", requestItem, this);
    if(resultItems.size()==0){
      throw new NetSuiteException("Unable to find a table that matches " + ctx.getInput("tablename") + ".");
    }else if(resultItems.size()>1){
      throw new NetSuiteException("Only one table was requested but information for multiple tables was returned when looking for " + ctx.getInput("tablename") + ".");
    }

    // listName, when non-empty, is the parent element name that addColumns filters and shortens
    // by. It also adds the ListId key column.
    RSBItem table = (RSBItem)resultItems.elementAt(0);
    String listName = table.getAttr("listname");

    // Tables flagged as custom skip the native schema path entirely.
    if(TextUtil.toBoolean(((RSBItem)resultItems.elementAt(0)).getAttr("iscustomtable"), false)){
      //Table is a custom list.  Fetch its custom record type definition.
      requestItem.setAttr("scriptid", table.getAttr("scriptid"));
      requestItem.setAttr("internalid", table.getAttr("internalid"));
      requestItem.setAttr("type", "customRecordType");
      requestItem.setAttr("basereftype", "CustomizationRef");
      resultItems.clear();
      // Expects exactly one custom record type definition back in resultItems.
      ctx.call("netsuiteGetList", requestItem, this);
      if(resultItems.size()==0){
        throw new NetSuiteException("Unable to find a table that matches " + ctx.getInput("tablename") + ".");
      }else if(resultItems.size()>1){
        throw new NetSuiteException("Only one table was requested but information for multiple tables was returned when looking for " + ctx.getInput("tablename") + ".");
      }else{
        // addNativeCustomListColumns and addCustomListCustomColumns both read
        // resultItems.elementAt(0), so nothing may clear resultItems before they run.
        //Build the native columns of the custom list.
        addNativeCustomListColumns();
        //Add the custom columns that are on the custom list
        addCustomListCustomColumns();
      }
    }else{
      // A searchname of Transaction or Item with a searchtype marks one specific type within that
      // family, whose position is looked up next.
      if(!(TextUtil.isNullOrEmpty(table.getAttr("searchname")))){
        if(table.getAttr("searchname").equals("Transaction") && !TextUtil.isNullOrEmpty(table.getAttr("searchtype")) ){
          //The table selected is a specific transaction table.  Find its index in the list of transaction types.
          String tmpTableName = tableName;
          // Drops everything from the first underscore, so "SalesOrder_ItemList" is matched as
          // "SalesOrder". indexOf must be above 0, so a leading underscore is kept. The match
          // ignores case.
          if(tmpTableName.indexOf("_")>0) tmpTableName = tmpTableName.substring(0, tmpTableName.indexOf("_"));
          for(int i=0;i<transactionTypes.length;i++){
            if(transactionTypes[i].toLowerCase().equals(tmpTableName.toLowerCase())){
              // The first match wins. That position is later used by addCustomColumns to pick the
              // body flag.
              matchedTableIndex = i;
              break;
            }
          }
        }else if(table.getAttr("searchname").equals("Item") && !TextUtil.isNullOrEmpty(table.getAttr("searchtype"))){
          //The table selected is a specific item table.  Find its index in the list of item types.
          String tmpTableName = tableName;
          // Same suffix stripping as above, matched against itemTypes.
          if(tmpTableName.indexOf("_")>0) tmpTableName = tmpTableName.substring(0, tmpTableName.indexOf("_"));
          for(int i=0;i<itemTypes.length;i++){
            if(itemTypes[i].toLowerCase().equals(tmpTableName.toLowerCase())){
              matchedTableIndex = i;
              break;
            }
          }
        }
      }
      // Any matched index sets the request's searchname to Transaction before the describe call.
      if(matchedTableIndex>=0){
        requestItem.setAttr("searchname", "Transaction");
      }
      // Read now because the schema file name later decides which kind of custom fields to fetch.
      String schemaFile = table.getAttr("schemafile");
      //Get the list of columns from NetSuite.
      resultItems.clear();
      // Expects one item whose attribute and element groups hold parallel indexed values: name,
      // type, values, onlist, containslist, criteriatype, searchcolumn and maxoccurs.
      ctx.call("netsuiteDescribeNativeLists", requestItem, this);
      if(resultItems.size()==0){
        throw new NetSuiteException("Unable to find a table that matches " + ctx.getInput("tablename") + ".");
      }else if(resultItems.size()>1){
        throw new NetSuiteException("Only one table was requested but information for multiple tables was returned when looking for " + ctx.getInput("tablename") + ".");
      }else{
        RSBItem colDef = (RSBItem)resultItems.elementAt(0);
        //Add the attribute columns for this table
        String customizationType = "";
        // Must run before addColumns, which copies overrides out of mappedCriteriaColumns.
        setupMappedTableCriteriaColumns(tableName);
        // Attributes are added before elements. Sorting hides this order, but when names clash,
        // the later column is the one renamed with a numeric suffix.
        addColumns(colDef, "attribute", listName);
        //Add ListId for the record in order to query data from custom list
        if(!TextUtil.isNullOrEmpty(table.getAttr("listname"))) {
          // ListId has an empty internal and criteria name. It is marked key and appended
          // directly, not inserted in order.
          ColumnInfo listIdCol = getGenericStringColumn("ListId","");
          listIdCol.isKey = true;
          keyColumns.add(listIdCol);
        }
        //Add the element columns for this table
        addColumns(colDef, "element", listName);

        //Add any custom fields include in the table.
        if(TextUtil.toBoolean(connectionSettings.getAttr("usecustomfields"), true)){
          // Example: a schema file ending in accounting.xsd gives otherCustomField. The else chain
          // below keeps it unless the transaction test matches.
          if(schemaFile.endsWith("accounting.xsd") || tableName.equals("PromotionCode")){
            customizationType = "otherCustomField";
          }
          // Entity and CRM schema files override the earlier choice. Here PromotionCode with one
          // of these files would end up with the later type.
          if(schemaFile.endsWith("employees.xsd") || schemaFile.endsWith("relationships.xsd") || schemaFile.endsWith("website.xsd")){
            customizationType = "entityCustomField";
          }else if(schemaFile.endsWith("scheduling.xsd") || schemaFile.endsWith("marketing.xsd") || schemaFile.endsWith("support.xsd")){
            customizationType = "crmCustomField";
          }else{
            // Uses startsWith, so a schema file named like "transactions.sales.xsd" selects
            // transaction body fields even without a matched index.
            if((matchedTableIndex>=0 && table.getAttr("searchname").equals("Transaction")) || schemaFile.startsWith("transactions")){
              customizationType = "transactionBodyCustomField";
            }else if(matchedTableIndex>=0 && table.getAttr("searchname").equals("Item")){
              customizationType = "itemCustomField";
            }
          }
          // With no type chosen, no customization call is made and only native columns are pushed.
          if(!customizationType.equals("")){
            requestItem.setAttr("customizationtype", customizationType);
            requestItem.setAttr("includeinactives", "false");
            resultItems.clear();
            // Its items land in resultItems, where addCustomColumns reads every one of them.
            ctx.call("netsuiteGetAllCustomizations", requestItem, this);
            // For list tables only the part before the first underscore is passed, for example
            // "SalesOrder_ItemList" becomes "SalesOrder". That part is the suffix of the appliesto
            // and body flags checked for each field.
            addCustomColumns(TextUtil.isNullOrEmpty(listName) ? tableName : tableName.substring(0, tableName.indexOf("_")), customizationType);
          }
        }
      }
    }

    //push the list of columns that have been identified for this table.
    pushColumns(keyColumns);
    // Pushed after keyColumns, so every key column comes before all other columns, each vector in
    // its own sorted order.
    pushColumns(columns);
  }

  /**
   * {@inheritDoc}
   */
  public void fireItem(RSBItem item) throws RSBException{
    // Every chained ctx.call reports its items here. Callers clear resultItems first so only the
    // latest call's items are counted.
    resultItems.add(item);
  }

  /**
   * Walks the indexed entries of one group (attribute or element) and turns the accepted ones into
   * ColumnInfo entries. arrayElements records the names of list-holding columns seen earlier in
   * this call so their descendants can be skipped or kept as hidden aggregates.
   */
  private void addColumns(RSBItem colDef, String elementName, String parentElementName) throws RSBException{
    Vector arrayElements = new Vector();
    for(int i=0;i<colDef.getAttrCount(elementName);i++){
      boolean isKey = false;

      String fullName = colDef.getAttr(elementName, i);
      // Example: "billingAddress.addr1" becomes "billingAddress_addr1", while fullName keeps the
      // dotted form for the internal column name and mapping lookups.
      String colName = fullName.replace(".", "_").replace(",", "_");
      String colType = colDef.getAttr(elementName + "type", i);
      String colSystemType = colType;
      String colValues = colDef.getAttr(elementName + "values", i);

      // A column named internalid in any case is routed to keyColumns at the end.
      if(colName.equalsIgnoreCase("internalid")) isKey = true;

      boolean containslist = TextUtil.toBoolean(colDef.getAttr(elementName + "containslist", i), false);

      //only process this column if no column name was passed in or it matches the one passed in.
      if((TextUtil.isNullOrEmpty(columnNameFilter) || colName.equalsIgnoreCase(columnNameFilter)) &&
         (!TextUtil.toBoolean(colDef.getAttr(elementName + "onlist", i), false) ||
         containslist ||
         (!TextUtil.isNullOrEmpty(parentElementName) && colName.startsWith(parentElementName)) ) &&
        (TextUtil.isNullOrEmpty(parentElementName) || !parentElementName.equals(colName))){


        // Reaching here means the name passed the filter and the column is not the parent element
        // itself. It also either is off any list, holds a list, or lies under parentElementName.
        boolean subColSkip = false;
        boolean aggregateRequested = false;
        //Only process non list columns or columns whos parent is a list element.
        if(TextUtil.toBoolean(colDef.getAttr(elementName + "onlist", i), false)){
          // A list entry whose name extends a recorded list column, such as "itemList_item_name"
          // after "itemList_item", is skipped. If it holds a list itself, it is kept as a hidden
          // column instead.
          for(int j=0;j<arrayElements.size();j++){
            if(colName.length() > ((String)arrayElements.elementAt(j)).length() && colName.startsWith((String)arrayElements.elementAt(j))){
              subColSkip = true;
              if(containslist) aggregateRequested = true;
              break;
            }
          }
        }

        if(!subColSkip || aggregateRequested){

          // No enumerated values and a type not starting with "xsd:" means a complex type. A
          // list-holding one becomes an aggregate column, and any other is dropped unless it was
          // requested as an aggregate above.
          if(TextUtil.isNullOrEmpty(colValues) && colType.indexOf("xsd:")!=0){
            if(containslist){
              // The name is recorded before the Aggregate suffix is added, so later startsWith
              // checks match its descendants.
              if(TextUtil.isNullOrEmpty(parentElementName) || colName.startsWith(parentElementName + "_")) arrayElements.add(colName);
              colName = colName + "Aggregate";
              colSystemType = "aggregate";
            }else if(!aggregateRequested){
              continue;
            }
          }

          //Create a shorter column name by removing parent element names.
          if(!TextUtil.isNullOrEmpty(parentElementName) && colName.startsWith(parentElementName + "_")){
            // Drops the segment right after the parent prefix. With parent "itemList",
            // "itemList_item_quantity" becomes "itemList_quantity". A remainder without an
            // underscore, such as "itemList_line", stays as it is.
            String tmpColName = colName.substring(parentElementName.length()+1);
            if(tmpColName.indexOf("_")>0) tmpColName = tmpColName.substring(tmpColName.indexOf("_")+1);
            colName = colName.substring(0, parentElementName.length()+1) + tmpColName;
          }

          String colSystemDataType;
          // Compared lower-cased, so xsd:dateTime also becomes datetime. Any other type, including
          // aggregates and enumerations, is reported as string.
          String tmpColType = colType.toLowerCase();
          if(tmpColType.equals("xsd:date") || tmpColType.equals("xsd:datetime")){
            colSystemDataType = "datetime";
          }else if(tmpColType.equals("xsd:long")){
            colSystemDataType = "long";
          }else if(tmpColType.equals("xsd:double")){
            colSystemDataType = "double";
          }else if(tmpColType.equals("xsd:boolean")){
            colSystemDataType = "boolean";
          }else if(tmpColType.equals("xsd:int")){
            colSystemDataType = "int";
          }else{
            colSystemDataType = "string";
          }

          ColumnInfo col = new ColumnInfo();
          // Only aggregates kept under a recorded list column are hidden.
          col.isHidden = aggregateRequested;
          col.internalColumnName = fullName;
          col.internalType = colSystemType;
          col.criteriaType = colDef.getAttr(elementName + "criteriatype", i);
          // A criteria type longer than six characters has its first six characters replaced. For
          // example, "SearchStringField" gives "SearchColumnStringField". Only then is the
          // criteria column name set, to the full dotted name.
          if(col.criteriaType.length()>6){
            col.selectType = "SearchColumn" + colDef.getAttr(elementName + "criteriatype", i).substring(6);
            col.criteriaColumnName = fullName;
          }
          col.systemDataType = colSystemDataType;
          col.columnName = colName;
          col.searchColumn = colDef.getAttr(elementName + "searchcolumn", i);
          col.isKey =  isKey;

          // Only string columns get a size. Aggregates take defaultAggregateSize first, then
          // defaultColumnSize, then 5000, and other strings take defaultColumnSize or 250. For
          // example, an aggregate with no aggregate default and a column default of 500 gets 500.
          if(colSystemDataType.equals("string")){
            if(!TextUtil.isNullOrEmpty(defaultAggregateSize) && colSystemType.equals("aggregate")){
              col.columnSize = defaultAggregateSize;
            }else if(colSystemDataType.equals("string") && !TextUtil.isNullOrEmpty(defaultColumnSize)){
              col.columnSize = defaultColumnSize;
            }else if(colSystemType.equals("aggregate")){
              col.columnSize = "5000";
            }else{
              col.columnSize = "250";
            }
          }

          col.values = colValues;
          // The column's own maxoccurs; empty when absent.
          col.maxOccurs = TextUtil.isNullOrEmpty(colDef.getAttr(elementName + "maxoccurs", i)) ? "" : colDef.getAttr(elementName + "maxoccurs", i);
          // Native columns are all reported as non-nullable and writable.
          col.isNullable = false;
          col.isReadOnly = false;

          // Looked up by the original dotted name. The four search fields are replaced even when
          // the template holds empty strings.
          if(mappedCriteriaColumns.containsKey(col.internalColumnName)){
            ColumnInfo template = (ColumnInfo)mappedCriteriaColumns.get(col.internalColumnName);
            col.criteriaColumnName = template.criteriaColumnName;
            col.searchColumn = template.searchColumn;
            col.criteriaType = template.criteriaType;
            col.selectType = template.selectType;
          }

          // Key columns and ordinary columns are kept and sorted separately.
          if(col.isKey){
            addColumnInOrder(keyColumns, col);
          }else{
            addColumnInOrder(columns, col);
          }
        }
      }
    }
  }

  /**
   * Adds the custom fields returned by the customization lookup that apply to the table.
   */
  private void addCustomColumns(String tableType, String customizationType) throws RSBException{
    boolean simpleNames = false;
    // Simple names stay off when the setting is absent or empty.
    if(!TextUtil.isNullOrEmpty(connectionSettings.getAttr("usesimplenames"))) simpleNames = TextUtil.toBoolean(connectionSettings.getAttr("usesimplenames"), false);

    // Each item is one custom field definition from the customization call.
    for(int i=0;i<resultItems.size();i++){
      RSBItem cf = (RSBItem)resultItems.elementAt(i);

      // Later steps replace earlier ones. First comes appliesto plus the table name, then a
      // matching rectype_name forces true. For a matched transaction table, only the body flag for
      // its type counts, which discards both earlier results. Otherwise a non-empty body flag for
      // the table decides.
      boolean include = TextUtil.toBoolean(cf.getAttr("appliesto" + tableType), false);
      if(!TextUtil.isNullOrEmpty(cf.getAttr("rectype_name")) && cf.getAttr("rectype_name").equals(tableName)) include = true;
      if(matchedTableIndex>=0){
        // The position found among transactionTypes selects the body flag at the same position, so
        // the two arrays must stay aligned.
        include = TextUtil.toBoolean(cf.getAttr("body" + transactionBodyTypes[matchedTableIndex]), false);
      }else if(!TextUtil.isNullOrEmpty(cf.getAttr("body" + tableType))){
        include = TextUtil.toBoolean(cf.getAttr("body" + tableType), false);
      }

      //Item custom fields are always included.
      if(include || customizationType.equals("itemCustomField")){
        ColumnInfo col = new ColumnInfo();
        // The record's internal id serves as both identifier and internal column name, and the
        // label becomes the visible column name.
        col.internalId = cf.getAttr("record_internalid");
        col.scriptId = cf.getAttr("scriptid");
        col.internalColumnName = cf.getAttr("record_internalid");
        col.columnName = cf.getAttr("label");
        if(simpleNames)col.columnName = TextUtil.toSimpleName(col.columnName);
        col.internalType = cf.getAttr("fieldtype");
        // Sets types and sizes, then inserts the column, or leaves it out for types that have no
        // column.
        addCustomColumnsCommonInfo(col);
      }
    }
  }

  /**
   * Reads the custom fields of a custom list from the single definition item. These are parallel
   * indexed attributes, counted by the internalid entries.
   */
  private void addCustomListCustomColumns() throws RSBException{
    boolean simpleNames = false;
    // As in addCustomColumns, an absent usesimplenames leaves labels unchanged.
    if(!TextUtil.isNullOrEmpty(connectionSettings.getAttr("usesimplenames"))) simpleNames = TextUtil.toBoolean(connectionSettings.getAttr("usesimplenames"), false);

    RSBItem cList = (RSBItem)resultItems.elementAt(0);

    int custFieldCount = cList.getAttrCount("customfieldlist_customfield_internalid");
    for(int i=0; i<custFieldCount;i++){
      ColumnInfo col = new ColumnInfo();
      col.internalId = cList.getAttr("customfieldlist_customfield_internalid", i);
      col.internalColumnName = cList.getAttr("customfieldlist_customfield_internalid", i);
      col.columnName = cList.getAttr("customfieldlist_customfield_label", i);
      if(simpleNames) col.columnName = TextUtil.toSimpleName(col.columnName);
      col.internalType = cList.getAttr("customfieldlist_customfield_fieldtype", i);
      addCustomColumnsCommonInfo(col);
    }
  }

  /**
   * Marks every custom column nullable and writable, with search and criteria names equal to its
   * internal id. It then picks data and search types from the field type before inserting the
   * column into columns.
   */
  private void addCustomColumnsCommonInfo(ColumnInfo col){
    col.isKey=false;
    col.isCustom=true;
    col.isNullable=true;
    col.isReadOnly=false;
    col.searchColumn=col.internalColumnName;
    col.criteriaColumnName=col.internalColumnName;
    // Help text, inline HTML and multi-select fields return before insertion, so they never appear
    // as columns.
    if(col.internalType.equals("_help") || col.internalType.equals("_inlineHTML")){
      return;
    }else if(col.internalType.equals("_multipleSelect")){
      return;
    }else if(col.internalType.equals("_datetime") || col.internalType.equals("_date") || col.internalType.equals("_timeOfDay")){
      // _date is reported as date, while _datetime and _timeOfDay are both reported as datetime.
      if(col.internalType.equals("_datetime")){
        col.systemDataType="datetime";
      }else if(col.internalType.equals("_date")){
        col.systemDataType="date";
      }else if(col.internalType.equals("_timeOfDay")){
        col.systemDataType="datetime";
      }
      col.criteriaType="SearchDateCustomField";
      col.selectType="SearchColumnDateCustomField";
    }else if(col.internalType.equals("_currency") || col.internalType.equals("_decimalNumber") || col.internalType.equals("_percent")){
      col.systemDataType="double";
      col.criteriaType="SearchDoubleCustomField";
      col.selectType="SearchColumnDoubleCustomField";
    }else if(col.internalType.equals("_checkBox")){
      col.systemDataType="boolean";
      col.criteriaType="SearchBooleanCustomField";
      col.selectType="SearchColumnBooleanCustomField";
    }else if(col.internalType.equals("_integerNumber")){
      col.systemDataType="int";
      col.criteriaType="SearchLongCustomField";
      col.selectType="SearchColumnLongCustomField";
    }else if(col.internalType.equals("_document") || col.internalType.equals("_image") || col.internalType.equals("_listRecord")){
      col.systemDataType="string";
      col.criteriaType="SearchMultiSelectCustomField";
      col.selectType="SearchColumnSelectCustomField";
      // The aggregate default wins over the column default, and 2000 is used when neither is set.
      if(!TextUtil.isNullOrEmpty(defaultAggregateSize)){
        col.columnSize = defaultAggregateSize;
      }else if(!TextUtil.isNullOrEmpty(defaultColumnSize)){
        col.columnSize = defaultColumnSize;
      }else{
        col.columnSize = "2000";
      }

      ColumnInfo internalIdCol = new ColumnInfo();
      ColumnInfo externalIdCol = new ColumnInfo();
      ColumnInfo typeIdCol = new ColumnInfo();

      // Each copy takes col's types and size before its own name suffixes are appended.
      col.copyTo(internalIdCol);
      col.copyTo(externalIdCol);
      col.copyTo(typeIdCol);

      internalIdCol.columnName = internalIdCol.columnName + "_internalId";
      internalIdCol.internalColumnName = internalIdCol.internalColumnName + ".internalId";

      externalIdCol.columnName = externalIdCol.columnName + "_externalId";
      externalIdCol.internalColumnName = externalIdCol.internalColumnName + ".externalId";

      typeIdCol.columnName = typeIdCol.columnName + "_typeId";
      typeIdCol.internalColumnName = typeIdCol.internalColumnName + ".typeId";

      addColumnInOrder(columns,internalIdCol);
      addColumnInOrder(columns,externalIdCol);
      addColumnInOrder(columns,typeIdCol);
    }else{
      // Any unlisted field type falls back to a string column of defaultColumnSize or 250.
      col.systemDataType="string";
      col.criteriaType="SearchStringCustomField";
      col.selectType="SearchColumnStringCustomField";
      if(!TextUtil.isNullOrEmpty(defaultColumnSize)){
        col.columnSize = defaultColumnSize;
      }else{
        col.columnSize = "250";
      }
    }

    // Reached by every type except the two early returns.
    addColumnInOrder(columns,col);
    return;

  }

  /**
   * Tries numeric suffixes from 2 upward, ignoring case. With "name" and "name2" present, "Name"
   * becomes "Name3".
   */
  private String getUniqueColname(Vector cols, String col){
    String retVal = col;
    Vector tmpArray = new Vector();
    for(int i=0;i<cols.size();i++){
      tmpArray.add(((ColumnInfo)cols.elementAt(i)).columnName.toLowerCase());
    }
    // counter is incremented before use, so the first candidate is col + 2.
    int counter = 1;
    while(tmpArray.contains(retVal.toLowerCase())){
      counter++;
      retVal = col + counter;
    }
    return retVal;
  }

  /**
   * Inserts before the first column whose lower-cased name sorts after the new one, keeping the
   * vector in ascending order. An equal name, ignoring case, is renamed through getUniqueColname
   * and reinserted from the start; for example, "Amount" next to "amount" becomes "Amount2".
   */
  private void addColumnInOrder(Vector cols, ColumnInfo newCol){
    boolean added = false;
    for(int i=0;i<cols.size();i++){
      ColumnInfo col = (ColumnInfo)cols.elementAt(i);
      if(col.columnName.toLowerCase().compareTo(newCol.columnName.toLowerCase())>0){
        cols.insertElementAt(newCol, i);
        added=true;
        break;
      }else if(col.columnName.toLowerCase().compareTo(newCol.columnName.toLowerCase())==0){
        newCol.columnName = getUniqueColname(cols, newCol.columnName);
        addColumnInOrder(cols, newCol);
        added=true;
        break;
      }
    }
    // No later name was found, including when the vector is empty, so the column goes at the end.
    if(!added){
      cols.add(newCol);
    }
  }

  /**
   * Builds the built-in columns of a custom list from its definition item. internalId is always
   * the only key, externalId, isInactive and the four owner columns are always present, and name,
   * id, created and lastModified depend on flags in the definition.
   */
  private void addNativeCustomListColumns() throws RSBException{
    RSBItem cList = (RSBItem)resultItems.elementAt(0);
    ColumnInfo col = getGenericStringColumn("internalId", "internalId");
    col.isKey=true;
    col.criteriaType = "SearchMultiSelectField";
    col.selectType = "SearchColumnSelectField";
    col.isNullable = false;
    // internalId goes to keyColumns and is the one column here that is not nullable.
    addColumnInOrder(keyColumns, col);

    col = getGenericStringColumn("externalId", "externalId");
    col.criteriaType = "SearchMultiSelectField";
    col.selectType = "SearchColumnSelectField";
    addColumnInOrder(columns, col);

    col = getGenericStringColumn("isInactive","isInactive");
    col.systemDataType="boolean";
    col.internalType="boolean";
    col.criteriaType="SearchBooleanField";
    col.selectType="SearchColumnBooleanField";
    addColumnInOrder(columns, col);

    // Each flag defaults to false, so an absent flag leaves its column out.
    if(TextUtil.toBoolean(cList.getAttr("includeName"), false)){
      col = getGenericStringColumn("name","name");
      addColumnInOrder(columns, col);
    }

    if(TextUtil.toBoolean(cList.getAttr("showId"), false)){
      col = getGenericStringColumn("id","id");
      col.isReadOnly=true;
      col.systemDataType="long";
      col.internalType="long";
      // The id column is numeric and read-only, and its empty size is pushed as an empty string.
      col.columnSize="";
      col.criteriaType="SearchLongField";
      col.selectType="SearchColumnLongField";
      addColumnInOrder(columns, col);
    }

    if(TextUtil.toBoolean(cList.getAttr("showCreationDate"), false)){
      // created and lastModified are both reported as datetime and filtered as dates.
      col = getGenericStringColumn("created","created");
      col.systemDataType="datetime";
      col.internalType="dateTimes";
      col.criteriaType="SearchDateField";
      col.selectType="SearchColumnDateField";
      addColumnInOrder(columns, col);
    }

    if(TextUtil.toBoolean(cList.getAttr("showLastModified"), false)){
      col = getGenericStringColumn("lastModified","lastModified");
      col.systemDataType="datetime";
      col.internalType="dateTimes";
      col.criteriaType="SearchDateField";
      col.selectType="SearchColumnDateField";
      addColumnInOrder(columns, col);
    }

    // The four owner columns all map to the internal name owner and differ only in their visible
    // names, so none is renamed on insertion.
    col = getGenericStringColumn("owner_name","owner");
    col.systemDataType="string";
    col.internalType="RecordRef";
    col.criteriaType="SearchMultiSelectField";
    col.selectType="SearchColumnSelectField";
    addColumnInOrder(columns, col);

    col = getGenericStringColumn("owner_internalId","owner");
    col.systemDataType="string";
    col.internalType="RecordRef";
    col.criteriaType="SearchMultiSelectField";
    col.selectType="SearchColumnSelectField";
    addColumnInOrder(columns, col);

    col = getGenericStringColumn("owner_externalId","owner");
    col.systemDataType="string";
    col.internalType="RecordRef";
    col.criteriaType="SearchMultiSelectField";
    col.selectType="SearchColumnSelectField";
    addColumnInOrder(columns, col);

    col = getGenericStringColumn("owner_type","owner");
    col.systemDataType="string";
    col.internalType="RecordRef";
    col.criteriaType="SearchMultiSelectField";
    col.selectType="SearchColumnSelectField";
    addColumnInOrder(columns, col);
  }

  /**
   * Returns a nullable, writable, non-key, non-custom string column. colName is the visible name,
   * and relatedColName fills the internal, criteria and search names. The size is
   * defaultColumnSize, or 250 when that is empty.
   */
  private ColumnInfo getGenericStringColumn(String colName, String relatedColName){
    ColumnInfo col = new ColumnInfo();
    col.internalColumnName = relatedColName;
    col.columnName = colName;
    col.criteriaColumnName = relatedColName;
    col.searchColumn = relatedColName;
    col.systemDataType = "string";
    col.criteriaType = "SearchStringField";
    col.selectType = "SearchColumnStringField";
    col.internalType = "string";

    if(!TextUtil.isNullOrEmpty(defaultColumnSize)){
      col.columnSize = defaultColumnSize;
    }else{
      col.columnSize = "250";
    }
    col.values = "";
    col.internalId = "";
    col.isNullable = true;
    col.isKey = false;
    col.isReadOnly = false;
    col.isCustom = false;
    return col;
  }

  /**
   * Writes one output item per column in vector order. Each item gets its names, types, flags and
   * size, and the visible name is capitalized. pushItem must follow the setOutput calls for each
   * column.
   */
  private void pushColumns(Vector cols) throws RSBException{
    for(int i=0;i<cols.size();i++){
      ColumnInfo col = (ColumnInfo)cols.elementAt(i);
      // The capitalized name is used only in the output and the description; col.columnName keeps
      // its sorted form.
      String colName = capitalizeName(col.columnName);

      callContext.setOutput("internalcolumnname", col.internalColumnName);
      callContext.setOutput("internaltype", col.internalType);
      callContext.setOutput("columnname", colName);
      callContext.setOutput("searchcolumn", col.searchColumn);
      callContext.setOutput("selecttype", ""+col.selectType);
      callContext.setOutput("internalid", col.internalId);
      callContext.setOutput("scriptid", col.scriptId);
      callContext.setOutput("criteriatype", ""+col.criteriaType);
      callContext.setOutput("values", col.values);
      // String concatenation turns the boolean flags into the text true or false.
      callContext.setOutput("IsKey", ""+col.isKey);
      callContext.setOutput("columnsize", col.columnSize);
      // Example: column "amount" of table SalesOrder gives "The Amount of the SalesOrder."
      callContext.setOutput("description", "The " + colName + " of the " + tableName + ".");
      callContext.setOutput("isnullable", ""+col.isNullable);
      callContext.setOutput("isreadonly", ""+col.isReadOnly);
      callContext.setOutput("systemdatatype", col.systemDataType);
      callContext.setOutput("iscustom", ""+col.isCustom);
      callContext.setOutput("ishidden", ""+col.isHidden);
      callContext.setOutput("criteriacolumnname", col.criteriaColumnName);
      callContext.setOutput("maxoccurance", col.maxOccurs);
      callContext.pushItem();
    }
  }

  /**
   * Splits on underscores and upper-cases the first letter of each non-empty part. For example,
   * "owner_internalId" becomes "Owner_InternalId".
   */
  private String capitalizeName(String colName){
    String retVal = "";
    String[] nameParts = TextUtil.split(colName, "_");
    for(int i=0;i<nameParts.length;i++){
      String namePart = nameParts[i];
      if(nameParts.length>1){
        // An empty part adds a bare underscore, so the underscore count is kept.
        if(namePart.length()==0){
          retVal = retVal + "_";
        }else{
          if(retVal.length()==0){
            retVal = namePart.substring(0,1).toUpperCase() + namePart.substring(1,namePart.length());
          }else{
            retVal = retVal + "_" + namePart.substring(0,1).toUpperCase() + namePart.substring(1,namePart.length());
          }
        }
      }
    }
    // With only one part the loop builds nothing, and the whole name just gets its first letter
    // upper-cased, so "amount" becomes "Amount".
    if(retVal.equals("")){
      retVal = colName.substring(0,1).toUpperCase() + colName.substring(1,colName.length());
    }
    return retVal;
  }

  /**
   * Always starts from an empty map, so tables without an entry get no overrides. Account through
   * Employee match ignoring case, while TimeBill onward must match exactly; for example,
   * "timebill" gets no mapping.
   */
  private void setupMappedTableCriteriaColumns(String tableName){
    mappedCriteriaColumns = new Hashtable();
    if(tableName.equalsIgnoreCase("Account")){
      setupMappedTableCriteriaColumns(accountCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("Classification")){
      setupMappedTableCriteriaColumns(classificationCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("Department")){
      setupMappedTableCriteriaColumns(departmentCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("ExpenseCategory")){
      setupMappedTableCriteriaColumns(expenseCategoryCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("ItemRevision")){
      setupMappedTableCriteriaColumns(itemRevisionCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("Location")){
      setupMappedTableCriteriaColumns(locationCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("RevRecTemplate")){
      setupMappedTableCriteriaColumns(revRecTemplateCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("Subsidiary")){
      setupMappedTableCriteriaColumns(subsidiaryCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("Message")){
      setupMappedTableCriteriaColumns(messageCriteriaColumns);
    }else if(tableName.equalsIgnoreCase("Employee")){
      setupMappedTableCriteriaColumns(employeeCriteriaColumns);
    }else if(tableName.equals("TimeBill")){
      setupMappedTableCriteriaColumns(timeBillCriteriaColumns);
    }else if(tableName.equals("File")){
      setupMappedTableCriteriaColumns(fileCriteriaColumns);
    }else if(tableName.equals("Folder")){
      setupMappedTableCriteriaColumns(folderCriteriaColumns);
    }else if(tableName.equals("Campaign")){
      setupMappedTableCriteriaColumns(campaignCriteriaColumns);
    }else if(tableName.equals("Job")){
      setupMappedTableCriteriaColumns(jobCriteriaColumns);
    }else if(tableName.equals("Opportunity")){
      setupMappedTableCriteriaColumns(opportunityCriteriaColumns);
    }else if(tableName.equals("CalendarEvent")){
      setupMappedTableCriteriaColumns(calendarEventCriteriaColumns);
    }else if(tableName.equals("Issues")){
      setupMappedTableCriteriaColumns(issuesCriteriaColumns);
   }else if(tableName.equals("Solution")){
      setupMappedTableCriteriaColumns(solutionCriteriaColumns);
   }else if(tableName.equals("SiteCategory")){
        setupMappedTableCriteriaColumns(siteCategoryCriteriaColumns);
    }
  }

  /**
   * Reads the array in steps of five. A repeated internal name replaces the earlier group in the
   * map.
   */
  private void setupMappedTableCriteriaColumns(String mappingArray[]){
    //internalName, criteriaColumnName, searchColumn, criteriaType, selectColumnType
    for(int i=0;i<mappingArray.length;i+=5){
      ColumnInfo mappedCol = new ColumnInfo();
      // The template carries only the four search fields that addColumns copies onto a matching
      // column.
      mappedCol.criteriaColumnName = mappingArray[i+1];
      mappedCol.searchColumn = mappingArray[i+2];
      mappedCol.criteriaType = mappingArray[i+3];
      mappedCol.selectType = mappingArray[i+4];
      mappedCriteriaColumns.put(mappingArray[i+0], mappedCol);
    }
  }
}
