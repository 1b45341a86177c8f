/*
 * Runs a query against one NetSuite table and pushes the matching records as output rows. It first
 * resolves the table's metadata and column list, and builds lookup maps for custom fields and
 * renamed columns from them. It then sends one of three requests: a SOAP search, a get-all call,
 * or a continuation of an earlier search taken from a rows@next token. fireItem appends every
 * callback record to the shared results vector, so each ctx.call is preceded by results.clear(),
 * and those results must be used before the next call. setOutputs maps each record's attributes to
 * output columns, and pushItems(listname) expands list fields into one row per line.
 */
package belvomex.netsuiteadoops;

import CyleLia.RecordItem;
import CyleLia.StringUtil;
import CyleLia.Record;
import CyleLia.NetsuiteContext;
import CyleLia.AdoException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBOperation;

public class Select extends Core implements RSBCallback, RSBOperation {
	/**
	 * Kept so that pushItems and setOutputs can write outputs and push rows after exec has
	 * started.
	 */
	private RSBContext context;

	// Custom Field Map
	// Maps the lowercased scriptid/internalid of each discovered custom
	// field to its column name, so custom field values can be pushed
	// under their column names.
	private Hashtable customFieldMap = new Hashtable<String, String>();
	// Rename Columns
	// Maps internal column names (lowercased, with commas and dots
	// replaced by underscores) to the column names used as outputs
	// when pushing items.
	private Hashtable renamedColumns = new Hashtable<String, String>();

	// Table Name
	private String tableName = "";

	// Netsuite Version
	private String version = "";
	/**
	 * Holds the query's NetsuiteCount value: "CountOnly" makes exec emit a single count row, and
	 * "InlineCount" adds a count column to every row.
	 */
	private String countMode = "";

	public Select() {}

	public String info() {
		return "";
	}

	public void exec(RSBContext ctx) throws RSBException {
		this.context = ctx;
		commonSetup(ctx);

		// Without a version setting, version stays empty, and the version checks in setOutputs and
		// addCustomFields fall back to 2013 because its length is under four.
		if(!StringUtil.isEmpty(this.settings.getAttr("version"))){
		    this.version = this.settings.getAttr("version");
		}

		// Initialize table Name
		this.tableName = ctx.getInput("table");
		String listname = "";

		// Get Table
		this.request.setAttr("tablename", tableName);

		//Connection Object
		this.request.setAttr("connectionobject", Connection.getConnectionHashcode(ctx));

		// The table lookup must return exactly one record; zero or several matches stop the
		// operation with an AdoException.
		this.results.clear();
		ctx.call("netsuiteadoGetTables", this.request, this);
		if(results.size() == 0) {
			throw new AdoException("Unable to find a table that matches " + ctx.getInput("table") + ".");
		}
		if(results.size() > 1) {
			throw new AdoException("Only one table was requested yet information for multiple tables was returned when looking for " + ctx.getInput("table") + ".");
		}
		Record tbClass = (Record)results.elementAt(0);
		// Replaces the user-supplied name with the table name returned by the metadata lookup, and
		// the later requests use that name.
		this.tableName = tbClass.getAttr("tablename");
		boolean isCustomTable = StringUtil.normalizeBoolean(((Record)results.elementAt(0)).getAttr("iscustomtable"), false);
		boolean useListName = false;
		if(!StringUtil.isEmpty(settings.getAttr("populateAggregateColumns"))){
			useListName = StringUtil.normalizeBoolean(settings.getAttr("populateAggregateColumns"), false);
		}

		this.request.setAttr("query:table", tableName);

		// Get all of the columns associated with this table
		this.results.clear();
		// The column records collected here are read in turn by addCustomFields, addRenameColumns
		// and addAggregateColumns, so all three must run before results is cleared again.
		ctx.call("netsuiteadoGetTableColumns", this.request, this);

		// Add Discovered Custom Fields to Map
		addCustomFields();
		// Add Rename Columns
		addRenameColumns();

		//Parse Select Statement
		Record selectRecord = ((NetsuiteContext)ctx).getQueryService().getRecord("_query");

		// NS Limit
		this.request.setAttr("limit", selectRecord.getAttr("limit"));
		//  Set RecordsPerPage to Pagesize setting if set
		if(!StringUtil.isEmpty(settings.getAttr("pagesize"))){
			this.request.setAttr("pagesize", settings.getAttr("pagesize"));
		}

		// A table that carries a listname always expands its list lines, even when
		// populateAggregateColumns is off.
		if(!StringUtil.isEmpty(tbClass.getAttr("listname"))) {
			// Get name of list on What to Populate
			listname = tbClass.getAttr("listname");
			useListName = true;
		}
		String listnames = "";
		if(useListName){
			// Sends the aggregate column names as one comma-separated string, or an empty string
			// when list expansion is off.
			listnames = addAggregateColumns();
		}
		this.request.setAttr("listnames", listnames);

		this.countMode = selectRecord.getAttr("NetsuiteCount");
		// A count-only query needs only totalrecords from the response, so it requests a small
		// page.
		if(this.countMode.equals("CountOnly")) {
			this.request.setAttr("pagesize", "10");
		}

		// A continuation token has the form "searchid|pageindex", as written by setOutputs; for
		// example "s1|3" resumes search s1 at page 3 instead of building a new query.
		if(!StringUtil.isEmpty(ctx.getInput("rows@next"))) {
			String cont = ctx.getInput("rows@next");
			String searchid = StringUtil.split(cont, "|")[0];
			String index = StringUtil.split(cont, "|")[1];
			this.request.setAttr("searchid", searchid);
			this.request.setAttr("pageindex", index);
			this.results.clear();
			ctx.call("netsuiteSearchMoreWithId", this.request, this);
		} else {
			// Reset BodyFields if Query Needs Multiple Results
			if(useListName) {
				if(!this.countMode.equals("CountOnly")) {
					this.request.setAttr("bodyfieldsonly", "false");
				}
			}
			String method = "netsuiteSearch";
			String tbName = this.tableName;
			// For a list table such as "SalesOrder_itemList" with listname "itemList", the search
			// targets "SalesOrder", and line fields are requested along with body fields.
			if(!StringUtil.isEmpty(listname) && tbName.endsWith("_" + listname)) {
				tbName = tbName.substring(0, tbName.indexOf("_" + listname));
				this.request.setAttr("bodyfieldsonly", "false");
			}
			String nsUri = tbClass.getAttr("namespaceuri");
			// Override search target for transaction, item and get-all tables
			if(!StringUtil.isEmpty(tbClass.getAttr("searchname"))) {
				if(tbClass.getAttr("searchname").equals("Transaction") && !StringUtil.isEmpty(tbClass.getAttr("searchtype"))) {
					nsUri = String.format("urn:sales_%1$s.transactions.webservices.netsuite.com", this.version);
					tbName = "Transaction";
				} else if(tbClass.getAttr("searchname").equals("Item") && !StringUtil.isEmpty(tbClass.getAttr("searchtype"))) {
					nsUri = String.format("urn:accounting_%1$s.lists.webservices.netsuite.com", this.version);
					tbName = "Item";
				} else if(tbClass.getAttr("searchname").equals("GetAll")) {
					this.tableName = tbClass.getAttr("searchtype");
					method = "netsuiteGetAll";
				}
			}

			if(method.equals("netsuiteSearch")) {
				// Get NetSuite Criteria
				boolean canbasic = StringUtil.normalizeBoolean(tbClass.getAttr("canbasicsearch"), false);
				boolean canadv = StringUtil.normalizeBoolean(tbClass.getAttr("canadvancedsearch"), false);
				// Advanced search is the default; basic search is used only when the table
				// supports basic search but not advanced search.
				String searchType = "SearchAdvanced";
				if(!canadv && canbasic) {
					searchType = "Search";
				}
				String sosquery = "";
				String searchRecordNs = "";
				String nsCriteria = selectRecord.getAttr("NetsuiteCriteria");
				// Every custom table is searched through the generic CustomRecord search type.
				if(isCustomTable) {
					tbName = "CustomRecord";
					this.tableName = "CustomRecord";
				}

				// SavedSearch

				String savedsearchid = "";
				if(StringUtil.isEmpty(ctx.getInput("savedsearchid"))) {
					savedsearchid = "";
				} else {
					// The saved search id is XML-escaped before it is placed inside an attribute
					// value.
					savedsearchid = " platformSearch:savedSearchId=\"" + StringUtil.escapeXml(ctx.getInput("savedsearchid")) + "\"";
				}
				// Builds the search envelope. The version goes into the messages namespace, and
				// xsi:type joins the table and search type, for example
				// "SalesOrderSearchAdvanced", under the namespace URI. The parsed query criteria
				// go in as the body of searchRecord.
				sosquery = String.format("<search xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n  <searchRecord xmlns:platformSearch=\"%2$s\" xsi:type=\"platformSearch:%3$s%4$s\"%5$s>\r\n" +
					"%6$s" +
					"%7$s  </searchRecord>\r\n</search>",
					this.version,
					nsUri,
					tbName,
					searchType,
					savedsearchid,
					nsCriteria,
					sosquery
					);
				this.request.setAttr("query", sosquery);
			} else if(method.equals("netsuiteGetAll")) {
				this.request.setAttr("recordtype", this.tableName);
			}

			this.results.clear();
			ctx.call(method, this.request, this);
		}

		// Count-only queries push exactly one row; its count is the first result's totalrecords,
		// or "0" when nothing came back.
		if(this.countMode.equals("CountOnly")) {
			if(this.results.size() > 0) {
				ctx.setOutput("count", ((Record)results.elementAt(0)).getAttr("totalrecords"));
			} else {
				ctx.setOutput("count", "0");
			}
			ctx.pushItem();
		} else {
			if(StringUtil.isEmpty(listname)) {
				pushItems();
			} else {
				pushItems(listname);
			}
		}
	}

	/**
	 * Pushes one row per result record, using line offset 0.
	 */
	private void pushItems() throws RSBException {

		for(int i = 0; i < this.results.size(); i++) {
			Record rec = (Record)this.results.elementAt(i);
			setOutputs(rec, 0);
			context.pushItem();
		}
	}

	/**
	 * Emits one row per list line. The number of lines is the largest value count among the
	 * record's list fields: for fields with counts 3 and 2, three rows are pushed. Body values
	 * repeat on every row, and listid numbers the rows from 1.
	 */
	private void pushItems(String listname) throws RSBException {
		for(int i = 0; i < this.results.size(); i++) {
			Record rec = (Record)this.results.elementAt(i);
			Vector listFields = rec.getAttrNames("netsuite:" + listname + "_*");
			int recCount = 0;
			for(int j = 0; j < listFields.size(); j++) {
				if(rec.getCount((String)listFields.elementAt(j)) > recCount) {
					recCount = rec.getCount((String)listFields.elementAt(j));
				}
			}
			for(int offset = 0; offset < recCount; offset++) {
				// Add ListId
				// Base prop on listname index
				setOutputs(rec, offset);
				for(int x = 0; x < listFields.size(); x++) {
					// Check that we aren't exceeding the correct range
					if(rec.getCount((String)listFields.elementAt(x)) > offset) {
						String field = (String)listFields.elementAt(x);
						String fieldVal = rec.getAttr(field, offset + 1);
						// Remove Table Namespace
						field = field.substring("netsuite:".length());
						// Check for Rename
						if(this.renamedColumns.containsKey(field)) {
							field = (String)this.renamedColumns.get(field);
						}
						//  Add Output
						context.setOutput(field, fieldVal);
					} else {
						// Remove Column not needed
						listFields.removeElementAt(x--);
					}
				}
				context.setOutput("listid", String.valueOf(offset + 1));
				context.pushItem();
			}
		}
	}

	/**
	 * Sets every output column for one row of a record; offset picks which value of a multi-valued
	 * renamed column is used.
	 */
	private void setOutputs(Record rec, int offset) throws RSBException {

		// The version's first four characters give the year, so "2019_1" gives 2019; versions
		// shorter than four characters count as 2013.
		int majorVersion = 2013;
		if(this.version.length() >= 4) {
			majorVersion = StringUtil.parseInt(this.version.substring(0, 4));
		}
		// Set Non-Record Values on Every Line
			Vector attrs = rec.getAttrNames("netsuite:*");
			for(int z = 0; z < attrs.size(); z++) {
				String attrName = (String)attrs.elementAt(z);
				if(rec.getCount(attrName) == 1) {
					String attrVal = rec.getAttr(attrName);
					String opName = attrName.substring("netsuite:".length());
					if(opName.contains("_searchvalue")) {
						opName = opName.replaceAll("_searchvalue", "");
					}
					context.setOutput(opName, attrVal);
				}
			}

		//NetSuite:RecordRef Columns
		Vector refs = rec.getAttrNames("netsuite:record_*");
		for(int i = 0; i < refs.size(); i++) {
			String name = (String)refs.elementAt(i);
			// name without netsuite:record_
			String col = name.substring("netsuite:record_".length());
			String val = rec.getAttr(name);
			context.setOutput(col, val);
		}
		// NetSuite:SearchRow Columns
		Vector searchRows = rec.getAttrNames("netsuite:searchRow_*");
		for(int i = 0; i < searchRows.size(); i++) {
			String name = (String)searchRows.elementAt(i);
			// name without netsuite:searchRow_
			String col = name.substring("netsuite:searchRow_".length());
			String val = rec.getAttr(name);
			context.setOutput(col, val);
		}

		// Internal ID
		if(!StringUtil.isEmpty(rec.getAttr("internalid_searchvalue_internalid"))) {
			context.setOutput("internalid",  rec.getAttr("internalid_searchvalue_internalid"));
		}
		// External ID
		if(!StringUtil.isEmpty(rec.getAttr("externalid_searchvalue_internalid"))) {
			context.setOutput("externalid",  rec.getAttr("externalid_searchvalue_internalid"));
		}
		// CustomFieldList
		String cfId = "customfieldlist_customfield_internalid";
		if(majorVersion > 2013){
		    cfId ="customfieldlist_customfield_scriptid";
		}

		// Custom field entries are 1-based. Only entries whose lowercased id is in customFieldMap
		// produce output. Each produces four columns: the value, _internalid, _externalid and
		// _typeid. Each column falls back to its searchvalue form when the value form is null.
		for(int i = 1; i < rec.getCount(cfId) + 1; i++) {
			if(this.customFieldMap.containsKey(rec.getAttr(cfId, i).toLowerCase())) {
				//Set Value Columns
				String fld = (String)this.customFieldMap.get(rec.getAttr(cfId, i).toLowerCase());
				String val = rec.getAttr("customfieldlist_customfield_value", i);

				if(val == null) {
					val = rec.getAttr("customfieldlist_customfield_searchvalue", i);
				}
				context.setOutput(fld, val);


				val = rec.getAttr("customfieldlist_customfield_value_internalid", i);

				if(val == null) {
					val = rec.getAttr("customfieldlist_customfield_searchvalue_internalid", i);
				}
				context.setOutput(fld  + "_internalid", val);


				val = rec.getAttr("customfieldlist_customfield_value_externalid", i);

				if(val == null) {
					val = rec.getAttr("customfieldlist_customfield_searchvalue_externalid", i);
				}
				context.setOutput(fld  + "_externalid", val);

				val = rec.getAttr("customfieldlist_customfield_value_typeid", i);

				if(val == null) {
					val = rec.getAttr("customfieldlist_customfield_searchvalue_typeid", i);
				}
				// TypeId
				context.setOutput(fld + "_typeid", val);
			}
		}

		// Rename Columns
		Enumeration renames = this.renamedColumns.keys();
		while(renames.hasMoreElements()) {
			String key = (String)renames.nextElement();
			String val = (String)this.renamedColumns.get(key);

			//Multiple Values; a body field (no "_" in its path) with one value repeats on every line
			boolean body = rec.getCount(key) == 1 && key.indexOf('_') < 0;
			if(rec.getCount(key) >= offset + 1 || body) {
				this.opContext.setOutput(val, rec.getAttr(key, body ? 1 : offset + 1));
			}
		}

		// Set Count
		if(this.countMode.equals("InlineCount")) {
			context.setOutput("count", rec.getAttr("totalrecords"));
		}

		//  Continuity Token
		if(!StringUtil.isEmpty(rec.getAttr("searchid")) && !StringUtil.isEmpty(rec.getAttr("pageindex"))) {
			context.setOutput("rows@next", rec.getAttr("searchid") + "|" + rec.getAttr("pageindex"));
		}

	}

	/**
	 * Reads the column records in results: each column flagged iscustom maps its lowercased id to
	 * its unescaped ColumnName. The first entry for an id wins.
	 */
	private void addCustomFields() throws RSBException {
		int majorVersion = 2013;
		if(this.version.length() >= 4) {
			majorVersion = StringUtil.parseInt(this.version.substring(0, 4));
		}

		String cfId = "internalid";
		if(majorVersion > 2013){
		    cfId="scriptid";
		}

		for(int i = 0; i < this.results.size(); i++) {
			Record rec = (Record)this.results.elementAt(i);
			if(StringUtil.normalizeBoolean(rec.getAttr("iscustom"), false) && !this.customFieldMap.containsKey(rec.getAttr(cfId).toLowerCase())) {
				this.customFieldMap.put(rec.getAttr(cfId).toLowerCase(), StringUtil.unescape(rec.getAttr("ColumnName")));
			}
		}
	}

	private void addRenameColumns() throws RSBException {
		for(int i = 0; i < this.results.size(); i++) {
			Record rec = (Record)this.results.elementAt(i);
			// Normalizes the internal name, so "Item.Quantity" becomes "item_quantity". Only names
			// that differ from the lowercased column name are stored.
			String searchField = rec.getAttr("internalcolumnname").toLowerCase().replace(",", "_").replace(".", "_");
			if(!searchField.equals("")) {
				//  Only columns whose internal name differs need a rename
				if(!searchField.equals(rec.getAttr("columnname").toLowerCase())) {
					this.renamedColumns.put(searchField, rec.getAttr("columnname"));
				}
			}
		}
	}

	/**
	 * Returns the InternalColumnName of every aggregate column, joined with commas, or an empty
	 * string when there are none. Commas inside a name become underscores so they cannot split the
	 * list.
	 */
	private String addAggregateColumns() throws RSBException {
		String aggregates = "";
		for(int i = 0; i < this.results.size(); i++) {
			Record rec = (Record)this.results.elementAt(i);
			if(rec.getAttr("internaltype").equals("aggregate")) {
				if(aggregates.length() > 0) {
					aggregates += ",";
				}
				aggregates += rec.getAttr("InternalColumnName").replace(",", "_");
			}
		}
		return aggregates;
	}

	/**
	 * Stores the underlying Record rather than the item, because every reader in this class casts
	 * results elements to Record.
	 */
	@Override
	public void fireItem(RSBItem ri) throws RSBException {
		Record rec = ((RecordItem)ri).getRecord();
		this.results.add(rec);
	}
}
