/*
 * Turns table rows into record XML for the web service's platform namespaces and sends it through
 * the RSB context in batches. commonSetup must run first: it sets opContext, callItem and
 * settings, which every later method reads. Column metadata comes from getColumnInformation and
 * addChildColumns, and the record schema from getTableModel. flattenAggregateInputs rewrites
 * aggregate inputs; getRecordsXML then builds each record against the schema, or
 * getCustomRecordsXML builds it from the columns alone. executeBatch posts the records, stores
 * each row's outcome or async job in temporary tables and drops the input table, while every
 * context call leaves its rows in the shared results vector.
 */
package belvomex.netsuiteadoops;

import CyleLia.DateTimeValue;
import CyleLia.XPathReader;
import CyleLia.Utils;
import CyleLia.RecordRef;
import CyleLia.ProviderException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;
import belvomex.netsuiteops.ComplexType;
import belvomex.netsuiteops.DefinedType;
import belvomex.netsuiteops.SchemaReader;
import belvomex.netsuiteops.SimpleType;

/**
 * Holds the shared state of one operation plus static name tables; subclasses read the same state
 * through the alias fields.
 */
public class Core {
  /**
   * The three record arrays are parallel, 53 entries each: index i in transactionTypes,
   * transactionSearchTypes and transactionBodyTypes refers to the same record type. Adding or
   * removing a type means changing all three at the same position.
   */
  protected static String[] transactionTypes = new String[] {
      "AssemblyBuild",
      "AssemblyUnbuild",
      "Bill",
      "BillCCard",
      "BillPayment",
      "BinWorksheet",
      "BinTransfer",
      "CashRefund",
      "CashSale",
      "CCardRefund",
      "Check",
      "Commission",
      "CreditCard",
      "CreditMemo",
      "CurrencyRevaluation",
      "CustomerDeposit",
      "CustomerRefund",
      "CustomerPayment",
      "Deposit",
      "DepositApplication",
      "Estimate",
      "ExpenseReport",
      "InterCompanyJournalEntry",
      "InterCompanyTransferOrder",
      "InventoryAdjustment",
      "InventoryCostRevaluation",
      "InventoryCount",
      "InventoryDistribution",
      "InventoryTransfer",
      "InventoryWorksheet",
      "Invoice",
      "ItemFulfillment",
      "ItemReceipt",
      "JournalEntry",
      "Opportunity",
      "PaycheckJournal",
      "Payment",
      "PurchaseOrder",
      "Quote",
      "ReturnAuthorization",
      "SalesOrder",
      "SalesTaxPayment",
      "StatementCharge",
      "Transfer",
      "TransferOrder",
      "VendorBill",
      "VendorCredit",
      "VendorPayment",
      "VendorReturnAuthorization",
      "WorkOrder",
      "WorkOrderIssue",
      "WorkOrderCompletion",
      "WorkOrderClose"
  };
  
  /**
   * Empty entries keep the positions aligned with transactionTypes.
   */
  protected static String[] transactionSearchTypes = new String[] {
      "_assemblyBuild",
      "_assemblyUnbuild",
      "_bill",
      "",
      "_billPayment",
      "_binWorksheet",
      "_binTransfer",
      "_cashRefund",
      "_cashSale",
      "",
      "_check",
      "",
      "",
      "_creditMemo",
      "",
      "_customerDeposit",
      "_customerRefund",
      "_customerPayment",
      "_deposit",
      "_depositApplication",
      "_estimate",
      "_expenseReport",
      "interCompanyJournalEntry",
      "interCompanyTransferOrder",
      "_inventoryAdjustment",
      "",
      "",
      "",
      "_inventoryTransfer",
      "",
      "_invoice",
      "_itemFulfillment",
      "_itemReceipt",
      "_journal",
      "_opportunity",
      "_paycheckJournal",
      "_payment",
      "_purchaseOrder",
      "",
      "_returnAuthorization",
      "_salesOrder",
      "",
      "",
      "",
      "_transferOrder",
      "_vendorBill",
      "_vendorCredit",
      "_vendorPayment",
      "_vendorReturnAuthorization",
      "_workOrder",
      "_workOrderIssue",
      "_workOrderCompletion",
      "_workOrderClose"
  };
  
  /**
   * Only record types that have a body type get a non-empty entry here. Three names differ from
   * the record name: JournalEntry gives Journal, PurchaseOrder gives Purchase and SalesOrder gives
   * Sale.
   */
  protected static String[] transactionBodyTypes = new String[] {
      "AssemblyBuild",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "CustomerPayment",
      "Deposit",
      "",
      "",
      "ExpenseReport",
      "",
      "",
      "InventoryAdjustment",
      "",
      "",
      "",
      "",
      "",
      "",
      "ItemFulfillment",
      "ItemReceipt",
      "Journal",
      "Opportunity",
      "",
      "",
      "Purchase",
      "",
      "",
      "Sale",
      "",
      "",
      "",
      "TransferOrder",
      "",
      "",
      "VendorPayment",
      "",
      "",
      "",
      "",
      ""
  };
  
  /**
   * The five item arrays are parallel, 24 entries each, with index i describing itemTypes[i].
   * Several item types share an internal name and differ only by suffix; for example, the three
   * NonInventory items all map to _nonInventoryItem, with _forPurchase, _forResale and _forSale.
   */
  protected static String[] itemTypes = new String[] {
      "AssemblyItem",
      "DescriptionItem",
      "DiscountItem",
      "DownloadItem",
      "GiftCertificateItem",
      "InventoryItem",
      "ItemGroup",
      "KitItem",
      "LotNumberedAssemblyItem",
      "LotNumberedInventoryItem",
      "MarkupItem",
      "NonInventoryPurchaseItem",
      "NonInventoryResaleItem",
      "NonInventorySaleItem",
      "OtherChargePurchaseItem",
      "OtherChargeResaleItem",
      "OtherChargeSaleItem",
      "PaymentItem",
      "SerializedAssemblyItem",
      "SerializedInventoryItem",
      "ServicePurchaseItem",
      "ServiceResaleItem",
      "ServiceSaleItem",
      "SubtotalItem"
  };
  
  /**
   * Lot-numbered and serialized items share the internal name of the plain assembly or inventory
   * item, so AssemblyItem, LotNumberedAssemblyItem and SerializedAssemblyItem all give _assembly;
   * among these arrays only itemCostingMethods tells them apart.
   */
  protected static String[] itemSearchTypes = new String[] {
      "_assembly",
      "_description",
      "_discount",
      "_downloadItem",
      "_giftCertificateItem",
      "_inventoryItem",
      "_itemGroup",
      "_kit",
      "_assembly",
      "_inventoryItem",
      "_markup",
      "_nonInventoryItem",
      "_nonInventoryItem",
      "_nonInventoryItem",
      "_otherCharge",
      "_otherCharge",
      "_otherCharge",
      "_payment",
      "_assembly",
      "_inventoryItem",
      "_service",
      "_service",
      "_service",
      "_subtotal"
  };
  
  /**
   * Non-empty only for the NonInventory, OtherCharge and Service items, where the suffix picks
   * purchase, resale or sale.
   */
  protected static String[] itemSubtypes = new String[] {
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "_forPurchase",
      "_forResale",
      "_forSale",
      "_forPurchase",
      "_forResale",
      "_forSale",
      "",
      "",
      "",
      "_forPurchase",
      "_forResale",
      "_forSale",
      ""
  };
  
  /**
   * An entry may hold several methods separated by commas: the plain assembly and inventory items
   * list four, the lot-numbered and serialized items one each, and every other item none.
   */
  protected static String[] itemCostingMethods = new String[] {
      "_standard,_average,_lifo,_fifo",
      "",
      "",
      "",
      "",
      "_standard,_average,_lifo,_fifo",
      "",
      "",
      "_lotNumbered",
      "_lotNumbered",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "_serialized",
      "_serialized",
      "",
      "",
      "",
      ""
  };
  
  /**
   * Twenty-four entries, the same length as the other item arrays.
   */
  protected static String[] emptyNames = new String[] {
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      ""
  };
  
  /**
   * Used by executeBatch when the batchsize setting is empty. Left at 0, the per-batch check there
   * never matches, so every record goes out in the single call made after the loop.
   */
  protected static int defaultBatchSize;
  /**
   * Cleared before each opContext.call and read right after it.
   */
  protected Vector results = new Vector();
  /**
   * Null until commonSetup runs; every context call in this class goes through it.
   */
  protected RSBContext opContext = null;
  protected RSBItem callItem = null;
  /**
   * The connection item from the language service; its version, batchsize and useasyncservices
   * attributes steer schema lookup, namespace URNs and batching.
   */
  protected RSBItem settings = null;
  // The same objects under the names the subclasses read them by.
  protected RSBItem request, args, requestItem, config, connectionSettings, connectionItem;
  /**
   * Aliases of results; they keep naming the same object because results is only cleared and
   * refilled, never reassigned.
   */
  protected Vector resultItems = results, items = results;

  /**
   * Must run before any other method, because the others read opContext, callItem and
   * settings. callItem starts as a copy of the input item and is passed to every column
   * and batch call. settings is read from the language service only after the connection has
   * been set up.
   */
  protected void commonSetup(RSBContext context) throws RSBException {
    this.opContext = context;
    // callItem is a new item from the context; later calls set query:table, pusherrors and record
    // on it before passing it to the context.
    this.callItem = context.createItem();

    Utils.copyItem(context.getInputItem(), callItem, false);
    Connection.setupConnection(context, callItem); 
    settings = ((RSBLanguageService)context.getService("language.service")).getItem("_connection");
    // From here on the alias fields name the same two items, so a change made through one name
    // shows through every other.
    request = args = requestItem = callItem;
    config = connectionSettings = connectionItem = settings;
  }
  
  /**
   * Loads every defined type of the configured schema version and returns the first complex type
   * whose base type is named Record and whose name equals table ignoring case, so "salesorder"
   * finds a type named "SalesOrder". Hashtable order decides between several matches, and no match
   * is a 500 error.
   */
  protected DefinedType getTableModel (String table) throws RSBException {
    Hashtable definedTypeTemplates = null;

    // A new SchemaReader for the configured version supplies the type table; setChildBasetypes
    // builds its own readers for the same version.
    definedTypeTemplates = (new SchemaReader(opContext, settings.getAttr("version"))).getDefinedTypes();
    
    Enumeration typeNames;
    DefinedType foundType = null;
    

    synchronized (SchemaReader.definedTypesLock) {
      typeNames = definedTypeTemplates.keys();
    }
    while (typeNames.hasMoreElements()){
      DefinedType definedType = (DefinedType)definedTypeTemplates.get(typeNames.nextElement());
      if (definedType.baseType != null && definedType.baseType.name.equals("Record") && definedType instanceof ComplexType && table.equalsIgnoreCase(definedType.name)) {
        foundType = definedType;
        break;
      } 
    }
    
    if (foundType == null) {
      throw new RSBException("500", "Unable to find a definition for " + table + ".");
    } else {
      // Only the found type's attributes are resolved, and through recursion their children and
      // base chains; its elements are left as they are.
      setChildBasetypes(((ComplexType)foundType).attributes);
    }
    return foundType;
  }
  
  /**
   * Fills each node's missing base type from the schema, keyed by baseTypePrefix, a space and
   * baseTypeName: prefix "a" with name "B" gives "a B". It then does the same for the children of
   * every base type in the chain and of the node itself. Nodes that already have a base type, or
   * have no name, keep what they have.
   */
  private void setChildBasetypes (Vector definedTypes) throws RSBException {
    for (int i = 0; i < definedTypes.size(); i++) {
      DefinedType definedType = (DefinedType)definedTypes.elementAt(i);
      // A node is filled only when its base type name is set and that prefixed key exists; a
      // missing key is not an error and leaves baseType null.
      if (definedType.baseType == null && !Utils.isNullOrEmpty(definedType.baseTypeName) && (new SchemaReader(opContext, settings.getAttr("version"))).getDefinedTypes().containsKey(definedType.baseTypePrefix + " " + definedType.baseTypeName))
        definedType.baseType = (DefinedType)(new SchemaReader(opContext, settings.getAttr("version"))).getDefinedTypes().get(definedType.baseTypePrefix + " " + definedType.baseTypeName);
      
      // Follows the base chain while each link is complex, recursing into that link's children, so
      // types inherited several levels deep are resolved too.
      boolean notFinished = true;
      DefinedType temp = definedType;
      while (notFinished) {
        if (temp.baseType != null && temp.baseType instanceof ComplexType) {
          ComplexType cTemp = (ComplexType)temp.baseType;
          
          setChildBasetypes(cTemp.elements);
          setChildBasetypes(cTemp.attributes);
          
          temp = cTemp;
        } else {
          notFinished = false;
        } 
      } 
      // The node's own children are resolved last, after its base chain.
      if (definedType instanceof ComplexType) {
        ComplexType typedValue = (ComplexType)definedType;
        setChildBasetypes(typedValue.elements);
        setChildBasetypes(typedValue.attributes);
      } 
    } 
  }
  
  /**
   * Returns the names in ascending String.compareTo order by insertion: each name goes before the
   * first entry it sorts below, else at the end. Upper case sorts before lower case, and equal
   * names keep input order. For "b", "A", "a" the vector grows as [b], then [A, b], then [A, a,
   * b]; an empty array gives an empty vector.
   */
  private Vector sortAttrs(String[] attrs) {
    Vector sortedVector = new Vector();
    
    for (int i = 0; i < attrs.length; i++) {
      String attrName = attrs[i];
      boolean had = false;
      for (int j = 0; j < sortedVector.size(); j++) {
        if (attrName.compareTo((String)sortedVector.elementAt(j)) < 0) {
          sortedVector.insertElementAt(attrName, j);
          had = true;
          break;
        } 
      } 
      if (!had)
        sortedVector.add(attrName); 
    } 
    return sortedVector;
  }
  
  /**
   * Builds one record's template: a copy of the schema root into which every row attribute that
   * names a known column is inserted as a labelled node. Attributes are taken in sorted order, so
   * nodes are added in that order. Columns with no InternalColumnName are skipped, and the
   * returned tree still carries "#n" names for repeated nodes, which getRecordsXML strips with
   * fixNames.
   */
  protected DefinedType populateTemplateFromRSBItem (RSBItem item, Hashtable columnsTemplate, DefinedType documentTypeSchema) throws RSBException {
    ComplexType newRoot = new ComplexType();
    // The row's nodes are added to this copy, and documentTypeSchema is passed along as the tree
    // to look names up in.
    documentTypeSchema.copyTo(newRoot);

    Vector attrs = sortAttrs(item.listAttrs());
    
    for (int i = 0; i < attrs.size(); i++) {
      String attrName = "";
      RSBItem columnItem = null;
      // Row attribute names are matched against columnsTemplate keys as they are, and
      // getRecordsXML stores those keys in lower case; attributes with no matching column are
      // skipped.
      if (columnsTemplate.containsKey(attrs.elementAt(i))) {
        columnItem = (RSBItem)columnsTemplate.get(attrs.elementAt(i));
      } else {
        continue;
      } 
      // Values are read under the name derived from ColumnName, which need not equal the row
      // attribute name used for the lookup above.
      attrName = Utils.toAttrName(columnItem.getAttr("ColumnName"));
      String documentPath = columnItem.getAttr("InternalColumnName");
      if (Utils.isNullOrEmpty(documentPath))
        continue; 
      // InternalColumnName is a comma-separated path through the schema, where a segment may carry
      // a ".part" naming one of its attributes.
      String[] paths = documentPath.split(",");
      String path = documentPath;
      String append = "";
      String temp = "";
      boolean hadMulti = false;
      // Find the shortest leading part of the path that may occur more than once.
      for (int pathCount = 0; pathCount < paths.length; pathCount++) {
        if (temp.length() > 0)
          temp = temp + ","; 
        temp = temp + paths[pathCount];
        if (hasMultipleOccurance(temp, documentTypeSchema)) {
          hadMulti = true;
          path = temp;
          // append keeps the rest of the path after the repeating part, with its leading comma:
          // for "a,b,c" where b repeats, path is "a,b" and append is ",c".
          if (path.length() < documentPath.length())
            append = documentPath.substring(path.length()); 
          break;
        } 
      } 
      // Each value of a repeating column becomes its own node: with two values the paths are
      // "a,b#1,c" and "a,b#2,c", so the values land in separate b nodes.
      if (hadMulti) {
        for (int j = 0; j < item.getAttrCount(attrName); j++)
          insertAtEndOfTemplate(newRoot, documentTypeSchema, (path + "#" + (j + 1) + append).split(","), item.getAttr(attrName, j), columnItem.getAttr("internaltype")); 
        continue;
      } 
      // A column with no repeating part contributes only its first value.
      insertAtEndOfTemplate(newRoot, documentTypeSchema, documentPath.split(","), item.getAttr(attrName, 0), columnItem.getAttr("internaltype"));
    } 
    
    return newRoot;
  }
  
  /**
   * Builds the prefix:customFieldList block for the row's custom columns, or an empty string when
   * the row has none of them. Simple types are written inline in column order; select-style fields
   * are gathered per element through updateElement and written after all inline fields, in
   * Hashtable order.
   */
  protected String getCustomFieldXML(RSBItem item, Vector customColumns, String prefix) throws RSBException {
    StringBuilder builder = new StringBuilder();

    Hashtable values = new Hashtable();
    
    for (int i = 0; i < customColumns.size(); i++) {
      RSBItem column = (RSBItem)customColumns.elementAt(i);
      
      String name = Utils.toAttrName(column.getAttr("ColumnName"));
      
      // Columns the row has no value for add nothing, not even the list's opening tag.
      if (item.getAttrCount(name) > 0) {
        String path = column.getAttr("InternalColumnName");
        String dataType = column.getAttr("SystemDataType");
        String value = item.getAttr(name, 0);
        
        // Boolean values are normalised to the literal true or false before being written.
        if (dataType.equalsIgnoreCase("boolean"))
          value = Utils.parseBoolean(value, false) ? "true" : "false"; 
        // Dates and date-times are converted to UTC and written as yyyy-MM-ddTHH:mm:ss with a
        // trailing Z.
        if (dataType.equalsIgnoreCase("datetime") || dataType.equalsIgnoreCase("date")) {
          String formatter = "yyyy-MM-dd'T'HH:mm:ss";
            
          DateTimeValue ts = DateTimeValue.parse(value).toUtc();
          value = ts.format(formatter) + "Z";
        } 
        
        // The opening tag goes in with the first custom value of any kind, so a row with only
        // select fields still gets it before they are appended.
        if (builder.length() == 0)
          builder.append("        <"+prefix+":customFieldList>\r\n");
        String customRecordRef = "";
        String internalType = column.getAttr("internaltype");
        // List records, documents and images are references: a bare field path gets ",name" so the
        // value fills the reference's name, while a path such as "f.internalid" sets its internal
        // id instead.
        if (internalType.equals("_listRecord") || internalType.equals("_document") || internalType.equals("_image")) {
          customRecordRef = "SelectCustomFieldRef";
          if (path.indexOf(",") == -1 && path.indexOf(".") == -1){
            path += ",name"; 
          }
          updateElement(path, values, value, column.getAttr("internalid"), customRecordRef);
        } else {
          // Any internal type not listed in this chain is sent as a StringCustomFieldRef.
          if (internalType.equals("_datetime") || internalType.equals("_date") || internalType.equals("_timeOfDay")) { 
            customRecordRef = "DateCustomFieldRef";
          } else if (internalType.equals("_currency") || internalType.equals("_decimalNumber") || internalType.equals("_percent")) {
            customRecordRef = "DoubleCustomFieldRef";
          } else if (internalType.equals("_checkBox")) {
            customRecordRef = "BooleanCustomFieldRef";
          } else if (internalType.equals("_integerNumber")) {
            customRecordRef = "LongCustomFieldRef";
          } else {
            customRecordRef = "StringCustomFieldRef";
          } 

          // The value is XML-encoded, and the column's internalid becomes the customField's
          // internalId attribute.
          builder.append(String.format("          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\"><platformCore:value>%3$s</platformCore:value></platformCore:customField>\r\n", new Object[] { column.getAttr("internalid"), customRecordRef, Utils.xmlEncode(value) }));
        } 
      } 
    } 
    
    // One customField per referenced element; a reference attribute left empty is omitted from the
    // value tag.
    Enumeration keys = values.keys();
    
    while (keys.hasMoreElements()) {
      RecordRef refElement = (RecordRef)values.get(keys.nextElement());
      String internalId = "";
      String externalId = "";
      String typeId = "";
      String name = "";
      if (!refElement.internalId.equals(""))
        internalId = "platformCore:internalId=\"" + Utils.xmlEncode(refElement.internalId) + "\" "; 
      if (!refElement.externalId.equals(""))
        externalId = "platformCore:externalId=\"" + Utils.xmlEncode(refElement.externalId) + "\" "; 
      if (!refElement.type.equals(""))
        typeId = "platformCore:typeId=\"" + Utils.xmlEncode(refElement.type) + "\" "; 
      if (!refElement.name.equals(""))
        name = "<platformCore:name>" + Utils.xmlEncode(refElement.name) + "</platformCore:name>"; 
      // fieldId and refType come from the first column that created this reference in
      // updateElement.
      builder.append(String.format("          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\">\r\n", new Object[] { refElement.fieldId, refElement.refType }));
      builder.append(String.format("            <platformCore:value %1$s%2$s%3$s>%4$s</platformCore:value>\r\n", new Object[] { internalId, externalId, typeId, name }));
      builder.append("          </platformCore:customField>\r\n");
    } 
    // The closing tag is added only when something was written.
    if (builder.length() > 0)
      builder.append("        </"+prefix+":customFieldList>\r\n"); 
    return builder.toString();
  }
  
  /**
   * Returns one platformMsgs:record XML string per data row, built in two passes: first each row
   * is merged into a copy of template and its custom-field block is built, then each tree is
   * rendered. Columns flagged iscustom go only into the custom block; the rest are keyed by
   * lower-case column name for populateTemplateFromRSBItem. recordName CustomRecord switches to
   * the wrapper that adds a recType element.
   */
  protected Vector getRecordsXML(Vector columns, DefinedType template, Vector data, String recordName, String namespaceTag, String recordType, String internalId) throws RSBException {
    Vector records = new Vector();
    Vector definedTypeTemplates = new Vector();
    Vector customFieldXml = new Vector();
    Hashtable columnsTemplate = new Hashtable();
    Vector customColumns = new Vector();
    
    for (int i = 0; i < columns.size(); i++) {
      RSBItem columnItem = (RSBItem)columns.elementAt(i);
      if (Utils.parseBoolean(columnItem.getAttr("iscustom"), false)) {
        customColumns.add(columnItem);
      } else {
        columnsTemplate.put(columnItem.getAttr("columnname").toLowerCase(), columnItem);
      } 
    } 
    
    // fixNames runs after the custom block is built and before rendering, so the rendered tags
    // carry no "#n" suffix.
    for (int i = 0; i < data.size(); i++) {
      RSBItem queryResult = (RSBItem)data.elementAt(i);
      DefinedType newDefinedType = populateTemplateFromRSBItem(queryResult, columnsTemplate, template);
      
      // The custom block uses the prefix of the row's tree, the same prefix the record tag's
      // xsi:type uses.
      String tempCustomXml = getCustomFieldXML(queryResult, customColumns, newDefinedType.prefix);
      fixNames(newDefinedType);
      definedTypeTemplates.add(newDefinedType);
      customFieldXml.add(tempCustomXml);
    } 
    
    DefinedType definedType = null;
    Hashtable prefixToNamespaceTable = new Hashtable();
    // The three platform prefixes stay in scope for every record, so nodes in them get no xmlns
    // declaration; with version X the core namespace takes the urn:core_X form.
    prefixToNamespaceTable.put("platformMsgs", String.format("urn:messages_%1$s.platform.webservices.netsuite.com", new Object[] { settings.getAttr("version") }) );
    prefixToNamespaceTable.put("platformCore", String.format("urn:core_%1$s.platform.webservices.netsuite.com", new Object[] { settings.getAttr("version") }));
    prefixToNamespaceTable.put("platformCommon", String.format("urn:common_%1$s.platform.webservices.netsuite.com", new Object[] { settings.getAttr("version") }));
    
    for (int recordCount = 0; recordCount < definedTypeTemplates.size(); recordCount++) {
      StringBuilder builder = new StringBuilder();
      definedType = (DefinedType)definedTypeTemplates.elementAt(recordCount);
      String customXML = (String)customFieldXml.elementAt(recordCount);
      // The record's own prefix is put in scope because the record tag declares it; the entry is
      // overwritten per record and never removed.
      prefixToNamespaceTable.put(definedType.prefix, definedType.namespace);
      String recordText = "";
      if (definedType instanceof ComplexType) {
        ComplexType cdt = (ComplexType)definedType;
        // The schema's attributes vectors hold child elements: each is rendered as a nested tag
        // with eight spaces of indent.
        for (int j = 0; j < cdt.attributes.size(); j++) {
          DefinedType temp = (DefinedType)cdt.attributes.elementAt(j);
          builder.append(buildXMLAggregate(temp, "        ", prefixToNamespaceTable, true));
        } 
        // Labelled members of the elements vector become platformCore attributes on the record
        // tag, written unencoded.
        for (int j = 0; j < cdt.elements.size(); j++) {
          DefinedType temp = (DefinedType)cdt.elements.elementAt(j);
          if (!Utils.isNullOrEmpty(temp.label))
            recordText = recordText + " platformCore:" + temp.name + "=\"" + temp.label + "\""; 
        } 
      } 
      String insertIdValue = "";
      
      // The internal id comes from the operation's input, not from the row, so every record built
      // by this call carries the same one; with no input it is left out.
      if (!Utils.isNullOrEmpty(opContext.getInput("internalid")))
        insertIdValue = "internalId=\"" + opContext.getInput("internalid") + "\""; 
      if (!recordName.equals("CustomRecord")) {
        recordText = String.format("      <platformMsgs:record %1$s xsi:type=\"%2$s:%3$s\" xmlns:%4$s=\"%5$s\"%6$s>\r\n%7$s%8$s      </platformMsgs:record>\r\n", new Object[] { insertIdValue, definedType.prefix, recordName, definedType.prefix, namespaceTag, recordText, builder.toString(), customXML.toString() });
      } else {
        // The custom-record wrapper adds recType, naming recordType with internal id internalId,
        // before the body and custom fields.
        recordText = String.format("      <platformMsgs:record %1$s xsi:type=\"%2$s:%3$s\" xmlns:%4$s=\"%5$s\">\r\n        <%6$s:recType internalId=\"%7$s\"><platformCore:name>%8$s</platformCore:name></%9$s:recType>\r\n%10$s%11$s      </platformMsgs:record>\r\n", new Object[] { insertIdValue, definedType.prefix, recordName, definedType.prefix, namespaceTag, definedType.prefix, internalId, recordType, definedType.prefix, builder.toString(), customXML.toString() });
      } 

      records.add(recordText);
    } 
    return records;
  }
  
  /**
   * Renders one template node and its subtree as indented XML. With includeTag the node's start
   * and end tags are written, otherwise only its content. A label means a leaf: plain labels are
   * XML-encoded, while nillable labels, set for aggregate columns by insertAtEndOfTemplate,
   * already hold rendered XML and are written raw. For prefix p, name n and label v the result is
   * <p:n>v</p:n> followed by CRLF.
   */
  private String buildXMLAggregate(DefinedType template, String tabPrefix, Hashtable prefixToNamespaceTable, boolean includeTag) {
    Vector prefixesToRemove = new Vector();
    StringBuilder myBuilder = new StringBuilder();
    String prefix = "";
    prefix = template.prefix;
    if (includeTag) {
      // A prefix declared here is noted so it leaves the table when this element closes, keeping
      // the declaration scoped to this subtree.
      String namespaceText = getNamespaceAttrsXML(template, prefixToNamespaceTable);
      if (namespaceText.length() > 0)
        prefixesToRemove.add(prefix); 
      String typeAttr = "";
      // xsi:type is written for schema types outside the xsd prefix; built-in xsd types get none.
      if (!Utils.isNullOrEmpty(template.typeName) && !Utils.isNullOrEmpty(template.typePrefix) && !template.typePrefix.equals("xsd"))
        typeAttr = typeAttr + " xsi:type=\"" + template.typePrefix + ":" + template.typeName + "\"";
      myBuilder.append(tabPrefix + "<" + prefix + ":" + template.name + namespaceText + typeAttr);
      myBuilder.append(appendAttrsXML(template, prefixToNamespaceTable, prefixesToRemove));
      myBuilder.append(">");
    } 
    if (template.label.length() > 0) {
      if (!template.nillable) {
        myBuilder.append(Utils.xmlEncode(template.label));
      } else {
        // Raw XML is followed by the indent so the closing tag lines up with the opening one.
        myBuilder.append(template.label + tabPrefix);
      } 
    } else {
      // Without a label the node's own children are rendered first, two spaces deeper.
      boolean hasChild = false;
      if (template instanceof ComplexType) {
        ComplexType cdt = (ComplexType)template;
        for (int j = 0; j < cdt.attributes.size(); j++) {
          DefinedType temp = (DefinedType)cdt.attributes.elementAt(j);
          if (j == 0)
            myBuilder.append("\r\n"); 
          myBuilder.append(buildXMLAggregate(temp, "  " + tabPrefix, prefixToNamespaceTable, true));
          hasChild = true;
        } 
      } 
      // Only the direct base type's children are added here, after the node's own.
      if (template.baseType != null && template.baseType instanceof ComplexType) {
        ComplexType cdt = (ComplexType)template.baseType;
        for (int j = 0; j < cdt.attributes.size(); j++) {
          DefinedType temp = (DefinedType)cdt.attributes.elementAt(j);
          if (j == 0)
            myBuilder.append("\r\n"); 
          myBuilder.append(buildXMLAggregate(temp, "  " + tabPrefix, prefixToNamespaceTable, true));
          hasChild = true;
        } 
      } 
      // The indent before the closing tag is added only when children were written on their own
      // lines.
      if (includeTag && hasChild)
        myBuilder.append(tabPrefix); 
    } 
    if (includeTag)
      myBuilder.append("</" + prefix + ":" + template.name + ">\r\n"); 
    // Undoing the declarations made here once the subtree is closed lets a later sibling in the
    // same prefix declare it again.
    for (int i = 0; i < prefixesToRemove.size(); i++)
      prefixToNamespaceTable.remove(prefixesToRemove.elementAt(i)); 
    return myBuilder.toString();
  }
  
  /**
   * Collects the XML attributes of a start tag from labelled members of the elements vector, base
   * types first, so inherited attributes precede the node's own. Each is written as
   * prefix:name="label" with the label unencoded.
   */
  private String appendAttrsXML(DefinedType template, Hashtable prefixToNamespaceTable, Vector prefixesToRemove) {
    StringBuilder myBuilder = new StringBuilder();
    if (template.baseType != null)
      myBuilder.append(appendAttrsXML(template.baseType, prefixToNamespaceTable, prefixesToRemove)); 
    if (template instanceof ComplexType) {
      ComplexType cdt = (ComplexType)template;
      for (int j = 0; j < cdt.elements.size(); j++) {
        DefinedType temp = (DefinedType)cdt.elements.elementAt(j);
        if (!Utils.isNullOrEmpty(temp.label)) {
          // For the top node the caller has just put its prefix in the table, so this holds there;
          // for a base type it holds only if the base's prefix is in scope.
          if (prefixToNamespaceTable.containsKey(template.prefix)) {
            String namespaceText = getNamespaceAttrsXML(temp, prefixToNamespaceTable);
            myBuilder.append(namespaceText);
            // A prefix this attribute declares leaves the table when its element closes.
            if (namespaceText.length() > 0)
              prefixesToRemove.add(temp.prefix);
          } 
          myBuilder.append(" " + temp.prefix + ":" + temp.name + "=\"" + temp.label + "\"");
        } 
      } 
    } 
    return myBuilder.toString();
  }
  
  /**
   * Returns the xmlns attribute text for the node's prefix and registers the prefix, or an empty
   * string when the prefix is already registered. Callers that get a non-empty result remove the
   * prefix again when their element closes.
   */
  private String getNamespaceAttrsXML(DefinedType template, Hashtable prefixToNamespaceTable) {
    String uri = template.namespace;
    String prefix = template.prefix;
    
    String ret = "";
    // Declares the namespace only when the prefix is not yet in scope.
    if (!prefixToNamespaceTable.containsKey(prefix)) {
      prefixToNamespaceTable.put(prefix, uri);
      ret = " xmlns:" + prefix + "=\"" + template.namespace + "\"";
    } 
    return ret;
  }
  
  /**
   * Cuts every name in the whole tree at its first "#": elements, attributes and the base chain.
   * "item#2" becomes "item"; a name starting with "#" stays whole because the cut needs the "#"
   * past position 0.
   */
  protected void fixNames(DefinedType template) {
    if (template.name.indexOf("#") > 0)
      template.name = template.name.substring(0, template.name.indexOf("#")); 
    if (template instanceof ComplexType) {
      ComplexType cdt = (ComplexType)template;
      for (int j = 0; j < cdt.elements.size(); j++) {
        DefinedType temp = (DefinedType)cdt.elements.elementAt(j);
        fixNames(temp);
      } 
      for (int j = 0; j < cdt.attributes.size(); j++) {
        DefinedType temp = (DefinedType)cdt.attributes.elementAt(j);
        fixNames(temp);
      } 
    } 
    if (template.baseType != null)
      fixNames(template.baseType); 
  }
  
  /**
   * Builds one record XML string per input row directly from the column list, without a schema
   * tree. Plain columns become platformInsert elements in column order, reference columns become
   * platformInsert elements after them, and custom columns form a platformInsert:customFieldList
   * at the end. The platformInsert prefix is bound to namespaceTag on each record tag.
   */
  protected Vector getCustomRecordsXML(Vector columns, String recordName, String namespaceTag, String recordType, String internalId, Vector inputs) throws RSBException {
    Vector returnVector = new Vector();
    
    for (int i = 0; i < inputs.size(); i++) {
      Hashtable bodyFields = new Hashtable();
      Hashtable customFields = new Hashtable();
      StringBuilder sXML = new StringBuilder();
      StringBuilder customXMLBuilder = new StringBuilder();
      RSBItem input = (RSBItem)inputs.elementAt(i);
      String insertIdValue = "";
      // The row's internalid is written as it is and its externalid XML-encoded; both become
      // attributes of the record tag.
      if (!Utils.isNullOrEmpty(input.getAttr("internalid")))
        insertIdValue = "internalId=\"" + input.getAttr("internalid") + "\""; 
      if (!Utils.isNullOrEmpty(input.getAttr("externalid")))
        insertIdValue += " externalId=\"" + Utils.xmlEncode(input.getAttr("externalid")) + "\"";
      for (int j = 0; j < columns.size(); j++) {
        RSBItem columnItem = (RSBItem)columns.elementAt(j);
        String originalColumnName = columnItem.getAttr("ColumnName");
        // A column is used only when the input has an attribute under its converted name; the internalId and externalId are the record's attributes.
        if (input.getAttr(Utils.toAttrName(originalColumnName)) != null && !originalColumnName.matches("(?i)internalId|externalId")) {
          String temp = input.getAttr(Utils.toAttrName(originalColumnName));
          String dataType = columnItem.getAttr("SystemDataType");
          String path = columnItem.getAttr("InternalColumnName");
          
          // Same normalisation as getCustomFieldXML: booleans to true or false, dates to UTC with
          // a Z suffix.
          if (dataType.equalsIgnoreCase("boolean"))
            temp = Utils.parseBoolean(temp, false) ? "true" : "false"; 
          if (dataType.equalsIgnoreCase("datetime") || dataType.equalsIgnoreCase("date")) {
            String formatter = "yyyy-MM-dd'T'HH:mm:ss";
              
            DateTimeValue ts = DateTimeValue.parse(temp).toUtc();
            temp = ts.format(formatter) + "Z";
          } 
          if (!Utils.parseBoolean(columnItem.getAttr("iscustom"), false)) {
            // A path with "_", "." or "," names part of a reference; it is collected in bodyFields
            // and written after the loop. Any other path is a plain element: path "memo" with
            // value "x" gives <platformInsert:memo>x</platformInsert:memo>.
            if (path.indexOf("_") != -1 || path.indexOf(".") != -1 || path.indexOf(",") != -1) {
              updateElement(path, bodyFields, temp, "", "");
              continue;
            } 
            sXML.append(String.format("        <platformInsert:%1$s>%2$s</platformInsert:%1$s>\r\n", new Object[] { path, Utils.xmlEncode(temp) }));
            continue;
          } 
          // As in getCustomFieldXML, the list opens with the first custom value.
          if (customXMLBuilder.length() == 0)
            customXMLBuilder.append("        <platformInsert:customFieldList>\r\n"); 
          
          String customRecordRef = "";
          String internalType = columnItem.getAttr("internaltype");
          // Select-style custom fields get ",name" when the path has no separator and are written
          // from customFields after the loop.
          if (internalType.equals("_listRecord") || internalType.equals("_document") || internalType.equals("_image")) {
            customRecordRef = "SelectCustomFieldRef";
            if (path.indexOf(",") == -1 && path.indexOf(".") == -1)
              path += ",name"; 
            updateElement(path, customFields, temp, columnItem.getAttr("internalid"), customRecordRef);
            continue;
          } 
          if (internalType.equals("_datetime") || internalType.equals("_date") || internalType.equals("_timeOfDay")) { 
            customRecordRef = "DateCustomFieldRef";
          } else if (internalType.equals("_currency") || internalType.equals("_decimalNumber") || internalType.equals("_percent")) {
            customRecordRef = "DoubleCustomFieldRef";
          } else if (internalType.equals("_checkBox")) {
            customRecordRef = "BooleanCustomFieldRef";
          } else if (internalType.equals("_integerNumber")) {
            customRecordRef = "LongCustomFieldRef";
          } else {
            customRecordRef = "StringCustomFieldRef";
          } 

          customXMLBuilder.append(String.format("          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\"><platformCore:value>%3$s</platformCore:value></platformCore:customField>\r\n", new Object[] { columnItem.getAttr("internalid"), customRecordRef, Utils.xmlEncode(temp) }));
        } 
      } 
      Enumeration keys = customFields.keys();
      
      while (keys.hasMoreElements()) {
        RecordRef refElement = (RecordRef)customFields.get(keys.nextElement());
        String internalIdAttr = "";
        String externalId = "";
        String typeId = "";
        String name = "";
        if (!refElement.internalId.equals(""))
          internalIdAttr = "platformCore:internalId=\"" + Utils.xmlEncode(refElement.internalId) + "\" "; 
        if (!refElement.externalId.equals(""))
          externalId = "platformCore:externalId=\"" + Utils.xmlEncode(refElement.externalId) + "\" "; 
        if (!refElement.type.equals(""))
          typeId = "platformCore:typeId=\"" + Utils.xmlEncode(refElement.type) + "\" "; 
        if (!refElement.name.equals(""))
          name = "<platformCore:name>" + Utils.xmlEncode(refElement.name) + "</platformCore:name>"; 
        customXMLBuilder.append(String.format("          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\">\r\n", new Object[] { refElement.fieldId, refElement.refType }));
        customXMLBuilder.append(String.format("            <platformCore:value %1$s%2$s%3$s>%4$s</platformCore:value>\r\n", new Object[] { internalIdAttr, externalId, typeId, name }));
        customXMLBuilder.append("          </platformCore:customField>\r\n");
      } 
      if (customXMLBuilder.length() > 0)
        customXMLBuilder.append("        </platformInsert:customFieldList>\r\n"); 
      // Body references follow the plain body elements already in sXML; here the reference
      // attribute is platformCore:type, whereas custom references use platformCore:typeId.
      Enumeration objVals = bodyFields.keys();
      
      while (objVals.hasMoreElements()) {
        RecordRef ref = (RecordRef)bodyFields.get(objVals.nextElement());
        String internalIdAttr = "";
        String externalId = "";
        String type = "";
        String name = "";
        if (!ref.internalId.equals(""))
          internalIdAttr = "platformCore:internalId=\"" + Utils.xmlEncode(ref.internalId) + "\" "; 
        if (!ref.externalId.equals(""))
          externalId = "platformCore:externalId=\"" + Utils.xmlEncode(ref.externalId) + "\" "; 
        if (!ref.type.equals(""))
          type = "platformCore:type=\"" + Utils.xmlEncode(ref.type) + "\" "; 
        if (!ref.name.equals(""))
          name = "<platformCore:name>" + Utils.xmlEncode(ref.name) + "</platformCore:name>"; 
        sXML.append(String.format("        <platformInsert:%1$s %2$s%3$s%4$s>%5$s</platformInsert:%1$s>\r\n", new Object[] { ref.element, internalIdAttr, externalId, type, name }));
      } 
      
      // The plain elements and references are wrapped in the record tag, followed by the custom
      // field list.
      if (!recordName.equals("CustomRecord")) {
        sXML = new StringBuilder(String.format("      <platformMsgs:record %1$s xsi:type=\"platformInsert:%2$s\" xmlns:platformInsert=\"%3$s\">\r\n%4$s%5$s      </platformMsgs:record>\r\n", new Object[] { insertIdValue, recordName, namespaceTag, sXML.toString(), customXMLBuilder.toString() }));
      } else {
        sXML = new StringBuilder(String.format("      <platformMsgs:record %1$s xsi:type=\"platformInsert:%2$s\" xmlns:platformInsert=\"%3$s\">\r\n        <platformInsert:recType internalId=\"%4$s\"><platformCore:name>%5$s</platformCore:name></platformInsert:recType>\r\n%6$s%7$s      </platformMsgs:record>\r\n", new Object[] { insertIdValue, recordName, namespaceTag, internalId, recordType, sXML.toString(), customXMLBuilder.toString() }));
      } 

      returnVector.add(sXML.toString());
    } 
    return returnVector;
  }
  
  // Splits "element.part" or "element,part" and stores the value on the reference kept for that element.
  private void updateElement(String columnInternalColumnName, Hashtable existingColumns, String value, String internalId, String type) throws RSBException {
    // The path must carry exactly one "." or exactly one ",": two of either, or one of each, is
    // rejected here, and a path with neither cannot be split. The part after the separator must be
    // name, type, typeid, externalid or internalid in any case; anything else is also an error.
    if ((columnInternalColumnName.indexOf(".") != -1 && columnInternalColumnName.indexOf(".") != columnInternalColumnName.lastIndexOf(".")) || (columnInternalColumnName
      .indexOf(",") != -1 && columnInternalColumnName.indexOf(",") != columnInternalColumnName.lastIndexOf(",")) || (columnInternalColumnName
      .indexOf(",") > -1 && columnInternalColumnName.indexOf(".") > -1))
      throw new ProviderException("There was an error reading information about the columns."); 
    String column = columnInternalColumnName;
    String path = "";
    // For "entity.internalid" the element is "entity" and the part "internalid"; for "f,name" they
    // are "f" and "name".
    if (columnInternalColumnName.indexOf(".") > -1) {
      column = columnInternalColumnName.substring(0, columnInternalColumnName.indexOf("."));
      path = columnInternalColumnName.substring(columnInternalColumnName.indexOf(".") + 1);
    } else {
      column = column.substring(0, column.lastIndexOf(","));
      path = columnInternalColumnName.substring(columnInternalColumnName.lastIndexOf(",") + 1);
    } 
    // One reference per element: later columns for the same element add parts to it, and its
    // fieldId and refType stay those of the first column.
    RecordRef oTemp = null;
    if (existingColumns.containsKey(column)) {
      oTemp = (RecordRef)existingColumns.get(column);
    } else {
      oTemp = new RecordRef();
      oTemp.element = column;
      oTemp.fieldId = internalId;
      oTemp.refType = type;
      existingColumns.put(column, oTemp);
    } 
    if (path.equalsIgnoreCase("name")) {
      oTemp.name = value;
    } else if (path.equalsIgnoreCase("type") || path.equalsIgnoreCase("typeid")) {
      oTemp.type = value;
    } else if (path.equalsIgnoreCase("externalid")) {
      oTemp.externalId = value;
    } else if (path.equalsIgnoreCase("internalid")) {
      oTemp.internalId = value;
    } else {
      throw new ProviderException("There was an error reading information about the columns.");
    } 
  }
  
  /**
   * Adds one value to the template tree root at the path in paths, walking the schema from
   * prevRoot in step. Each part is looked up in the schema, stepping into base types when not
   * found; missing template nodes are created as copies of the schema node, and a child of that
   * exact name is reused. The node reached last gets value as its label, normalised by type, and
   * is marked nillable for aggregate columns.
   */
  protected void insertAtEndOfTemplate(DefinedType root, DefinedType prevRoot, String[] paths, String value, String internalType) throws RSBException {
    DefinedType newDocType = new DefinedType();
    boolean isAttr = false;
    // A path that starts with internalid or externalid addresses an XML attribute of the root, so
    // it is looked up and stored in the elements vectors rather than in attributes.
    if (paths[0].toLowerCase().equals("internalid") || paths[0].toLowerCase().equals("externalid"))
      isAttr = true; 
    for (int i = 0; i < paths.length; i++) {
      String subPath = paths[i];
      // The "#n" suffix is dropped only for the schema lookup; the template node keeps it, so each
      // occurrence stays a separate node until fixNames.
      if (subPath.indexOf("#") > 0)
        subPath = subPath.substring(0, subPath.indexOf("#")); 
      if (prevRoot instanceof ComplexType && isAttr) {
        boolean got = false;
        ComplexType type = (ComplexType)prevRoot;
        Vector children = type.elements;
        for (int j = 0; j < children.size(); j++) {
          DefinedType child = (DefinedType)children.elementAt(j);
          if (child.name.equals(subPath)) {
            got = true;
            prevRoot = child;
            break;
          } 
        } 
        // Not found at this level: move to the base type in both trees, copying the base into the
        // template if it has none, and retry the same part; with no complex base the path is
        // invalid.
        if (!got) {
          if (type.baseType != null && type.baseType instanceof ComplexType) {
            prevRoot = type.baseType;
            if (root.baseType != null) {
              root = root.baseType;
            } else {
              root.baseType = new ComplexType();
              type.baseType.copyTo(root.baseType);
              root = root.baseType;
            } 
            i--;
            continue;
          } 
          throw new RSBException("500", "Error when reading the table metadata.");
        } 
      } else if (prevRoot instanceof ComplexType) {
        // For a dotted part only the piece before the dot is looked up here; the piece after it is
        // handled on a second pass at the end of the loop.
        if (subPath.indexOf(".") > 0)
          subPath = subPath.substring(0, subPath.indexOf(".")); 
        boolean got = false;
        ComplexType type = (ComplexType)prevRoot;
        Vector attributes = type.attributes;
        for (int j = 0; j < attributes.size(); j++) {
          DefinedType attr = (DefinedType)attributes.elementAt(j);
          if (attr.name.equals(subPath)) {
            got = true;
            prevRoot = attr;
            break;
          } 
        } 
        // Same fallback to the base type as for attribute parts above.
        if (!got) {
          if (type.baseType != null && type.baseType instanceof ComplexType) {
            prevRoot = type.baseType;
            if (root.baseType != null) {
              root = root.baseType;
            } else {
              root.baseType = new ComplexType();
              type.baseType.copyTo(root.baseType);
              root = root.baseType;
            } 
            i--;
            continue;
          } 
          throw new RSBException("500", "Error when reading the table metadata.");
        } 
      } 
      // New nodes are added to root itself when it is complex, else to its complex base; a simple
      // root with no complex base gets no node here.
      ComplexType dType = null;
      if (root instanceof ComplexType) {
        dType = (ComplexType)root;
      } else if (root.baseType != null && root.baseType instanceof ComplexType) {
        dType = (ComplexType)root.baseType;
      } 
      
      if (dType != null) {
        newDocType = new DefinedType();
        
        for (int j = 0; j < dType.attributes.size(); j++) {
          if (paths[i].equals(((DefinedType)dType.attributes.elementAt(j)).name)) {
            newDocType = (DefinedType)dType.attributes.elementAt(j);
            break;
          } 
        } 
        // The new node takes the schema node's class and content, then its name: the full part
        // with any "#n", or the piece before the dot for a dotted part.
        if (Utils.isNullOrEmpty(newDocType.name)) {
          if (prevRoot instanceof ComplexType) {
            newDocType = new ComplexType();
          } else if (prevRoot instanceof SimpleType) {
            newDocType = new SimpleType();
          } else {
            newDocType = new DefinedType();
          } 
          prevRoot.copyTo(newDocType);
          if (paths[i].indexOf(".") == -1) {
            newDocType.name = paths[i];
          } else {
            newDocType.name = subPath;
          } 
          // XML-attribute parts go to elements and child parts to attributes, matching how the
          // renderers read those two vectors.
          if (isAttr) {
            dType.elements.add(newDocType);
          } else {
            dType.attributes.add(newDocType);
          } 
        } 
      } 
      // A simple-content node with a complex base is descended through its base, so following
      // parts and attributes attach there.
      if (!(newDocType instanceof ComplexType) && newDocType.baseType != null && newDocType.baseType instanceof ComplexType) {
        prevRoot = prevRoot.baseType;
        root = newDocType.baseType;
      } else {
        root = newDocType;
      } 
      // A dotted part is walked again for the piece after the dot.
      if (paths[i].indexOf(".") > 0) {
        isAttr = true;
        // For "entity.internalId" the first pass creates entity, then the part becomes
        // "internalId" and is walked again as an attribute of entity.
        paths[i] = paths[i].substring(paths[i].indexOf(".") + 1);
        i--;
      } 
    } 
    // The value is normalised by the type name of the node the walk ended on: booleans to true or
    // false, dates to UTC with a Z suffix.
    if (root.typeName.toLowerCase().equals("boolean"))
      value = Utils.parseBoolean(value, false) ? "true" : "false"; 
    if (root.typeName.toLowerCase().equals("datetime") || root.typeName.toLowerCase().equals("date")) {
      String formatter = "yyyy-MM-dd\'T\'HH:mm:ss";
        
      DateTimeValue ts = DateTimeValue.parse(value).toUtc();
      value = ts.format(formatter) + "Z";
    } 
    // Aggregate columns carry ready-made XML, and nillable tells buildXMLAggregate to write that
    // label without encoding.
    if (internalType.equals("aggregate"))
      newDocType.nillable = true; 
    newDocType.label = value;
  }
  
  /**
   * Reports whether the last part of the path repeats. The flag is reset for every part, so for
   * "a,b" where a repeats and b does not the result is false, while hasAnyMultiOccurrance gives
   * true for the same path. A part counts as repeating when its maxOccurs is non-empty and not "1".
   * Throws a 500 error when a part follows a non-complex node and is not the final part naming
   * that node.
   */
  protected boolean hasMultipleOccurance(String path, DefinedType schema) throws RSBException {
    String[] paths = path.split(",");
    boolean multiOccurance = false;
    
    for (int i = 0; i < paths.length; i++) {
      // Resetting the flag for each part is what limits the answer to the last part.
      multiOccurance = false;
      String temp = paths[i];
      boolean isAttr = false;
      if (paths[i].indexOf(".") > 0)
        isAttr = true; 
      if (schema instanceof ComplexType) {
        ComplexType complex = (ComplexType)schema;
        if (isAttr) {
          String name = temp.substring(temp.indexOf("."), temp.length());
          for (int j = 0; j < complex.elements.size(); j++) {
            DefinedType definedType = (DefinedType)complex.elements.elementAt(j);
            if (definedType.name.equals(name)) {
              schema = definedType;
              break;
            } 
          } 
          continue;
        } 
        // Child parts are matched by exact name among the complex node's attributes; a name found
        // nowhere leaves schema unchanged and is not an error.
        for (int j = 0; j < complex.attributes.size(); j++) {
          DefinedType definedType = (DefinedType)complex.attributes.elementAt(j);
          if (definedType.name.equals(temp)) {
            if (!Utils.isNullOrEmpty(definedType.maxOccurs) && !definedType.maxOccurs.equals("1"))
              multiOccurance = true; 
            // The walk continues into the matched child, or into its complex base when the child
            // itself is simple.
            if (definedType instanceof ComplexType) {
              schema = definedType;
              break;
            } 
            if (definedType.baseType != null && definedType.baseType instanceof ComplexType) {
              schema = definedType.baseType;
              break;
            } 
            schema = definedType;
            break;
          } 
        } 
        continue;
      } 
      // Once a simple node is reached, only a final part equal to its name passes; for "a,b" with
      // a simple, the part b throws.
      if (schema.name.equals(temp) && i == paths.length - 1)
        continue; 
      throw new RSBException("500", "Unable to determine a valid path given the table model!");
    } 
    
    return multiOccurance;
  }
  
  /**
   * Walks the path like hasMultipleOccurance but returns true as soon as any part repeats, so
   * "a,b" with a repeating and b single gives true. A path with no repeating part returns false,
   * and an invalid path throws the same 500 error unless a repeating part comes before the invalid
   * one.
   */
  protected boolean hasAnyMultiOccurrance(String path, DefinedType schema) throws RSBException {
    String[] paths = path.split(",");
    
    for (int i = 0; i < paths.length; i++) {
      String temp = paths[i];
      boolean isAttr = false;
      if (paths[i].indexOf(".") > 0)
        isAttr = true; 
      if (schema instanceof ComplexType) {
        ComplexType complex = (ComplexType)schema;
        if (isAttr) {
          String name = temp.substring(temp.indexOf("."), temp.length());
          for (int j = 0; j < complex.elements.size(); j++) {
            DefinedType definedType = (DefinedType)complex.elements.elementAt(j);
            if (definedType.name.equals(name)) {
              schema = definedType;
              break;
            } 
          } 
          continue;
        } 
        for (int j = 0; j < complex.attributes.size(); j++) {
          DefinedType definedType = (DefinedType)complex.attributes.elementAt(j);
          if (definedType.name.equals(temp)) {
            if (!Utils.isNullOrEmpty(definedType.maxOccurs) && !definedType.maxOccurs.equals("1"))
              return true; 
            if (definedType instanceof ComplexType) {
              schema = definedType;
              break;
            } 
            if (definedType.baseType != null && definedType.baseType instanceof ComplexType) {
              schema = definedType.baseType;
              break;
            } 
            schema = definedType;
            break;
          } 
        } 
        continue;
      } 
      if (schema.name.equals(temp) && i == paths.length - 1)
        continue; 
      throw new RSBException("500", "Unable to determine a valid path given the table model!");
    } 
    
    return false;
  }

  // Rewrites aggregate XML inputs into the request XML expected by the schema, or spreads row aggregates into indexed attributes.
  protected Vector flattenAggregateInputs(Hashtable aggregateColumns, Vector inputs, DefinedType schema, String subPrefix) throws RSBException {
    // Returns the same row items it was given, changed in place and in input order.
    Vector outputVector = new Vector();
    Hashtable prefixToNamespaceTable = new Hashtable();
    prefixToNamespaceTable.put("platformMsgs", String.format("urn:messages_%1$s.platform.webservices.netsuite.com", new Object[] { settings.getAttr("version") }) );
    prefixToNamespaceTable.put("platformCore", String.format("urn:core_%1$s.platform.webservices.netsuite.com", new Object[] { settings.getAttr("version") }));
    prefixToNamespaceTable.put("platformCommon", String.format("urn:common_%1$s.platform.webservices.netsuite.com", new Object[] { settings.getAttr("version") }));
    Enumeration columnNames = aggregateColumns.keys();
    
    for (int j = 0; j < inputs.size(); j++) {
      RSBItem queryResult = (RSBItem)inputs.elementAt(j);
      // The key enumeration is taken afresh per row because an Enumeration can be walked only
      // once.
      columnNames = aggregateColumns.keys();
      while (columnNames.hasMoreElements()) {
        boolean cleared = true;
        String value = "";
        String paramName = (String)columnNames.nextElement();
        // Each value of a multi-valued aggregate is handled at its own index, and its result is
        // written back to that index.
        for (int i = 0; i < queryResult.getAttrCount(paramName); i++) {

          XPathReader xPath = new XPathReader();
          
          xPath.config("ResolveXPathOnSet=false");

          try {
            value = queryResult.getAttr(paramName, i);
            if (Utils.isNullOrEmpty(value))
              continue; 
            // Columns under subPrefix hold one nested object: the map value, e.g. "a_b_c", is
            // walked through the schema as a, then b, then c, and the value is replaced by the
            // object's content rendered from the XML root.
            if (!Utils.isNullOrEmpty(subPrefix) && paramName.toLowerCase().startsWith(subPrefix.toLowerCase())) {
              xPath.setXml(value);
              xPath.setXPath("/[1]");
              String subPrefixLineage = (String)aggregateColumns.get(paramName);
              DefinedType defType = schema;
              while (subPrefixLineage.indexOf("_") > -1) {
                defType = getDefinedChild(defType, subPrefixLineage.substring(0, subPrefixLineage.indexOf("_")));
                subPrefixLineage = subPrefixLineage.substring(subPrefixLineage.indexOf("_") + 1);
              } 
              defType = getDefinedChild(defType, subPrefixLineage);
              // If the lineage does not resolve, cleared stays true and the column is removed once
              // its values are processed.
              if (defType != null) {
                queryResult.setAttr(paramName, buildInputXml(defType, "            ", xPath, false, prefixToNamespaceTable), i);
                cleared = false;
              } 
              continue;
            } 
            // A bare row list is wrapped so the reader sees one root above the rows.
            if (value.startsWith("<Row>"))
              value = "<Top>\r\n" + value + "\r\n</Top>"; 
            xPath.setXml(value);
            xPath.setXPath("/[1]");
            String prefix = "";
            // The root element name up to its first "_" is dropped: a root named "r_list" looks up
            // the schema child "list".
            if (xPath.getElementName().indexOf("_") > -1) {
              prefix = xPath.getElementName().substring(xPath.getElementName().indexOf("_") + 1);
            } else {
              prefix = xPath.getElementName();
            } 
            DefinedType defType = getDefinedChild(schema, prefix);
            // Row lists are spread over the row item; a list schema with exactly one child, its
            // own or its base's, is first stepped through to that child.
            if (xPath.getChildCount() > 0 && "row".equals(xPath.getChildName(0).toLowerCase()) && defType != null) {
              if (defType instanceof ComplexType && ((ComplexType)defType).attributes.size() == 1) {
                defType = (DefinedType)((ComplexType)defType).attributes.elementAt(0);
              } else if (defType.baseType != null && defType.baseType instanceof ComplexType && ((ComplexType)defType.baseType).attributes.size() == 1) {
                defType = (DefinedType)((ComplexType)defType.baseType).attributes.elementAt(0);
              } 
              // Row k writes index k of each generated column, so the row order becomes the value
              // order.
              for (int k = 0; k < xPath.getChildCount(); k++) {
                xPath.setXPath("/[1]/[" + (k + 1) + "]");
                for (int m = 0; m < xPath.getChildCount(); m++) {
                  String entry = xPath.getChildName(m);
                  xPath.setXPath("/[1]/[" + (k + 1) + "]/" + entry);
                  // A leaf child becomes a flat column: child "r_qty" holding 2 under a "list"
                  // root sets list_qty to 2 at index k, and a child with no "_" writes to the
                  // prefix column itself.
                  if (xPath.getChildCount() == 0) {
                    String finalCol = prefix;
                    if (entry.indexOf("_") > 0)
                      finalCol += "_" + entry.substring(entry.indexOf("_") + 1); 
                    queryResult.setAttr(finalCol, Utils.toAttrValue(xPath.getText()), k);
                    // The column keeps its attribute only if one of the generated names equals it;
                    // paramName is the lower-case key.
                    if (finalCol.toLowerCase().equals(paramName))
                      cleared = false; 
                  } else {
                    // A nested child is rendered with its schema child, named without a trailing
                    // Aggregate, and stored as prefix_entryAggregate at index k.
                    if (entry.endsWith("Aggregate"))
                      entry = entry.substring(0, entry.length() - 9); 
                    String objValue = buildInputXml(getDefinedChild(defType, entry), "            ", xPath, false, prefixToNamespaceTable);
                    queryResult.setAttr(prefix + "_" + entry + "Aggregate", objValue, k);
                    if ((prefix + "_" + entry + "Aggregate").toLowerCase().equals(paramName))
                      cleared = false; 
                  } 
                  xPath.setXPath("/[1]/[" + (k + 1) + "]");
                } 
                xPath.setXPath("/[1]");
              }  
              continue;
            }  if (paramName.equals("customfieldlistaggregate")) {
              DefinedType cfRoot = getDefinedChild(schema, "CustomFieldList");
              if (cfRoot != null) {
                queryResult.setAttr(paramName, buildInputXml(cfRoot, "            ", xPath, false, prefixToNamespaceTable), 0);
                cleared = false;
              } 
            } 
          } catch (Exception ex) {
            // Any failure while reading or rendering one value ends the whole call with this
            // message.
            throw new ProviderException("Invalid aggregate detected! Please check to make sure the input is valid xml.");
          } 
        } 
        // A column none of whose values was rendered or regenerated is removed from the row.
        if (cleared)
          queryResult.setAttr(paramName, null); 
      } 
      // internalid is set again from its first value, leaving one value for the record.
      if (queryResult.getAttrCount("internalid") > 0)
        queryResult.setAttr("internalid", queryResult.getAttr("internalid", 0)); 
      outputVector.add(queryResult);
    } 
    return outputVector;
  }
  
  /**
   * Renders the XML node the reader points at against a schema node. With isLeaf false only the
   * content is produced, which is how flattenAggregateInputs calls it; the enclosing tag comes
   * later from buildXMLAggregate. XML children with no schema match are dropped, except a value
   * element, which becomes platformCore:value. The reader's XPath is restored after each child, so
   * callers find it where they left it.
   */
  protected String buildInputXml(DefinedType template, String tabPrefix, XPathReader xPath, boolean isLeaf, Hashtable prefixToNamespaceTable) throws RSBException {
    StringBuffer myBuilder = new StringBuffer();
    Vector prefixesToRemove = new Vector();
    boolean appendedEntries = false;
    if (isLeaf) {
      // An xsi:type from the input's own type attribute wins over the schema type.
      String typeAttr = "";
      for (int i = 0; i < xPath.getAttrCount(); i++) {
        if (xPath.getAttrName(i).toLowerCase().equals("type"))
          typeAttr = typeAttr + " xsi:type=\"" + xPath.getAttrValue(i) + "\""; 
      } 
      if (typeAttr.equals("") && !Utils.isNullOrEmpty(template.typeName) && !Utils.isNullOrEmpty(template.typePrefix) && !template.typePrefix.equals("xsd"))
        typeAttr = typeAttr + " xsi:type=\"" + template.typePrefix + ":" + template.typeName + "\""; 
      // The node's prefix is registered for the length of this subtree and removed when it closes.
      if (getNamespaceAttrsXML(template, prefixToNamespaceTable).length() > 0)
        prefixesToRemove.add(template.prefix); 
      myBuilder.append(tabPrefix + "<" + template.prefix + ":" + template.name + typeAttr);
      appendXAttributes(template, xPath, myBuilder, prefixToNamespaceTable, prefixesToRemove);
    } 
    
    if (template instanceof ComplexType) {
      if (isLeaf)
        myBuilder.append(">\r\n"); 
      for (int i = 0; i < xPath.getChildCount(); i++) {
        appendedEntries = true;
        // Children are matched through getDefinedChild, so names inherited from base types match
        // too, ignoring case.
        DefinedType childDefinedType = getDefinedChild(template, xPath.getChildName(i));
        
        String localPath = xPath.getXPath();
        if (childDefinedType != null) {
          xPath.setXPath(xPath.getXPath() + "/[" + (i + 1) + "]");
          myBuilder.append(buildInputXml(childDefinedType, "  " + tabPrefix, xPath, true, prefixToNamespaceTable) + "\r\n");
          xPath.setXPath(localPath);
          continue;
        } 
        if (xPath.getChildName(i).toLowerCase().equals("value")) {
          xPath.setXPath(xPath.getXPath() + "/[" + (i + 1) + "]");
          String typeAttr = "";
          // Attributes of a value element map to platformCore attributes: type to xsi:type, and
          // internalid, typeid, scriptid and externalid to their platformCore names; others are
          // ignored.
          for (int j = 0; j < xPath.getAttrCount(); j++) {
            if (xPath.getAttrName(j).toLowerCase().equals("type")) {
              typeAttr = typeAttr + " xsi:type=\"" + xPath.getAttrValue(j) + "\"";
              continue;
            } 
            if (xPath.getAttrName(j).toLowerCase().equals("internalid")) {
              typeAttr = typeAttr + " platformCore:internalId=\"" + xPath.getAttrValue(j) + "\"";
              continue;
            } 
            if (xPath.getAttrName(j).toLowerCase().equals("typeid")) {
              typeAttr = typeAttr + " platformCore:typeId=\"" + xPath.getAttrValue(j) + "\"";
              continue;
            } 
            if (xPath.getAttrName(j).toLowerCase().equals("scriptid")) {
              typeAttr = typeAttr + " platformCore:scriptId=\"" + xPath.getAttrValue(j) + "\"";
              continue;
            } 
            if (xPath.getAttrName(j).toLowerCase().equals("externalid"))
              typeAttr = typeAttr + " platformCore:externalId=\"" + xPath.getAttrValue(j) + "\""; 
          } 
          myBuilder.append(tabPrefix + "  <platformCore:value" + typeAttr + ">" + xPath
              .getText() + "</platformCore:value>\r\n");
          xPath.setXPath(localPath);
        } 
      } 
    } else if (isLeaf) {
      myBuilder.append(">");
      String temp = xPath.getText();
      // Leaf text is normalised like row values: booleans to true or false, dates to UTC with a Z
      // suffix.
      if (template.typeName.toLowerCase().equals("boolean"))
        temp = Utils.parseBoolean(temp, false) ? "true" : "false"; 
      if (template.typeName.toLowerCase().equals("datetime") || template.typeName.toLowerCase().equals("date")) {
        String formatter = "yyyy-MM-dd\'T\'HH:mm:ss";
          
        DateTimeValue ts = DateTimeValue.parse(temp).toUtc();
        temp = ts.format(formatter) + "Z";
      } 
      myBuilder.append(temp);
    } 
    // Base type content is rendered from the same XML node with no tag of its own and placed after
    // this node's content on a new line.
    if (template.baseType != null) {
      String objValue = buildInputXml(template.baseType, tabPrefix, xPath, false, prefixToNamespaceTable);
      if (objValue.length() > 0) {
        myBuilder.append("\r\n" + objValue);
        appendedEntries = true;
      } 
    } 
    // The indent before the closing tag is written only when children or base content went on
    // their own lines.
    if (isLeaf) {
      if (appendedEntries)
        myBuilder.append(tabPrefix); 
      myBuilder.append("</" + template.prefix + ":" + template.name + ">");
    } 
    for (int i = 0; i < prefixesToRemove.size(); i++)
      prefixToNamespaceTable.remove(prefixesToRemove.elementAt(i)); 
    return myBuilder.toString();
  }
  
  /**
   * Turns each XML attribute of the current node that names a schema child into
   * prefix:name="value", followed by an xmlns declaration when the prefix is new, then repeats for
   * the base type and so along the chain. A simple node adds nothing itself, but its base chain is
   * still searched.
   */
  private void appendXAttributes(DefinedType schema, XPathReader xPath, StringBuffer sb, Hashtable prefixToNamespaceTable, Vector prefixesToRemove) {
    if (schema instanceof ComplexType)
      for (int j = 0; j < xPath.getAttrCount(); j++) {
        DefinedType child = getDefinedChild(schema, xPath.getAttrName(j));
        if (child != null) {
          sb.append(" " + child.prefix + ":" + child.name + "=\"" + xPath.getAttrValue(j) + "\"");
          String namespaceText = getNamespaceAttrsXML(child, prefixToNamespaceTable);
          if (namespaceText.length() > 0) {
            sb.append(namespaceText);
            prefixesToRemove.add(child.prefix);
          } 
        } 
      }  
    if (schema.baseType != null)
      appendXAttributes(schema.baseType, xPath, sb, prefixToNamespaceTable, prefixesToRemove); 
  }
  
  /**
   * For each top-level column, one with no "_" after its first character that is not the custom
   * field list aggregate, asks for the columns of the sub-table mainTableName_value, e.g. T and L
   * give T_L, and appends those not already named in columnNames. A failing call for one sub-table
   * is ignored and the next is tried; callItem keeps query:table set to the last sub-table asked
   * for.
   */
  protected void addChildColumns(Hashtable columnsTemplateSubTables, String mainTableName, RSBCallback callback, Vector columnNames, Vector columns) throws RSBException {
    Enumeration columnNamesTemplate = columnsTemplateSubTables.keys();
    while (columnNamesTemplate.hasMoreElements()) {
      String columnName = (String)columnNamesTemplate.nextElement();
      if (columnName.indexOf("_") <= 0 && !columnName.toLowerCase().endsWith("customfieldlistaggregate")) {
        String tablename = mainTableName + "_" + columnsTemplateSubTables.get(columnName);
        callItem.setAttr("query:table", tablename);
        // results is cleared before each sub-table call so only that table's columns are read.
        results.clear();
        try {
          opContext.call("netsuiteadoGetTableColumns", callItem

          
              
              , callback);
          for (int i = 0; i < results.size(); i++) {
            RSBItem item = (RSBItem)results.elementAt(i);
            // Matching is by exact column name, so sub-table columns never replace ones already
            // collected.
            if (!columnNames.contains(item.getAttr("columnname"))) {
              columns.add(results.elementAt(i));
              columnNames.add(item.getAttr("columnname"));
            } 
          } 
        } catch (Exception ex) {}
      } 
    } 
  }
  
  /**
   * Loads the columns of mainTableName into columns and columnNames in result order. Columns of
   * internal type aggregate also go into aggregateColumns, keyed by their attribute name in lower
   * case, with the attribute form of InternalColumnName as value; flattenAggregateInputs walks
   * that value through the schema.
   */
  protected void getColumnInformation(Vector columns, Vector columnNames, Hashtable aggregateColumns, RSBCallback callback, String mainTableName) throws RSBException {
    callItem.setAttr("query:table", mainTableName);
    results.clear();
    opContext.call("netsuiteadoGetTableColumns", callItem

        
            
            , callback);

    
    for (int i = 0; i < results.size(); i++) {
      RSBItem item = (RSBItem)results.elementAt(i);
      columns.add(results.elementAt(i));
      columnNames.add(item.getAttr("columnname"));
      if (item.getAttr("internaltype").equals("aggregate")) {
        aggregateColumns.put(Utils.toAttrName(item.getAttr("ColumnName")).toLowerCase(), Utils.toAttrName(item.getAttr("InternalColumnName")));
      }
    } 
  }
  
  /**
   * Fetches the current rows for the given internal ids in one query and returns them keyed by
   * internal id. It first records, in lower case, every column whose path has any repeating part,
   * since only those columns are merged when a record comes back as several rows.
   */
  protected Hashtable populateExistingItems(Vector columns, DefinedType schema, String tableName, Vector internalIds, Vector multiOccuranceColumns, RSBCallback callback) throws RSBException {
    Hashtable existingItems = new Hashtable();
    
    for (int i = 0; i < columns.size(); i++) {
      RSBItem columnItem = (RSBItem)columns.elementAt(i);
      if (hasAnyMultiOccurrance(columnItem.getAttr("internalcolumnname"), schema))
        multiOccuranceColumns.add(columnItem.getAttr("columnname").toLowerCase()); 
    } 
    StringBuilder iInternalIds = new StringBuilder();
    
    for (int i = 0; i < internalIds.size(); i++) {
      if (iInternalIds.length() > 0)
        iInternalIds.append(","); 
      // The ids are joined with commas into one quoted literal: ids 1 and 2 give internalid='1,2'.
      iInternalIds.append(internalIds.elementAt(i));
    } 
    RSBItem request = opContext.createItem();
    request.setAttr("query", "SELECT * FROM " + tableName + " WHERE internalid='" + escapeSql(iInternalIds.toString()) + "' AND PushExactNetSuiteAggregates='true'");
    
    





    
    request.setAttr("connection", "");
    results.clear();
    opContext.call("netsuiteadoGetData", request, callback, null, null);

    // Rows repeated for the same internal id add their multi-occurrence values to the first row.
    for (int i = 0; i < results.size(); i++) {
      RSBItem tempItem = (RSBItem)results.elementAt(i);
      if (existingItems.containsKey(tempItem.getAttr("internalid"))) {
        RSBItem resultItemTemp = (RSBItem)existingItems.get(tempItem.getAttr("internalid"));
        // For a repeated id, each multi-occurrence value of the later row is set on the first row
        // under its name with a trailing "#"; the later row's other columns are dropped.
        String[] attrs = tempItem.listAttrs("*");
        for (int a = 0; a < attrs.length; a++) {
          if (multiOccuranceColumns.contains(attrs[a].toLowerCase()))
            resultItemTemp.setAttr(attrs[a] + "#", tempItem.getAttr(attrs[a])); 
        } 
        continue;
      } 
      existingItems.put(tempItem.getAttr("internalid"), tempItem);
    } 
    return existingItems;
  }
  
  /**
   * Runs sql and returns its rows as a new vector. sql must contain " FROM " after its first
   * character, and the text after it is taken as the temporary table name, so "SELECT * FROM
   * T#TEMP" names T#TEMP; without it the call fails before any query.
   */
  public Vector getInputItems(RSBCallback callback, String sql) throws RSBException {
    Vector returnVector = new Vector();
    
    String tempTable = "";
    if (sql.indexOf(" FROM ") > 0)
      tempTable = sql.substring(sql.indexOf(" FROM ") + 6); 
    if (tempTable.equals(""))
      throw new ProviderException("Unable to determine the name of the temporary table used to perform the bulk operation!"); 
    
    RSBItem request = opContext.createItem();
    request.setAttr("query", sql);
    




    
    request.setAttr("connection", "");
    results.clear();
    // Rows arrive in results during the call and are copied out before any later call clears it.
    opContext.call("netsuiteadoGetData", request, callback, null, null);

    if (results.size() > 0)
      for (int i = 0; i < results.size(); i++)
        returnVector.add(results.get(i));  
    return returnVector;
  }
  
  /**
   * The table named after the first " FROM " of query is dropped.
   */
  public void deleteTemporaryTable(String query) throws RSBException {
    String tempTable = "";
    if (query.indexOf(" FROM ") > 0)
      tempTable = query.substring(query.indexOf(" FROM ") + 6); 
    // The drop runs without a callback, so results is cleared and nothing is read back.
    RSBItem item = opContext.createItem();
    item.setAttr("query", "DROP TABLE " + tempTable);
    item.setAttr("connection", "");
    results.clear();
    opContext.call("netsuiteadoExecuteStatement", item, null, null, null);

  }
  
  /**
   * Sends the prepared record strings in batches with operation, then records the outcome: async
   * jobs through pushAsyncResults, or one LastResultInfo#TEMP row per returned result. Finally it
   * drops the table named by cleanupTable. With 5 inputs and batchsize 2 the calls carry 2, 2 and
   * then 1 record.
   */
  protected void executeBatch(String originalTableName, String operation, Vector inputs, RSBCallback callback, String cleanupTable, boolean deleteFirst) throws RSBException {
    boolean useAsyncServices = false;

    


    
    // A useasyncservices setting that parses as true switches every call to the Async form, so an
    // operation named add becomes addAsync.
    if (!Utils.isNullOrEmpty(settings.getAttr("useasyncservices")))
      useAsyncServices = Utils.parseBoolean(settings.getAttr("useasyncservices"), false); 
    if (useAsyncServices)
      operation = operation + "Async"; 
    
    
    

    
    int batchSize = defaultBatchSize;
    if (!Utils.isNullOrEmpty(settings.getAttr("batchsize"))) {
      batchSize = Utils.parseInt(settings.getAttr("batchsize"));
      // A batchsize below 1 sends all inputs in one call; with no inputs that leaves batchSize at
      // 0 and no call is made.
      if (batchSize < 1)
        batchSize = inputs.size(); 
    } 
    // This local vector gathers every batch's responses; this.results is the buffer each call
    // fills and is cleared before it.
    Vector results = new Vector();
    int currentCount = 0;
    
    callItem.setAttr("pusherrors", "true");
    // Records left on callItem by an earlier call are cleared before the first batch.
    callItem.clearAttrs("record");
    for (int i = 0; i < inputs.size(); i++) {
      // Each input adds another record value to callItem, up to batchSize values per call.
      callItem.setAttr("record#", (String)inputs.elementAt(i));
      if (++currentCount == batchSize) {

        
        this.results.clear();
        opContext.call(operation, callItem



            
            , callback);
        for (int j = 0; j < this.results.size(); j++)
          results.add(this.results.elementAt(j)); 
        currentCount = 0;
        // Clearing after each call keeps one batch's records out of the next.
        callItem.clearAttrs("record");
      } 
    } 
    // Sends the last partial batch, or the whole input when no batch filled.
    if (currentCount != 0) {
      this.results.clear();
      opContext.call(operation, callItem




          
          , callback);
      for (int j = 0; j < this.results.size(); j++)
        results.add(this.results.elementAt(j));
    } 
    if (useAsyncServices) {
      // The jobs of every batch, not only of the last one.
      this.results.clear();
      this.results.addAll(results);
      pushAsyncResults(originalTableName, deleteFirst);
    } else {
      RSBItem item = opContext.createItem();
      // deleteFirst drops earlier results before the table is created again; otherwise new rows
      // add to those already there.
      if (deleteFirst) {
        item.setAttr("query", "DROP TABLE IF EXISTS LastResultInfo#TEMP");
        item.setAttr("connection", "");
        opContext.call("netsuiteadoExecuteStatement", item, null, null, null);


      } 

      
      item.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (InternalId String(255), ExternalId String(255), ErrorMessage String(2000), TableName String(255))");

      
      item.setAttr("connection", "");
      this.results.clear();
      opContext.call("netsuiteadoExecuteStatement", item, null, null, null);

      
      // One row per result with its base reference ids, error message and table name; missing
      // values are stored as NULL.
      for (int i = 0; i < results.size(); i++) {
        RSBItem sItem = (RSBItem)results.elementAt(i);
        String internalId = sItem.getAttr("baseref_internalid");
        String externalId = sItem.getAttr("baseref_externalid");
        String errorMessage = sItem.getAttr("errormessage");
        // A null value is written as NULL.
        item.setAttr("query", "INSERT INTO LastResultInfo#TEMP (InternalId, ExternalId, ErrorMessage, TableName) VALUES (" + sqlValue(internalId) + ", " + sqlValue(externalId) + ", " + sqlValue(errorMessage) + ", " + sqlValue(originalTableName) + ")");

        
        item.setAttr("connection", "");
        this.results.clear();
        opContext.call("netsuiteadoExecuteStatement", item, null, null, null);
      } 
    } 
    // cleanupTable is a query whose text after " FROM " names the input table; it is dropped in
    // both modes.
    deleteTemporaryTable(cleanupTable);
  }
  
  /**
   * Finds a direct child by name ignoring case, searching the base chain first, so a match in the
   * deepest base wins over the node's own children. At each level the elements vector is searched
   * before attributes, and null means no match. Simple nodes are searched only through their base
   * chain.
   */
  protected DefinedType getDefinedChild(DefinedType schema, String name) {
    DefinedType returnType = null;
    if (schema.baseType != null)
      returnType = getDefinedChild(schema.baseType, name); 
    if (returnType == null && schema instanceof ComplexType) {
      ComplexType complexType = (ComplexType)schema;
      for (int i = 0; i < complexType.elements.size(); i++) {
        DefinedType testType = (DefinedType)complexType.elements.elementAt(i);
        if (name.equalsIgnoreCase(testType.name)) {
          returnType = testType;
          break;
        } 
      } 
      if (returnType == null)
        for (int i = 0; i < complexType.attributes.size(); i++) {
          DefinedType testType = (DefinedType)complexType.attributes.elementAt(i);
          if (name.equalsIgnoreCase(testType.name))
            return testType; 
        }  
      return returnType;
    } 
    return returnType;
  }
  
  /**
   * Records the async job of each row in the field results, which after executeBatch holds the
   * responses of all batch calls. deleteFirst drops only LastResultInfo#TEMP; Info#TEMP is
   * created if missing and gets one row per job.
   */
  protected void pushAsyncResults(String tableName, boolean deleteFirst) throws RSBException {
    RSBItem item = opContext.createItem();
    if (deleteFirst) {
      item.setAttr("query", "DROP TABLE IF EXISTS LastResultInfo#TEMP");
      item.setAttr("connection", "");
      opContext.call("netsuiteadoExecuteStatement", item, null, null, null);
    } 

    
    // Info#TEMP is created only when there are jobs to record.
    if (results.size() > 0) {
      item.setAttr("query", "CREATE TABLE IF NOT EXISTS Info#TEMP (JobId String(30), Status String(30), TableName String(255))");

      
      item.setAttr("connection", "");
      opContext.call("netsuiteadoExecuteStatement", item, null, null, null);

      
      // The loop walks a copy because each insert clears results; walking the field itself would
      // break the iteration after the first row.
      for (Object row : new Vector(results)) {
        RSBItem resultItem = (RSBItem)row;
        String jobId = resultItem.getAttr("netsuite:jobid");
        String status = resultItem.getAttr("netsuite:status");
        // Each job's id and status from its result row are stored together with tableName.
        item.setAttr("query", "INSERT INTO Info#TEMP (JobId, Status, TableName) VALUES ('" + escapeSql(jobId) + "', '" + escapeSql(status) + "', '" + escapeSql(tableName) + "')");

      
        item.setAttr("connection", "");
        this.results.clear();
        opContext.call("netsuiteadoExecuteStatement", item, null, null, null);
      }
    } 
  }

  // A SQL literal of a value: NULL, or the value quoted.
  private static String sqlValue(String value) {
    // For "it's" this gives 'it''s'; null gives NULL without quotes.
    return value == null ? "NULL" : "'" + escapeSql(value) + "'";
  }

  // Doubles single quotes so a value can sit inside a SQL string literal.
  private static String escapeSql(String value) {
    // Only single quotes are changed; null is returned as null.
    return value == null ? null : value.replace("'", "''");
  }
}
