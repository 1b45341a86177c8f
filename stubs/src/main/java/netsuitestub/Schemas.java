/*
 * Builds the WSDL and XSD text the server serves, from the one-line type descriptions in BODIES
 * and the search families in SEARCHES. wsdl imports every file of FILES. xsd renders one file: its
 * BODIES lines go through type and ref, and for each search family it also generates criteria and
 * column types. all collects every file of one version. The @V@ and @X@ placeholders are replaced
 * only at the end, so FILES and location can hold them unexpanded. The schemas cover only a
 * handful of record and search types, far fewer than NetSuite's own web services define.
 */
package netsuitestub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's WSDL and XSD files: small hand-written schemas in the NetSuite shape (a few
 * record types, their search types and enumerations). The server serves them and types its
 * records by them.
 *
 * <p>Each type is one line: {@code Name[!][<Base] field:type[*] ... @attr[:type]} gives a
 * complexType ("!" abstract, "*" maxOccurs="unbounded"); {@code =Name v1 v2 ...} a simpleType
 * enumeration and {@code =Name<Base} a restriction of another. Types s, b, d, l, t are
 * xsd:string, boolean, double, long and dateTime, R is platformCore:RecordRef, an unprefixed name
 * is the file's own. A search family (SEARCHES) gives FamilySearchBasic and FamilySearchRowBasic
 * in common.xsd and FamilySearch, FamilySearchAdvanced and FamilySearchRow in the family's file.
 */
final class Schemas {
  /** File (path under /xsd/ without the version folder), its prefix, namespace ("@V@" is the version) and imports. */
  static final String[][] FILES = {
    {"platform/core.xsd", "platformCore", "urn:core_@V@.platform.webservices.netsuite.com", "platform/coreTypes.xsd"},
    {"platform/coreTypes.xsd", "platformCoreTyp", "urn:types.core_@V@.platform.webservices.netsuite.com", ""},
    {"platform/common.xsd", "platformCommon", "urn:common_@V@.platform.webservices.netsuite.com", "platform/core.xsd"},
    {"lists/relationships.xsd", "listRel", "urn:relationships_@V@.lists.webservices.netsuite.com", "platform/core.xsd platform/common.xsd lists/relationshipsTypes.xsd"},
    {"lists/relationshipsTypes.xsd", "listRelTyp", "urn:types.relationships_@V@.lists.webservices.netsuite.com", ""},
    {"lists/accounting.xsd", "listAcct", "urn:accounting_@V@.lists.webservices.netsuite.com", "platform/core.xsd"},
    {"transactions/sales.xsd", "tranSales", "urn:sales_@V@.transactions.webservices.netsuite.com", "platform/core.xsd platform/common.xsd transactions/salesTypes.xsd"},
    {"transactions/salesTypes.xsd", "tranSalesTyp", "urn:types.sales_@V@.transactions.webservices.netsuite.com", ""},
    {"setup/customization.xsd", "setupCustom", "urn:customization_@V@.setup.webservices.netsuite.com", "platform/core.xsd platform/common.xsd setup/customizationTypes.xsd"},
    {"setup/customizationTypes.xsd", "setupCustomTyp", "urn:types.customization_@V@.setup.webservices.netsuite.com", ""},
  };

  /** Search families: name, file prefix, criteria fields (S string, D date, N double, L long, B boolean, M select, E enum, C custom, R record ref). */
  private static final String[][] SEARCHES = {
    {"Customer", "listRel", "balance:N city:S companyName:S creditLimit:N dateCreated:D email:S entityId:S entityStatus:M externalId:M externalIdString:S internalId:M"
      + " internalIdNumber:L isInactive:B lastModifiedDate:D phone:S stage:E subsidiary:M customFieldList:C"},
    {"Transaction", "tranSales", "amount:N entity:M externalId:M externalIdString:S internalId:M internalIdNumber:L item:M lastModifiedDate:D memo:S orderStatus:E"
      + " quantity:N total:N tranDate:D tranId:S type:E customFieldList:C"},
    {"Opportunity", "tranSales", "entity:M internalId:M title:S customFieldList:C"},
    {"CustomRecord", "setupCustom", "recType:R created:D externalId:M externalIdString:S internalId:M internalIdNumber:L isInactive:B lastModified:D name:S customFieldList:C"},
  };
  private static final String KINDS = "SString DDate NDouble LLong BBoolean MMultiSelect EEnumMultiSelect";
  private static final String COLUMNS = "SString DDate NDouble LLong BBoolean MSelect EEnumSelect";

  private static final Map<String, String> BODIES = new LinkedHashMap<>();

  private Schemas() {}

  static String ns(int file, String version) {
    return FILES[file][2].replace("@V@", version);
  }

  /** All prefixes of FILES as xmlns declarations. */
  static String xmlns(String version) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < FILES.length; i++) b.append(" xmlns:").append(FILES[i][1]).append("=\"").append(ns(i, version)).append('"');
    return b.toString();
  }

  static String wsdl(String version, String host) {
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
      + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
      + " xmlns:tns=\"urn:platform_@V@.webservices.netsuite.com\" targetNamespace=\"urn:platform_@V@.webservices.netsuite.com\">\n"
      + "<types><xsd:schema elementFormDefault=\"qualified\" targetNamespace=\"urn:platform_@V@.webservices.netsuite.com\">\n");
    for (String[] f : FILES) b.append("<xsd:import namespace=\"").append(f[2]).append("\" schemaLocation=\"").append(location(f[0])).append("\"/>\n");
    b.append("</xsd:schema></types>\n<service name=\"NetSuiteService\"><port name=\"NetSuitePort\" binding=\"tns:NetSuiteBinding\">"
      + "<soap:address location=\"https://" + host + "/services/NetSuitePort_@V@\"/></port></service>\n</definitions>\n");
    return b.toString().replace("@X@", "https://" + host + "/xsd").replace("@V@", version);
  }

  private static String location(String file) {
    int s = file.indexOf('/');
    return "@X@/" + file.substring(0, s) + "/v@V@_0" + file.substring(s);
  }

  /** The XSD for a path like "platform/v2013_1_0/core.xsd" with imports from host, or null. */
  static String xsd(String path, String host) {
    String[] p = path.split("/");
    if (p.length != 3 || !p[1].matches("v\\d+_\\d+_0")) return null;
    for (String[] f : FILES) {
      if (!f[0].equals(p[0] + "/" + p[2])) continue;
      StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<schema xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
      for (String[] g : FILES) b.append(" xmlns:").append(g[1]).append("=\"").append(g[2]).append('"');
      b.append(" targetNamespace=\"").append(f[2]).append("\" elementFormDefault=\"qualified\">\n");
      for (String dep : f[3].split(" "))
        for (String[] g : FILES)
          if (g[0].equals(dep)) b.append("<import namespace=\"").append(g[2]).append("\" schemaLocation=\"").append(location(dep)).append("\"/>\n");
      for (String line : BODIES.get(f[0]).split("\n"))
        if (!line.isBlank()) b.append(type(line, f[1])).append('\n');
      for (String[] s : SEARCHES) {
        String fields = s[2].replaceAll(":([SDNLBMEC])", ":$1@"), columns = fields;
        for (String k : KINDS.split(" ")) fields = fields.replace(":" + k.charAt(0) + "@", ":platformCore:Search" + k.substring(1) + "Field");
        for (String k : COLUMNS.split(" ")) columns = columns.replace(":" + k.charAt(0) + "@", ":platformCore:SearchColumn" + k.substring(1) + "Field*");
        if (f[1].equals("platformCommon")) {
          b.append(type(s[0] + "SearchBasic<platformCore:SearchRecordBasic " + fields.replace(":C@", ":platformCore:SearchCustomFieldList"), f[1])).append('\n');
          b.append(type(s[0] + "SearchRowBasic<platformCore:SearchRowBasic " + columns.replace(":C@", ":platformCore:SearchColumnCustomFieldList").replace(":R", ":platformCore:SearchColumnSelectField*"), f[1])).append('\n');
        } else if (f[1].equals(s[1])) {
          b.append(type(s[0] + "Search<platformCore:SearchRecord basic:platformCommon:" + s[0] + "SearchBasic", f[1])).append('\n');
          b.append(type(s[0] + "SearchAdvanced<platformCore:SearchRecord criteria:" + s[0] + "Search columns:" + s[0] + "SearchRow @savedSearchId @savedSearchScriptId", f[1])).append('\n');
          b.append(type(s[0] + "SearchRow<platformCore:SearchRow basic:platformCommon:" + s[0] + "SearchRowBasic", f[1])).append('\n');
        }
      }
      return b.append("</schema>\n").toString().replace("@X@", "https://" + host + "/xsd").replace("@V@", p[1].substring(1, p[1].length() - 2));
    }
    return null;
  }

  /** Every XSD of the given version, keyed by file, with imports pointing at host. */
  static Map<String, String> all(String version, String host) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String[] f : FILES) m.put(f[0], xsd(f[0].replace("/", "/v" + version + "_0/"), host));
    return m;
  }

  private static String type(String line, String prefix) {
    String[] p = line.trim().split("\\s+");
    String[] head = p[0].replace("!", "").replace("=", "").split("<", 2);
    if (p[0].startsWith("=")) {
      StringBuilder b = new StringBuilder("<simpleType name=\"" + head[0] + "\"><restriction base=\"" + (head.length > 1 ? ref(head[1], prefix) : "xsd:string") + "\">");
      for (int i = 1; i < p.length; i++) b.append("<enumeration value=\"").append(p[i]).append("\"/>");
      return b.append("</restriction></simpleType>").toString();
    }
    StringBuilder els = new StringBuilder(), attrs = new StringBuilder();
    for (int i = 1; i < p.length; i++) {
      String[] f = p[i].replace("@", "").replace("*", "").split(":", 2);
      if (p[i].startsWith("@")) attrs.append("<attribute name=\"").append(f[0]).append("\" type=\"").append(f.length > 1 ? ref(f[1], prefix) : "xsd:string").append("\"/>");
      else els.append("<element name=\"").append(f[0]).append("\" type=\"").append(ref(f[1], prefix)).append("\" minOccurs=\"0\"").append(p[i].endsWith("*") ? " maxOccurs=\"unbounded\"" : "").append("/>");
    }
    String body = (els.length() > 0 ? "<sequence>" + els + "</sequence>" : "") + attrs;
    String open = "<complexType name=\"" + head[0] + "\"" + (p[0].contains("!") ? " abstract=\"true\">" : ">");
    return open + (head.length > 1 ? "<complexContent><extension base=\"" + ref(head[1], prefix) + "\">" + body + "</extension></complexContent>" : body) + "</complexType>";
  }

  private static String ref(String t, String prefix) {
    switch (t) {
      case "s": return "xsd:string";
      case "b": return "xsd:boolean";
      case "d": return "xsd:double";
      case "l": return "xsd:long";
      case "t": return "xsd:dateTime";
      case "R": return "platformCore:RecordRef";
      default: return t.contains(":") ? t : prefix + ":" + t;
    }
  }

  static {
    BODIES.put("platform/core.xsd", """
      Record! nullFieldList:NullField
      NullField name:s*
      RecordRef name:s @internalId @externalId @type:platformCoreTyp:RecordType
      CustomRecordRef name:s @internalId @externalId @typeId
      CustomizationRef name:s @internalId @scriptId @type:platformCoreTyp:GetCustomizationType
      ListOrRecordRef name:s @internalId @externalId @typeId
      CustomFieldList customField:CustomFieldRef*
      CustomFieldRef! @internalId @scriptId
      StringCustomFieldRef<CustomFieldRef value:s
      BooleanCustomFieldRef<CustomFieldRef value:b
      DoubleCustomFieldRef<CustomFieldRef value:d
      LongCustomFieldRef<CustomFieldRef value:l
      DateCustomFieldRef<CustomFieldRef value:t
      SelectCustomFieldRef<CustomFieldRef value:ListOrRecordRef
      MultiSelectCustomFieldRef<CustomFieldRef value:ListOrRecordRef*
      SearchRecord!
      SearchRecordBasic!<SearchRecord
      SearchRow!
      SearchRowBasic!<SearchRow
      SearchStringField searchValue:s @operator:platformCoreTyp:SearchStringFieldOperator
      SearchBooleanField searchValue:b
      SearchDoubleField searchValue:d searchValue2:d @operator:platformCoreTyp:SearchDoubleFieldOperator
      SearchLongField searchValue:l searchValue2:l @operator:platformCoreTyp:SearchLongFieldOperator
      SearchDateField searchValue:t searchValue2:t @operator:platformCoreTyp:SearchDateFieldOperator
      SearchMultiSelectField searchValue:RecordRef* @operator:platformCoreTyp:SearchMultiSelectFieldOperator
      SearchEnumMultiSelectField searchValue:s* @operator:platformCoreTyp:SearchEnumMultiSelectFieldOperator
      SearchCustomFieldList customField:SearchCustomField*
      SearchCustomField! @internalId @scriptId
      SearchStringCustomField<SearchCustomField searchValue:s @operator:platformCoreTyp:SearchStringFieldOperator
      SearchBooleanCustomField<SearchCustomField searchValue:b
      SearchDoubleCustomField<SearchCustomField searchValue:d searchValue2:d @operator:platformCoreTyp:SearchDoubleFieldOperator
      SearchLongCustomField<SearchCustomField searchValue:l searchValue2:l @operator:platformCoreTyp:SearchLongFieldOperator
      SearchDateCustomField<SearchCustomField searchValue:t searchValue2:t @operator:platformCoreTyp:SearchDateFieldOperator
      SearchMultiSelectCustomField<SearchCustomField searchValue:ListOrRecordRef* @operator:platformCoreTyp:SearchMultiSelectFieldOperator
      SearchColumnField! @customLabel
      SearchColumnStringField<SearchColumnField searchValue:s
      SearchColumnBooleanField<SearchColumnField searchValue:b
      SearchColumnDoubleField<SearchColumnField searchValue:d
      SearchColumnLongField<SearchColumnField searchValue:l
      SearchColumnDateField<SearchColumnField searchValue:t
      SearchColumnSelectField<SearchColumnField searchValue:RecordRef
      SearchColumnEnumSelectField<SearchColumnField searchValue:s
      SearchColumnCustomFieldList customField:SearchColumnCustomField*
      SearchColumnCustomField! @internalId @scriptId
      SearchColumnStringCustomField<SearchColumnCustomField searchValue:s
      SearchColumnBooleanCustomField<SearchColumnCustomField searchValue:b
      SearchColumnDoubleCustomField<SearchColumnCustomField searchValue:d
      SearchColumnLongCustomField<SearchColumnCustomField searchValue:l
      SearchColumnDateCustomField<SearchColumnCustomField searchValue:t
      SearchColumnSelectCustomField<SearchColumnCustomField searchValue:ListOrRecordRef""");
    BODIES.put("platform/coreTypes.xsd", """
      =RecordType currency customer customRecord customRecordType entityCustomField salesOrder transactionBodyCustomField
      =GetAllRecordType budgetCategory campaignCategory currency state taxAcct
      =SearchRecordType customer customRecord transaction
      =GetCustomizationType crmCustomField customList customRecordType entityCustomField itemCustomField otherCustomField transactionBodyCustomField transactionColumnCustomField
      =AsyncStatusType failed finished finishedWithErrors pending processing
      =SearchStringFieldOperator is isNot contains doesNotContain startsWith doesNotStartWith hasKeywords empty notEmpty
      =SearchDoubleFieldOperator equalTo notEqualTo greaterThan greaterThanOrEqualTo lessThan lessThanOrEqualTo notGreaterThan notGreaterThanOrEqualTo notLessThan notLessThanOrEqualTo between notBetween empty notEmpty
      =SearchLongFieldOperator<SearchDoubleFieldOperator
      =SearchDateFieldOperator on notOn before notBefore after notAfter onOrBefore notOnOrBefore onOrAfter notOnOrAfter within notWithin empty notEmpty
      =SearchMultiSelectFieldOperator anyOf noneOf
      =SearchEnumMultiSelectFieldOperator anyOf noneOf""");
    BODIES.put("platform/common.xsd", "");
    BODIES.put("lists/relationships.xsd", """
      Customer<platformCore:Record entityId:s companyName:s email:s phone:s isInactive:b stage:listRelTyp:CustomerStage entityStatus:R subsidiary:R creditLimit:d balance:d dateCreated:t lastModifiedDate:t addressbookList:CustomerAddressbookList customFieldList:platformCore:CustomFieldList @internalId @externalId
      CustomerAddressbookList addressbook:CustomerAddressbook* @replaceAll:b
      CustomerAddressbook defaultShipping:b defaultBilling:b label:s addr1:s city:s zip:s country:listRelTyp:Country""");
    BODIES.put("lists/relationshipsTypes.xsd", """
      =CustomerStage _customer _lead _prospect
      =Country _canada _germany _unitedKingdom _unitedStates""");
    BODIES.put("lists/accounting.xsd", """
      Currency<platformCore:Record name:s symbol:s exchangeRate:d isBaseCurrency:b isInactive:b @internalId @externalId""");
    BODIES.put("transactions/sales.xsd", """
      SalesOrder<platformCore:Record entity:R tranId:s tranDate:t orderStatus:tranSalesTyp:SalesOrderOrderStatus memo:s total:d lastModifiedDate:t itemList:SalesOrderItemList customFieldList:platformCore:CustomFieldList @internalId @externalId
      Opportunity<platformCore:Record entity:R title:s customFieldList:platformCore:CustomFieldList @internalId @externalId
      SalesOrderItemList item:SalesOrderItem* @replaceAll:b
      SalesOrderItem item:R line:l description:s quantity:d rate:s amount:d""");
    BODIES.put("transactions/salesTypes.xsd", """
      =SalesOrderOrderStatus _pendingApproval _pendingFulfillment _partiallyFulfilled _pendingBilling _fullyBilled _closed _cancelled""");
    BODIES.put("setup/customization.xsd", """
      CustomRecord<platformCore:Record recType:R name:s isInactive:b created:t lastModified:t customFieldList:platformCore:CustomFieldList @internalId @externalId
      CustomRecordType<platformCore:Record recordName:s scriptId:s includeName:b showId:b showCreationDate:b showLastModified:b isInactive:b customFieldList:CustomRecordTypeFieldList @internalId
      CustomRecordTypeFieldList customField:CustomRecordCustomField*
      CustomRecordCustomField label:s scriptId:s fieldType:setupCustomTyp:CustomizationFieldType @internalId
      EntityCustomField<platformCore:Record label:s scriptId:s fieldType:setupCustomTyp:CustomizationFieldType appliesToCustomer:b appliesToVendor:b isInactive:b @internalId
      TransactionBodyCustomField<platformCore:Record label:s scriptId:s fieldType:setupCustomTyp:CustomizationFieldType bodySale:b bodyPurchase:b bodyOpportunity:b isInactive:b @internalId""");
    BODIES.put("setup/customizationTypes.xsd", """
      =CustomizationFieldType _checkBox _currency _date _datetime _decimalNumber _document _eMailAddress _freeFormText _help _hyperlink _image _inlineHTML _integerNumber _listRecord _longText _multipleSelect _percent _phoneNumber _richText _textArea _timeOfDay""");
  }
}
