/*
 * Builds an .rsd schema file for a NetSuite saved search by running the search and inferring
 * column types from sample values. exec prepares the connection and picks the namespace and record
 * type: fixed values for GroupMember, Item and Transaction, otherwise the first row returned by
 * netsuiteadoGetTables. It then fills an XML search template and calls netsuiteSearch with this
 * object as callback, so fireItem collects every result row into items. Unique standard columns
 * and custom field ids across all rows are typed by getDataType, and each list is sorted by name.
 * The attributes, a paging input and a GET script that calls netsuiteadoExecuteSavedSearch are
 * then written to the file. items is cleared before each call because fireItem only appends.
 */
package belvomex.netsuiteadoops;

import CyleLia.DateOptions;
import CyleLia.CoreUtil;
import CyleLia.ConfigurationException;

import java.io.File;
import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;
import belvomex.netsuite.RSBOperation;

public class CreateSavedSearchSchema extends Core implements RSBCallback, RSBOperation {

	/**
	 * Holds one SearchColumn per standard field; it is replaced before each search.
	 */
	private Vector columns = new Vector();
	private int resultIndex = 0;
	private boolean isCallback = false;
    /**
     * Kept so the output steps at the end of exec use the same context as the searches.
     */
    private RSBContext context;
    
	@Override
	public String info() {
		StringBuffer desc = new StringBuffer();
		desc.append("<rsb:info                     "							
			+ "\t" + "desc='Creates the schema for the tables specified at location.'>");			
			desc.append("<input name='SavedSearch'      desc='The name of the saved search. This will be the name of the resulting table.'  required='true'/>");
			desc.append("<input name='SavedSearchId'    desc='The InternalId of the saved search.' required='true'/>");
			desc.append("<input name='SearchType'       desc='The type of search being used.' required='true' values='Account,AccountingPeriod,AppDefinition,AppPackage,AssemblyItem,Bin,Budget,CalendarEvent,Campaign,Classification,Contact,Customer,CustomerMessage,CustomRecord,Department,Employee,EntityGroup,File,Folder,GiftCertificate,GroupMember,InventoryNumber,Item,Issue,Job,Location,LotNumberedAssemblyItem,ManufacturingCostTemplate,ManufacturingOperationTask,ManufacturingRouting,Message,Nexus,Note,Opportunity,OtherNameCategory,Partner,PhoneCall,PriceLevel,PricingGroup,ProjectTask,PromotionCode,RevRecSchedule,RevRecTemplate,SalesRole,SerializedAssemblyItem,Solution,SiteCategory,Subsidiary,SupportCase,Task,TimeBill,Topic,Transaction,Vendor'/>");
			desc.append("<input name='SavedSearchDescription' desc='An optional description of the saved search.'/>");
			desc.append("<input name='ResultsToSample'  desc='An integer designating the number of results to sample.' default='50'/>");		
			desc.append("<output name='Result' \t\t\t    desc='Returns Success or Failure.'/>");
			desc.append("<output name='SchemaFile' \t\t  desc='The generated schema file.'/>");
			desc.append("<output name='Columns' \t\t    desc='The number of columns found.'/>");
		desc.append("</rsb:info>");
		return desc.toString();
	}

	@Override
	public void exec(RSBContext context) throws RSBException {
		this.context = context;

		RSBItem request = context.createItem();
		CoreUtil.copyAttrs(context.getInputItem(), request, false);

		Connection.setupConnection(context, request);
		RSBLanguageService service = (RSBLanguageService) context.getService("language.service");
		connectionItem = service.getItem("_connection");		

		// Checked before any search runs, so a missing location fails fast with a
		// ConfigurationException.
		String location = connectionItem.getAttr("location");		
		if (CoreUtil.isEmpty(location)) {
			throw new ConfigurationException("Please set the Location connection string property. The Location is the folder where schema files are created and it must be specified to define new schemas.");
		}
		
		String version = "2013_1";
		if (!CoreUtil.isEmpty(connectionItem.getAttr("version"))) {
			version = connectionItem.getAttr("version");
		}
		// The year comes from the first four characters of version, so "2013_1" gives 2013 and
		// "2014_2" gives 2014. It chooses which custom field key is read below. Versions shorter
		// than four characters keep 2013.
		int yearVersion = 2013;
		if (version.length() >= 4) {
			yearVersion = CoreUtil.toInt(version.substring(0, 4));
		}
		
		// Use pagesToSample as the page size when it was passed
		
		if (!CoreUtil.isEmpty(context.getInput("pagestosample"))) {
			request.setAttr("pagesize", context.getInput("pagestosample"));
		}

		String urn = "";
		String record = "";
		String searchType = context.getInput("SearchType");

		String savedSearchClause="";
		
		// Appended to the record name to form xsi:type; for example, "Item" plus "SearchAdvanced"
		// gives platformSearch:ItemSearchAdvanced. GroupMember uses SearchBasic, and a table that
		// supports basic but not advanced search uses plain "Search".
		String searchUrn = "SearchAdvanced";
		
		if (searchType.equals("GroupMember")) {					
			urn = "urn:common_" + version + ".platform.webservices.netsuite.com";
			record="GroupMember";
			searchUrn = "SearchBasic";
		}
		else if (searchType.equals("Item")) {
			urn = "urn:accounting_" + version + ".lists.webservices.netsuite.com";
			record="Item";
		}
		else if (searchType.equals("Transaction")) {
			urn = "urn:sales_" + version + ".transactions.webservices.netsuite.com";
			record="Transaction";			
		}
		else {		
			// For all others use GetTables to discover the namespace url.
			record=searchType;
			
			request.setAttr("tablename", searchType);				
			request.setAttr("connectionobject", Connection.getConnectionHashcode(context));
			
			// Cleared so elementAt(0) is the first row pushed by GetTables. If GetTables pushes
			// nothing, elementAt(0) throws ArrayIndexOutOfBoundsException.
			items.clear();
			context.call("netsuiteadoGetTables", request, this);
			RSBItem tableInfo = (RSBItem) items.elementAt(0);

			urn = tableInfo.getAttr("namespaceuri");
			boolean basic = CoreUtil.toBoolean(tableInfo.getAttr("canbasicsearch"), false);
			boolean adv = CoreUtil.toBoolean(tableInfo.getAttr("canadvancedsearch"), false);
			
			if (!adv && basic) {
				searchUrn="Search";
			}		
		}
		
		// Execute the first search to figure out the columns available in the tables
		request.setAttr("searchid", context.getInput("SavedSearchId"));
		// Only page 0 is requested, so column types are inferred from the first page of results
		// alone.
		request.setAttr("pageindex", "0");						
		items.clear();
		columns = new Vector();		
		
		// Restrict the search to the saved search when an id was passed
		if (!CoreUtil.isEmpty(context.getInput("savedsearchid"))) {
			// The id is XML-escaped because it is inserted as an attribute into the searchRecord
			// element of the query.
			savedSearchClause=" platformSearch:savedSearchId=\"" + CoreUtil.escapeXml(context.getInput("savedsearchid")) + "\"";
		}
		
		// Placeholders are %1 version, %2 namespace, %3 record, %4 search suffix and %5 the
		// optional savedSearchId attribute, which starts with its own leading space.
		String queryFormat = "<search xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n" + 
		"  <searchRecord xmlns:platformSearch=\"%2$s\" xsi:type=\"platformSearch:%3$s%4$s\"%5$s>\r\n" + 
		"  </searchRecord>\r\n" + 
		"</search>";
		
		// Fill in the search.
		request.setAttr("query", (String.format(queryFormat, version, urn, record, searchUrn, savedSearchClause)));
		context.call("netsuiteSearch", request, this);
		
		Vector columnNames = new Vector();
		Vector customFieldIds = new Vector();
		Vector customColumns = new Vector();
		
		for (int idx = 0; idx < items.size(); idx++) {
			
			// rowFields is per row, while columnNames, customFieldIds and customColumns accumulate over
			// all rows, so each column is typed from the first row that has it.
			Vector rowFields = new Vector();
			
			RSBItem item = (RSBItem) items.elementAt(idx);
			
			// Only attributes under the netsuite: prefix become schema columns.
			String[] attrNames = item.listAttrs("netsuite:*"); 
			
			// Make sure we only capture unique columns
			for (int i = 0; i < attrNames.length; i++) {
				// Custom field attributes are skipped here and handled through customFieldIds below.
				if (attrNames[i].startsWith("netsuite:customfieldlist")) {
					continue;
				}
				
				if (!rowFields.contains(attrNames[i])) {
					rowFields.add(attrNames[i]);					
				}
			}
			
			// Get the custom fields added to this dataset...
			String customList = "netsuite:customfieldlist_customfield_internalid";
			// Versions after 2013 identify custom fields by script id instead of internal id.
			if (yearVersion > 2013) {
				customList = "netsuite:customfieldlist_customfield_scriptid";
			}
			
			for (int cm = 0; cm < item.getAttrCount(customList); cm++) {
				if (!customFieldIds.contains(item.getAttr(customList, cm))) {
					customFieldIds.add(item.getAttr(customList, cm));	
				}				
			}
			
			// Process rowFields
			
			// If not already in columnNames, then add it...
			for (int an = 0; an < rowFields.size(); an++) {				
				SearchColumn column = new SearchColumn();
				// substring(9) strips the nine-character "netsuite:" prefix. For example,
				// "netsuite:amount_searchvalue" becomes "amount_searchvalue", and the next step
				// reduces it to "amount".
				column.columnName = ((String) rowFields.elementAt(an)).substring(9);
				
				// The value is read before "_searchvalue" is removed, because the attribute name
				// still carries that suffix.
				String val = item.getAttr("netsuite:" + column.columnName);
				
				column.columnName = column.columnName.replaceAll("_searchvalue", "");
				// A column already seen in an earlier row is skipped, so its type comes from the
				// first row that had it.
				if (columnNames.contains(column.columnName)) {
					continue;
				}
				
				columnNames.add(column.columnName);				
				column.description="The SavedSearch column " + column.columnName + ".";
				// Preset so the column stays a string when getDataType matches no rule.
				column.dataType="string";
				column.dataType = getDataType(column, val);
				
				columns.add(column);
			}			
			
			// Process customFieldIds
			
			// Add the custom fields that are not already in columnNames
			for (int i = 0; i < customFieldIds.size(); i++) {
				SearchColumn column = new SearchColumn();
				column.columnName=(String) customFieldIds.elementAt(i);
				column.isCustom=true;
				
				// The plain field id is recorded in columnNames before any "_internalId" suffix is
				// added, so later rows are checked against the unsuffixed id.
				if (columnNames.contains(column.columnName)) {
					continue;
				}
				
				columnNames.add(column.columnName);
				String val = "";
				column.dataType="string";
				
				// Entry i of this row's search value lists is paired with the i-th id collected so
				// far. When an internal id value is present, the column gets an "_internalId"
				// suffix and stays a string. Otherwise it is typed from the plain search value.
				if (item.getAttrCount("netsuite:customfieldlist_customfield_searchvalue_internalid") > i
						&& !CoreUtil.isEmpty(item.getAttr("netsuite:customfieldlist_customfield_searchvalue_internalid", i))) {
					column.columnName = column.columnName + "_internalId";
					val = item.getAttr("netsuite:customfieldlist_customfield_searchvalue_internalid", i);
				}
				else if (item.getAttrCount("netsuite:customfieldlist_customfield_searchvalue") > i
						&& !CoreUtil.isEmpty(item.getAttr("netsuite:customfieldlist_customfield_searchvalue", i))) {
					val =item.getAttr("netsuite:customfieldlist_customfield_searchvalue", i);
					column.dataType = getDataType(column, val);
				}
				
				column.description="The CustomField column " + column.columnName + ".";

				customColumns.add(column);
			}
			
			
		}
		
		// Sort columns -- just put them in alphabetical order..
		
		columns = sortAttrs(columns);
		
		// Make the custom columns sorted too..
		Vector sortedCustomColumns = sortAttrs(customColumns);
		
		String savedSearchName = context.getInput("SavedSearch");
		
		String description = context.getInput("SavedSearchDescription");	
		if ((description == null) || (description.equals("")) ) {
			description = "The SavedSearch " + savedSearchName + ".";
		}
		
		// Ensures that joining location and file name yields a path inside the folder.
		if (!(location.endsWith(File.separator))) {
			location = location + File.separator;
		}
		
		// A leading underscore left by the safe-name conversion is removed, so "_Sales" becomes
		// "Sales.rsd".
		String tableName = CoreUtil.toSafeName(savedSearchName);
		if (tableName.startsWith("_")) {
			tableName=tableName.substring(1);
		}		
		String file = tableName + ".rsd";
		String schema = location + file;
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">\r\n\r\n");
		sb.append("  <rsb:info title=\"" + CoreUtil.escapeXml(tableName)  + "\" description=\"" + CoreUtil.escapeXml(description) + "\">\r\n\r\n");
		
		for (int i = 0; i < columns.size(); i++ ) {			
			SearchColumn column = (SearchColumn) columns.elementAt(i);			
			sb.append("    <attr name='" + CoreUtil.escapeXml(column.columnName) + "' xs:type='" + column.dataType + "' description='" + CoreUtil.escapeXml(column.description) + "' other:iscustom='" + column.isCustom + "'  readonly='true'/>\r\n");
		}
		
		// Finish the file with customfields...
		for (int j = 0; j < sortedCustomColumns.size(); j++) {
			SearchColumn column = (SearchColumn) sortedCustomColumns.elementAt(j);			
			sb.append("    <attr name='" + CoreUtil.escapeXml(column.columnName) + "' xs:type='" + column.dataType + "' description='" + CoreUtil.escapeXml(column.description) + "' other:iscustom='" + column.isCustom + "'  readonly='true'/>\r\n");
		}
		
		// Declares the paging input that the generated script accepts for moving through NetSuite
		// result pages.
		sb.append("    <input name='rows@next' xs:type='string' description='This is a system column used to page through the results in NetSuite.'/>\r\n");
		
		sb.append("  </rsb:info>\r\n\r\n");
		
		sb.append("\r\n\r\n");
		
		
		// The inner GET script fixes savedsearchid and searchtype to this search's values and
		// pushes each row returned by netsuiteadoExecuteSavedSearch.
		sb.append("<rsb:script method='GET'>\r\n");
			sb.append("  <rsb:set attr='savedsearchid' value='" + CoreUtil.escapeXml(context.getInput("SavedSearchId")) + "'/>\r\n");		
			sb.append("  <rsb:set attr='searchtype' value='" + CoreUtil.escapeXml(searchType) + "'/>\r\n");
			sb.append("  <rsb:call op='netsuiteadoExecuteSavedSearch'>\r\n");
				sb.append("    <rsb:push/>\r\n");
			sb.append("  </rsb:call>\r\n");
		sb.append("\r\n</rsb:script>\r\n\r\n\r\n");		
		
		sb.append("</rsb:script>");
		
		// Save the new schema
		CoreUtil.writeFile(this.context, sb.toString(), file, false);
		// setOutput and pushItem run only after writeFile has been called, since any failure
		// before this point ends exec with an exception.
		this.context.setOutput("result", "success");
		this.context.setOutput("schemafile", schema);
		// Counts the standard columns only. Custom columns in sortedCustomColumns are not included.
		this.context.setOutput("columns", columns.size() + "");
		this.context.pushItem("Schema: " + savedSearchName + ".rsd", "The schema " + schema + " was created.");		
	}

	/**
	 * Rules are tried in order. A name containing lowercase "internalid" stays a string. A numeric
	 * value is integer if toInt succeeds, otherwise double. "true" or "false" in any case is
	 * boolean. A value that parseDate accepts is datetime. If no rule matches, the column's
	 * existing dataType is kept. The column is updated in place and the type is also returned.
	 */
	private String getDataType(SearchColumn column, String valueString) {
		if (column.columnName.indexOf("internalid") != -1) {
			column.dataType = "string";
		}
		else if (CoreUtil.isNumeric(valueString)) {
		  // See if this is an integer
		  try {
			  CoreUtil.toInt(valueString);
			  column.dataType = "integer";
		  		} catch(Exception ne) {
					// See if this is a double
					  column.dataType = "double";		  		    
		  		}	  
		}
		else if (valueString.toLowerCase().equals("false") || valueString.toLowerCase().equals("true")) {
		  column.dataType = "boolean";
		}
		else {
			try {
				CoreUtil.parseDate(valueString, new DateOptions());
				column.dataType = "datetime";
			} catch(Exception e) {}
		}

		return column.dataType;
	}
	
	/**
	 * One schema attribute: its name, description, inferred xs:type, and the isCustom flag written
	 * as other:iscustom.
	 */
	class SearchColumn {
		public boolean isDefault=false;
		public boolean isCustom=false;
		public String columnName;
		public String description;
		public String dataType;
	}

	/**
	 * Insertion sort into a new Vector, keyed by columnName for SearchColumn entries and by the
	 * string itself otherwise. An element is inserted only before a strictly greater name, so
	 * equal names keep their input order. String.compareTo is case-sensitive, so "Zeta" sorts
	 * before "amount".
	 */
	private Vector sortAttrs(Vector list) {
		Vector ret = new Vector();

		for (int i = 0; i < list.size(); i++) {
			String attr = "";
			if (list.elementAt(i) instanceof SearchColumn) {
				attr = ((SearchColumn) list.elementAt(i)).columnName;
			}
			else {
				attr = (String) list.elementAt(i);
			}
			
			String attr1 = "";
			boolean inserted = false;
			for (int j = 0; j < ret.size(); j++) {				

				if (ret.elementAt(j) instanceof SearchColumn) {
					attr1 = ((SearchColumn) ret.elementAt(j)).columnName;
				}
				else {
					attr1 = (String) ret.elementAt(j);
				}

				if (attr.compareTo(attr1) < 0) {
					ret.insertElementAt(list.elementAt(i), j);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				ret.add(list.elementAt(i));
			}
		}

		return ret;
	}
	
	/**
	 * Callback for context.call. Each pushed row is appended to items, which exec clears before
	 * each call.
	 */
	@Override
	public void fireItem(RSBItem item) throws RSBException {
		items.add(item);		
	}
}
