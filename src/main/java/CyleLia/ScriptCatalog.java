/*
 * Holds script texts inside named catalogs, all built once by the static initializer into the
 * static catalogs table. forName upper-cases a catalog name and returns a fresh ScriptCatalog that
 * reads the shared inner table for that name, or an empty table when the name is unknown.
 * getScript, hasScript and getNames then answer case-insensitive lookups against that table. Each
 * script is an XML document whose info block declares columns or parameters, and most of them have
 * a body that calls a named operation and pushes the rows it outputs.
 */
package CyleLia;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.netsuite.RSBException;

public class ScriptCatalog {
	/**
	 * Maps an upper-cased catalog name to its own table of upper-cased script keys and script
	 * texts. It is static and filled during class initialization, so every ScriptCatalog reads
	 * these same tables. The static block registers a single catalog, and because the field is
	 * private and nothing after the static block puts into it, its contents do not change
	 * afterwards.
	 */
	private static Hashtable<String, Hashtable<String, String>> catalogs = new Hashtable<String, Hashtable<String, String>>();
	/**
	 * forName replaces this with the shared table from catalogs, so every catalog for one name reads the
	 * same Hashtable instance. For an unknown name it stays this empty table.
	 */
	private Hashtable<String, String> scripts = new Hashtable<String, String>();
	static {
		// _S is the inner table for the one built-in catalog. Its keys are stored already
		// upper-cased because getScript upper-cases the requested name before the lookup, so a key
		// containing lower-case letters here could never be found.
		Hashtable<String, String> _S = new Hashtable<String, String>();
		// The inner table is registered before it is filled. This works because catalogs holds a
		// reference to it, so later puts are visible through catalogs.
		catalogs.put("NetSuite".toUpperCase(), _S); {
			// The first block registers the entries whose keys end in .RSD. These declare result
			// columns with attr elements and mark key columns with iskey. EnumerationValues runs a
			// single operation and pushes its rows unchanged.
			_S.put("ENUMERATIONVALUES.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
				+"	<rsb:info title=\"EnumerationValues\" description=\"Retrieves enumeration values for a given table. Only available for native tables within NetSuite and not Custom tables.\">"				+"    <attr name=\"ColumnName\"        iskey=\"true\" xs:type=\"string\" desc=\"The InternalId of the role.\"/>"				+"    <attr name=\"TableName\"         xs:type=\"string\" desc=\"The name of the table to retrieve enumeration value information from.\" required=\"true\"/>"				+"    <attr name=\"Values\"            xs:type=\"string\" desc=\"The available values for the enumeration column.\"/>"				+"	</rsb:info>"				+"\t\t"				+"  <rsb:script method=\"GET\">"				+"      <rsb:call op=\"netsuiteadoEnumerationValues\">"				+"      <rsb:push />"				+"    </rsb:call>"				+"  </rsb:script>"				+"	</rsb:script>");
			// MyRoles runs the role-listing operation and renames the fields of each output row,
			// for example Role_Name becomes RoleName. Unsetting toout after each push keeps one
			// row's values from carrying over into the next row.
			_S.put("MYROLES.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"	<rsb:info title=\"MyRoles\" description=\"Returns the roles available for the authenticated user. This may include information for additional accounts the user is authorized to access.\">"				+"    <attr name=\"AccountId\"         iskey=\"true\" xs:type=\"string\" desc=\"The account the role is associated with.\"/>"				+"    <attr name=\"RoleId\"            iskey=\"true\" xs:type=\"string\" desc=\"The InternalId of the role.\"/>"				+"    <attr name=\"AccountName\"       xs:type=\"string\" desc=\"The name of the account.\"/>"				+"    <attr name=\"RoleName\"          xs:type=\"string\" desc=\"The name of the role.\"/>"				+"	</rsb:info>"				+"\t\t"				+"  <rsb:script method=\"GET\">"				+"    <rsb:set attr=\"operationname\" value=\"netsuiteGetRoles\"/>"				+"        <rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"				+"      <rsb:set attr=\"toout.AccountId\" value=\"[out.Account_InternalId]\"/>"				+"      <rsb:set attr=\"toout.RoleId\" value=\"[out.Role_InternalId]\"/>"				+"      <rsb:set attr=\"toout.AccountName\" value=\"[out.Account_Name]\"/>"				+"      <rsb:set attr=\"toout.RoleName\" value=\"[out.Role_Name]\"/>"				+"      <rsb:push item=\"toout\" />"				+"      <rsb:unset item=\"toout\"/>"				+"    </rsb:call>"				+"  </rsb:script>"				+"	</rsb:script>");
			// SavedSearches throws code 500 unless the caller supplies SearchType. It then copies
			// that input value into every pushed row, beside the id and name taken from the
			// operation output.
			_S.put("SAVEDSEARCHES.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"	<rsb:info title=\"SavedSearches\" description=\"Returns the saved searches in NetSuite.\">"				+"    <attr name=\"InternalId\" iskey=\"true\" xs:type=\"string\" desc=\"The InternalId of the saved search.\"/>"				+"    <attr name=\"Name\"       xs:type=\"string\" desc=\"The name of the saved search.\"/>"				+"    <attr name=\"SearchType\" xs:type=\"string\" desc=\"The type of search. This value must be specified when retrieving data.\"  values=\"account,accountingPeriod,appDefinition,appPackage,assemblyItem,bin,budget,calendarEvent,campaign,classification,contact,customer,customerMessage,customRecord,department,employee,entityGroup,file,folder,giftCertificate,groupMember,inventoryNumber,item,issue,job,location,lotNumberedAssemblyItem,manufacturingCostTemplate,manufacturingOperationTask,manufacturingRouting,message,nexus,note,opportunity,otherNameCategory,partner,phoneCall,priceLevel,pricingGroup,projectTask,promotionCode,revRecSchedule,revRecTemplate,salesRole,serializedAssemblyItem,solution,siteCategory,subsidiary,supportCase,task,timeBill,topic,transaction,vendor\"/>"				+"	</rsb:info>"				+"\t\t"				+"  <rsb:script method=\"GET\">"				+"    <rsb:check attr=\"_input.SearchType\">"				+"      <rsb:else>"				+"        <rsb:throw code=500 desc=\"You must specify the SearchType column when retrieving a list of saved searches.\"/>"				+"      </rsb:else>"				+"    </rsb:check>"				+"      "				+"    <rsb:set attr=\"operationname\" value=\"netsuiteGetSavedSearch\"/>"				+"        <rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"				+"      <rsb:set attr=\"toout.internalid\" value=\"[out.recordref_internalid]\"/>"				+"      <rsb:set attr=\"toout.Name\" value=\"[out.Name]\"/>"				+"      <rsb:set attr=\"toout.SearchType\" value=\"[_input.SearchType]\"/>"				+"      <rsb:push item=\"toout\" />"				+"      <rsb:unset item=\"toout\"/>"				+"    </rsb:call>"				+"  </rsb:script>"				+"	</rsb:script>");
			// Sys_Connect runs the login operation through the generic operation call and pushes
			// no rows.
			_S.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">"				+"  </rsb:info>"				+"  <rsb:set attr=\"operationname\" value=\"netsuiteLogin\"/>"				+"  	<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"				+"			"				+"</rsb:call>"				+"</rsb:script>");
			// Sys_Data picks its behaviour by request method. GET builds a fresh item from the
			// input: SavedSearchId and the aggregates input default to empty strings, and
			// rows@next is copied only when the input has one. POST, MERGE, GETDELETED and DELETE
			// pass the whole input to their own operation, then push each result after remapping
			// every attribute under a namespace prefix.
			_S.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"  <rsb:info title=\"Sys_Data\" description=\"This is a system table that provides data from the specified SharePoint list. Normally you do not use this table directly. It is used when you access data from custom lists.\">"				+"    <input name=\"*\" desc=\"Input varies depending on the table.\" />"				+"    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />"				+"    <input name=\"SavedSearchId\" desc=\"Specifies the InternalId of the saved search. This is an alternative to supplying the criteria directly in the query. The search can instead be saved on NetSuite's end to perform more complicated operations than those available in the Web API.\" />"				+"    <input name=\"PushExactNetSuiteAggregates\" desc=\"This config will enforce that all aggregates returned will be the exact responses returned by NetSuite. Useful for troubleshooting.\" />"				+"  </rsb:info>"				+""				+"  "				+"  <rsb:script method=\"GET\">"				+"    <rsb:set attr=\"item.Table\" value=\"[_input.Table]\"/>"				+"    <rsb:set attr=\"item.SavedSearchId\" value=\"[_input.SavedSearchId | def('')]\"/>"				+"    <rsb:set attr=\"item.PushExactNetSuiteAggregates\" value=\"[_input.PushExactNetSuiteAggregates | def('')]\"/>"				+"    <rsb:check attr=\"rows@next\">"				+"      <rsb:set attr=\"item.rows@next\" value=\"[_input.rows@next]\"/>"				+"    </rsb:check>"				+"    <rsb:call op=\"netsuiteadoSelect\" input=\"item\">"				+"      <rsb:push/>"				+"    </rsb:call>"				+"  </rsb:script>"				+"  <rsb:script method=\"POST\">"				+"    <rsb:call op=\"netsuiteadoInsert\" input=\"_input\" output=\"outi\">"				+"      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"				+"      <rsb:push item=data />"				+"    </rsb:call>"				+"  </rsb:script>"				+"  <rsb:script method=\"MERGE\">"				+"    <rsb:call op=\"netsuiteadoUpdate\" input=\"_input\" output=\"outi\">"				+"      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"				+"      <rsb:push item=data />"				+"    </rsb:call>"				+"  </rsb:script>"				+"  <rsb:script method=\"GETDELETED\">"				+"    <rsb:call op=\"netsuiteadoGetDeleted\" input=\"_input\" output=\"outi\">"				+"      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"				+"      <rsb:push item=data />"				+"    </rsb:call>"				+"  </rsb:script>"				+"  "				+"  <rsb:script method=\"DELETE\">"				+"    <rsb:call op=\"netsuiteadoDelete\" input=\"_input\" output=\"outi\">"				+"      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"				+"      <rsb:push item=data />"				+"    </rsb:call>"				+"</rsb:script>");
			// Sys_Disconnect calls its own logout operation rather than the generic operation, so
			// unlike Sys_Connect it sets no operationname.
			_S.put("SYS_DISCONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"  <rsb:info title=\"Sys_Disconnect\" description=\"This is a system table that allows you to disconnect a connection.\">"				+"  </rsb:info>"				+"  	<rsb:call op=\"netsuiteadoExecuteLogout\" output=\"out\">"				+"			"				+"</rsb:call>"				+"</rsb:script>");
			// Sys_TableColumns describes the columns of the table named by TableName, with boolean
			// flags for key, read-only and nullable columns. It pushes each row from the
			// column-listing operation as it comes.
			_S.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"  <rsb:info title=\"Sys_TableColumns\" description=\"This is a system table that lists the metadata of the table columns.\">"				+"+    <attr name=\"ColumnName\" desc=\"The name of the column.\" />"				+"    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />"				+"    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />"				+"    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />"				+"    <attr name=\"IsNullable\" desc=\"Whether or not the column is nullable.\" xs:type=\"boolean\" />"				+"    <attr name=\"Description\" desc=\"The description of the column.\" />"				+"    <input name=\"TableName\" desc=\"The name of the table to describe.\" />"				+"  </rsb:info>"				+"  "				+"  <rsb:call op=\"netsuiteadoListColumns\">"				+"    <rsb:push/>"				+"   </rsb:call>"				+"</rsb:script>");
			// Sys_Tables collects the table-listing output under the name otables and pushes that
			// item for each row.
			_S.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"  <rsb:info title=\"Sys_Tables\" description=\"This is a system table that provides a list of tables.\">"				+"    <attr name=\"TableName\" desc=\"The name of the table.\" />"				+"  </rsb:info>"				+"      <rsb:call op=\"netsuiteadoListTables\" output=\"otables\" in=\"_input\">"				+"        <rsb:push item=\"otables\"/>"				+"      </rsb:call>"				+"    </rsb:script>");
			// Sys_Views declares a TableName input whose default is the empty string.
			_S.put("SYS_VIEWS.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"    <rsb:info title=\"Sys_Views\" description=\"This is a system table that provides a list of views.\">"				+"    <input name=\"TableName\" desc=\"The name of the table to filter.\" default=\"\" />"				+"  </rsb:info>"				+"</rsb:script>");
		}
		{
			// The second block registers the entries whose keys end in .RSB, which declare input
			// and output parameters rather than columns. CheckJobStatus runs the async-status
			// operation and renames its fields, for example estremainingduration becomes
			// EstimatedRemainingTime. def('') makes a missing field yield an empty string.
			_S.put("CHECKJOBSTATUS.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"	<rsb:info title=\"CheckJobStatus\" description=\"Returns the status of a given job.\">"				+"     <input name=\"JobId\" desc=\"The id of the job to retrieve the status for.\"/>"				+"       <output name=\"Status\"                   desc=\"The current status of the job.\"/>"				+"     <output name=\"TotalRecords\"             desc=\"The total number of records affected.\"/>"				+"     <output name=\"PercentCompleted\"         desc=\"The percent of the job completed.\"/>"				+"     <output name=\"JobId\"                    desc=\"The Id of the job checked.\"/>"				+"     <output name=\"EstimatedRemainingTime\"   desc=\"The estimated amount of time remaining for the job to finish executing.\"/>"				+"	</rsb:info>"				+"\t\t"				+"  <rsb:set attr=\"operationname\" value=\"netsuiteCheckAsyncStatus\"/>"				+"  	<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"				+"    <rsb:set attr=\"toout.Status\" value=\"[out.status | def('')]\"/>"				+"    <rsb:set attr=\"toout.TotalRecords\" value=\"[out.TotalRecords | def('')]\"/>"				+"    <rsb:set attr=\"toout.PercentCompleted\" value=\"[out.PercentCompleted | def('')]\"/>"				+"    <rsb:set attr=\"toout.JobId\" value=\"[out.JobId | def('')]\"/>"				+"    <rsb:set attr=\"toout.EstimatedRemainingTime\" value=\"[out.estremainingduration | def('')]\"/>"				+"		<rsb:push item=toout />"				+"    <rsb:unset item=\"toout\"/>"				+"	</rsb:call>"				+"	</rsb:script>");
			// CreateSavedSearchSchema calls one dedicated operation and pushes its output
			// unchanged. ResultsToSample is declared with a default of 50.
			_S.put("CREATESAVEDSEARCHSCHEMA.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">      "				+"<rsb:info  title=\"CreateSavedSearchSchema\"    desc='Creates the schema for the table specified. Saves the schema at the location set by the Location connection property.'>"				+"      <input name='SavedSearch'                   desc='The name of the saved search. This will be the name of the resulting table.'  required='true'/>"				+"      <input name='SavedSearchId'                 desc='The InternalId of the saved search.' required='true'/>"				+"      <input name='SavedSearchDescription'        desc='An optional description of the saved search.'/>"				+"      <input name='SearchType'                    desc='The type of search being used.' required='true' values='Account,AccountingPeriod,AppDefinition,AppPackage,AssemblyItem,Bin,Budget,CalendarEvent,Campaign,Classification,Contact,Customer,CustomerMessage,CustomRecord,Department,Employee,EntityGroup,File,Folder,GiftCertificate,GroupMember,InventoryNumber,Item,Issue,Job,Location,LotNumberedAssemblyItem,ManufacturingCostTemplate,ManufacturingOperationTask,ManufacturingRouting,Message,Nexus,Note,Opportunity,OtherNameCategory,Partner,PhoneCall,PriceLevel,PricingGroup,ProjectTask,PromotionCode,RevRecSchedule,RevRecTemplate,SalesRole,SerializedAssemblyItem,Solution,SiteCategory,Subsidiary,SupportCase,Task,TimeBill,Topic,Transaction,Vendor'/>"				+"      <input name='ResultsToSample'               desc='An integer designating the number of results to sample.' default='50'/>"				+"      <output name='Result'                       desc='Returns Success or Failure.'/>"				+"      <output name='SchemaFile'                   desc='The generated schema file.'/>"				+"      <output name='Columns'                      desc='The number of columns found.'/>"				+"    </rsb:info>"				+"\t\t"				+"  	<rsb:call op=\"netsuiteadoCreateSavedSearchSchema\" output=\"out\">"				+"    		<rsb:push item=out />"				+"			"				+"</rsb:call>"				+"	</rsb:script>");
			// GetJobResults flattens nested result fields into plain names, for example
			// status_statusdetail_message becomes StatusMessage. Each field defaults to an empty
			// string.
			_S.put("GETJOBRESULTS.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"	<rsb:info title=\"GetJobResults\" description=\"Returns results for a job that was executed in NetSuite.\">"				+"     <input name=\"JobId\" desc=\"The id of the job to get results for.\"/>"				+"       <output name=\"InternalId\"      desc=\"The internalid of the affected record.\"/>"				+"     <output name=\"Type\"            desc=\"The type of affected record.\"/>"				+"     <output name=\"IsSuccess\"       desc=\"Whether or not the operation was successful.\"/>"				+"     <output name=\"StatusType\"      desc=\"The type of status returned. May be empty if the operation was successful.\"/>"				+"     <output name=\"StatusMessage\"   desc=\"The message of the returned status. May be empty if the operation was successful.\"/>"				+"     <output name=\"StatusCode\"      desc=\"The returned status code. May be empty if the operation was successful.\"/>"				+"	</rsb:info>"				+"\t\t"				+"  <rsb:set attr=\"operationname\" value=\"netsuiteGetAsyncResults\"/>"				+"  	<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"				+"    <rsb:set attr=\"toout.InternalId\" value=\"[out.baseref_InternalId | def('')]\"/>"				+"    <rsb:set attr=\"toout.Type\" value=\"[out.baseref_Type | def('')]\"/>"				+"    <rsb:set attr=\"toout.IsSuccess\" value=\"[out.status_issuccess | def('')]\"/>"				+"    <rsb:set attr=\"toout.StatusType\" value=\"[out.status_statusdetail_type | def('')]\"/>"				+"    <rsb:set attr=\"toout.StatusMessage\" value=\"[out.status_statusdetail_message | def('')]\"/>"				+"    <rsb:set attr=\"toout.StatusCode\" value=\"[out.status_statusdetail_code | def('')]\"/>"				+"		<rsb:push item=toout />"				+"			"				+"</rsb:call>"				+"	</rsb:script>");
			// GetRoles runs the same role-listing operation as MyRoles but pushes the output under
			// its raw field names. Those names include the three domain outputs, which MyRoles
			// does not copy.
			_S.put("GETROLES.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"				+"	<rsb:info title=\"GetRoles\" description=\"Returns the roles for the user specified in the connection string.\">"				+"     <output name=\"Account_InternalId\"   desc=\"The InternalId of the account.\"/>"				+"     <output name=\"Account_Name\"         desc=\"The NetSuite name of the account.\"/>"				+"     <output name=\"Role_InternalId\"      desc=\"The InternalId of the role.\"/>"				+"     <output name=\"Role_Name\"            desc=\"The NetSuite name for the role.\"/>"				+"     <output name=\"RestDomain\"           desc=\"The REST domain on NetSuite.\"/>"				+"     <output name=\"SystemDomain\"         desc=\"The system domain on NetSuite.\"/>"				+"     <output name=\"WebServicesDomain\"    desc=\"The Web services domain on NetSuite.\"/>"				+"	</rsb:info>"				+"\t\t"				+"  <rsb:set attr=\"operationname\" value=\"netsuiteGetRoles\"/>"				+"  	<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"				+"    		<rsb:push item=out />"				+"			"				+"</rsb:call>"				+"	</rsb:script>");
			// SubmitSoapRequest runs the generic operation with the SOAP operation name and pushes
			// its output as it is. EntityXPath# and ExceptionXPath# take lists of paths, and
			// SoapRequest and SoapAction are required.
			_S.put("SUBMITSOAPREQUEST.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">      "				+"<rsb:info title=\"SubmitSoapRequest\"     desc=\"Creates the schema for the tables specified. Saves the schema at the location set by the Location connection property.\">"				+"      <input name=\"SoapRequest\"              desc=\"The complete SOAP request. This must include the envelope, header, and body.\" required=\"true\"/>"				+"      <input name=\"SoapAction\"               desc=\"The SOAP action to take. For instance, search.\" required=\"true\"/>"				+"      <input name=\"BaseXPath\"                desc=\"An XPath for pushing globally useful information such as page size and total records. For instance, /envelope/body/searchresponse/searchresult/recordlist/record.\"/>"				+"      <input name=\"EntityXPath#\"             desc=\"A list of XPaths to entities that should be pushed on. For instance, /envelope/body/searchresponse/searchresult/.\"/>"				+"      <input name=\"ExceptionXPath#\"          desc=\"A list of XPaths to exception messages to throw if found. For instance, /envelope/body/searchresponse/searchresult/status/statusdetail.\"/>"				+"      <output name=\"ResponseSoap\"            desc=\"The full SOAP response. This will only return if both EntityXPath and ExceptionXPath are not input.\"/>"				+"      <output name=\"*\"                       desc=\"Response values may vary depending on what is contained at the EntityXPath.\"/>"				+"    </rsb:info>"				+"\t\t"				+"    <rsb:set attr=\"operationname\" value=\"netsuiteExecuteSoapRequest\"/>"				+"	<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"				+"    		<rsb:push item=out />"				+"			"				+"</rsb:call>"				+"	</rsb:script>");
		}
	}
	/**
	 * The constructor is private so instances come only from forName, which always leaves one with
	 * a non-null table to read.
	 */
	private ScriptCatalog() {}
	/**
	 * Returns the script text for a key such as myroles.rsd, or null. The extension is part of the
	 * key, so MyRoles on its own finds nothing.
	 */
	public String getScript(String name) {
		String ret = null;
		// Null or empty names return null here, before toUpperCase could be called on a null
		// reference.
		if(name == null || name.length() <= 0)
			return ret;
		// Upper-casing makes the lookup case-insensitive: Sys_Connect.rsd becomes SYS_CONNECT.RSD
		// and matches the stored key.
		String N = name.toUpperCase();
		if(scripts.containsKey(N)) {
			ret = scripts.get(N);
		}
		return ret;
	}
	/**
	 * True exactly when getScript finds text, so a null, empty or unknown name gives false.
	 */
	public boolean hasScript(String name) {
		return getScript(name) != null;
	}
	/**
	 * Copies the stored keys, already upper-cased, into an array sized by the table. Hashtable
	 * enumeration order is unspecified, so the order of the names is not fixed. The built-in
	 * catalog yields 14 names, and a catalog for an unknown name yields an empty array.
	 */
	public String[] getNames() {
		Enumeration<String> keys = scripts.keys();
		String[] ret = new String[scripts.size()];
		int nextIndex = 0;
		while(keys.hasMoreElements()) {
			ret[nextIndex++] = keys.nextElement();
		}
		return ret;
	}
	/**
	 * Shortcut for the single built-in catalog. forName upper-cases this literal, so it only has
	 * to match the registered key case-insensitively.
	 */
	public static ScriptCatalog forNetSuite() throws RSBException {
		return forName("NetSuite");
	}
	/**
	 * Builds a new wrapper on each call but shares the inner table, so all catalogs for one name
	 * see the same scripts. A null name throws NullPointerException at toUpperCase. An unknown
	 * name gives a catalog with no scripts rather than null.
	 */
	public static ScriptCatalog forName(String name) throws RSBException {
		String N = name.toUpperCase();
		ScriptCatalog ret = new ScriptCatalog();
		if(catalogs.containsKey(N)) {
			ret.scripts = catalogs.get(N);
		}
		return ret;
	}
}
