/*
 * Updates NetSuite records built from the operation's input. It resolves the table's metadata and
 * column types, then takes either the single input item or the rows of an inline UPDATESELECT
 * query. For list tables, the existing records are fetched by internal id, and each input line is
 * merged into them at its listid position before conversion to record XML. The XML goes out
 * through netsuiteUpdateList, optionally its Async variant, for a single update, or through
 * executeBatch when there are query rows. fireItem gathers callback items into results, which is
 * cleared before each call.
 */
package belvomex.netsuiteadoops;

import CyleLia.RecordItem;
import CyleLia.XmlBuilder;
import CyleLia.StringUtil;
import CyleLia.Record;
import CyleLia.AdoException;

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

public class Update extends Core implements RSBCallback, RSBOperation {
	private RSBContext context;

	public Update() {}

	public String info() {
		return "";
	}

	public void exec(RSBContext ctx) throws RSBException {
		this.context = ctx;
		commonSetup(ctx);

		// Get Table
		String tbname = ctx.getInput("table");
		String listname = "";

		this.request.setAttr("tablename", tbname);
		this.request.setAttr("connectionobject", Connection.getConnectionHashcode(ctx));

		this.results.clear();
		// As in the select path, exactly one matching table is required; otherwise an AdoException
		// is thrown.
		ctx.call("netsuiteadoGetTables", this.request, this);
		if(results.size() == 0) {
			throw new AdoException("Unable to find a table that matches " + ctx.getInput("table") + ".");
		}
		if(results.size() > 1) {
			throw new AdoException("Only one table was requested yet information for multiple tables was returned when looking for " + ctx.getInput("table") + ".");
		}
		RSBItem tbClass = (RSBItem)this.results.elementAt(0);
		String tablename = tbClass.getAttr("tablename");
		String nsUri = tbClass.getAttr("namespaceuri");
		boolean isCustomTable = StringUtil.normalizeBoolean(tbClass.getAttr("iscustomtable"), false);
		String customInternalId = "";
		if(isCustomTable) {
			customInternalId = ((RSBItem)this.results.elementAt(0)).getAttr("internalid");
		}

		//Parse Select Statement
		RSBItem selectRec = ((RSBLanguageService)ctx.getService("language.service")).getItem("_query");

		// NS Limit
		this.request.setAttr("limit", selectRec.getAttr("limit"));

		// Describe Record
		Vector columnTypeInfo = new Vector();
		Vector flattenedColumns = new Vector();
		Hashtable columnPaths = new Hashtable();

		// Fills the column types, the flattened column names and the column-to-child-path map that
		// later steps use to build nested XML.
		getColumnInformation(columnTypeInfo, flattenedColumns, columnPaths, this, tablename);

		Vector inputs = new Vector();
		// Create Item
		RSBItem ri = this.opContext.createItem();
		// Copies the operation's input attributes onto a fresh item; this item is the only input
		// when there is no UPDATESELECT.
		StringUtil.copyAttrs(this.opContext.getInputItem(), ri, false);

		// Check for update with inline query
		if(StringUtil.isEmpty(selectRec.getAttr("UPDATESELECT"))) {
			inputs.add(ri);
		} else {
			inputs = getInputItems(this, selectRec.getAttr("UPDATESELECT"));
		}

		Vector records;
		//  Custom Tables
		if(isCustomTable) {
			records = getCustomRecordsXML(columnTypeInfo, "CustomRecord", nsUri, tbClass.getAttr("tablename"), customInternalId, inputs);
		} else {
			String tbDescName = tablename;

			// Handle ListNames
			if(!StringUtil.isEmpty(tbClass.getAttr("listname"))) {
				// Get name of list on What to Populate
				listname = tbClass.getAttr("listname");
				this.request.setAttr("listnames", listname);
				// Get Table Name without list for describe
				// The described table is the name before the first "_", e.g. "SalesOrder_itemList"
				// gives "SalesOrder"; a list table name must contain "_".
				tbDescName = tablename.substring(0, tablename.indexOf("_"));

			}

			DefinedType definedType = getTableModel(tbDescName);

			// Updated Records
			Hashtable updated = new Hashtable();
			Vector listColumns = new Vector();
			Vector outputs = new Vector();

			// Handle ListName
			if(!StringUtil.isEmpty(listname)) {
				// Get all internal ids
				Vector internalIds = new Vector();
				// Collects each distinct internalid once, so every record is fetched a single time
				// even when several input lines belong to it.
				for(int i = 0; i < inputs.size(); i++) {
					if(!internalIds.contains(((RSBItem)inputs.elementAt(i)).getAttr("internalid"))){
						internalIds.add(((RSBItem)inputs.elementAt(i)).getAttr("internalid"));
					}
				}

				// Returns the fetched records keyed by internal id, which updateRecords matches
				// on, and fills listColumns with the list column names.
				updated = populateExistingItems(columnTypeInfo, definedType, tbClass.getAttr("tablename"), internalIds, listColumns, this);
				// Update Lines
				updateRecords(updated, inputs, listColumns, columnPaths, definedType);
			} else {
				outputs = flattenAggregateInputs(columnPaths, inputs, definedType, listname);
			}
			if(listname.equals("")) {
				addChildColumns(columnPaths, tablename, this, flattenedColumns, columnTypeInfo);
			}
			// Convert Records
			Enumeration updatedKeys = updated.keys();
			while(updatedKeys.hasMoreElements()) {
				Object rec = updated.get(updatedKeys.nextElement());
				outputs.add(rec);
			}

			records = getRecordsXML(columnTypeInfo, definedType, outputs, tbDescName, nsUri, "", "");
		}


		String method = "netsuiteUpdateList";

		boolean useAsyncService = false;
		if(!StringUtil.isEmpty(settings.getAttr("useasyncservices"))){
			useAsyncService = StringUtil.normalizeBoolean(settings.getAttr("useasyncservices"), false);
		}
		if(useAsyncService){
			method += "Async";
		}

		// A single update sends only the first generated record; rows from UPDATESELECT go to
		// executeBatch along with the query text.
		if(StringUtil.isEmpty(selectRec.getAttr("UPDATESELECT"))) {
			// Single Update
			this.request.setAttr("record#", (String)records.elementAt(0));
			this.results.clear();
			ctx.call(method, this.request, this);
			if(useAsyncService){
				pushAsyncResults(tablename,true);
			}else{
				pushItems();
			}
		} else {
			executeBatch(tablename, "netsuiteUpdateList", records, this, selectRec.getAttr("UPDATESELECT"), true);
		}
	}

	/**
	 * Merges each input into the fetched record with the same internalid; inputs with no match are
	 * skipped. Columns with a child path are rebuilt as XML for the deepest child type. List
	 * columns are set at the 0-based index listid − 1, so listid "2" writes index 1. Any other
	 * column is set as a plain attribute.
	 */
	private void updateRecords(Hashtable outputs, Vector inputs, Vector listColumns, Hashtable columnPaths, DefinedType definedType) throws RSBException {
		// Add updated recs to output
		for(int i = 0; i < inputs.size(); i++) {
			RSBItem rec = (RSBItem)inputs.elementAt(i);
			String internalId = rec.getAttr("internalid");
			String listId = rec.getAttr("listid");
			// Get Output Record
			if(outputs.containsKey(internalId)) {
				RSBItem out = (RSBItem)outputs.get(internalId);

				// Set Parameters
				String[] recCols = rec.listAttrs();
				for(int j = 0; j < recCols.length; j++) {
					if(columnPaths.containsKey(recCols[j].toLowerCase())) {
						String pathInfo = (String)columnPaths.get(recCols[j].toLowerCase());
						DefinedType parent = definedType;
						DefinedType childRec = null;
						// Flatten Child Element
						while(pathInfo.length() > 0) {
							String path;
							if(pathInfo.indexOf("_") > 0) {
								path = pathInfo.substring(0, pathInfo.indexOf("_"));
							} else {
								path = pathInfo;
							}
							childRec = getDefinedChild(parent, path);
							if(pathInfo.indexOf("_") > 0) {
								pathInfo = pathInfo.substring(path.length() + 1);
							} else {
								pathInfo = pathInfo.substring(path.length());
							}
						}
						// Build XML Using Netsuite Ext
						XmlBuilder builder = new XmlBuilder();
						builder.setOption("ResolveXPathOnSet=false");
						builder.setValue(rec.getAttr(recCols[j], 0));
						Hashtable namespaces = new Hashtable();
						// The namespace URIs embed the configured version so that the generated
						// XML matches the request's schema version.
						namespaces.put("platformMsgs", String.format("urn:messages_%1$s.platform.webservices.netsuite.com", this.settings.getAttr("version")));
						namespaces.put("platformCore", String.format("urn:core_%1$s.platform.webservices.netsuite.com", this.settings.getAttr("version")));
						namespaces.put("platformCommon", String.format("urn:common_%1$s.platform.webservices.netsuite.com", this.settings.getAttr("version")));
						builder.appendPath("/[1]");
						String val = buildInputXml(childRec, "            ", builder, false, namespaces);
						int offset = StringUtil.parseInt(listId);
						out.setAttr(recCols[j], val, offset - 1);
					} else if(listColumns.contains(recCols[j].toLowerCase()) && !StringUtil.isEmpty(listId)) {
						int offset = StringUtil.parseInt(listId);
						out.setAttr(recCols[j], rec.getAttr(recCols[j], 0), offset - 1);
					} else {
						 out.setAttr(recCols[j], rec.getAttr(recCols[j], 0));
					}
				}
			}
		}
	}

	/**
	 * For each result, the output record takes the result's count, and a returned
	 * baseref_internalid is exposed as netsuite:internalid before the row is pushed.
	 */
	private void pushItems() throws RSBException {
		for(int i = 0; i < this.results.size(); i++) {
			RSBItem item = (RSBItem)this.results.elementAt(i);
			Record rec = ((RecordItem)item).getRecord();

			// Write Current Count
			((RecordItem)this.opContext.getOutputItem()).getRecord().setCount(rec.getCount());

			if(!StringUtil.isEmpty(item.getAttr("baseref_internalid"))) {
				context.setOutput("netsuite:internalid", item.getAttr("baseref_internalid"));
			}

			context.pushItem();
		}
	}

	@Override
	public void fireItem(RSBItem ri) throws RSBException {
		// Keeps the item itself; pushItems reads attributes from the item and also unwraps it
		// through RecordItem.
		this.results.add(ri);
	}
}
