package CyleLia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptContext;
import belvomex.netsuite.ScriptItem;
import belvomex.netsuite.ScriptRunner;

/**
 * The schema objects of a live connection, found by its "connectionobject" token: the tables are
 * the sys_tables listing (SYS_TABLES.RSD, op netsuiteadoListTables). With CacheMetadata the
 * connection's whole listing is read once and kept.
 */
public class MetadataProvider {
	public static final String CONNECTION_STRING_INPUT = "connectionobject";
	private static final Map<LanguageService, List<RSBItem>> cache = new WeakHashMap<LanguageService, List<RSBItem>>();

	private String connectionString;
	private LanguageService service;

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	/** Finds the connection of the token; fails when no open connection has it. */
	public void open() throws RSBException {
		service = connectionString == null ? null : LanguageService.find(connectionString);
		if (service == null) {
			throw new RSBException("500", "No open connection matches " + CONNECTION_STRING_INPUT + " " + connectionString + ".");
		}
	}

	/**
	 * The rows of the listing, through the sys_tables script when sysResults, else through its
	 * operation; only the table named tableName (any case) when given, and no hidden table unless
	 * includeHidden.
	 */
	public List getObjects(SchemaType type, String tableName, boolean sysResults, boolean includeHidden) throws RSBException {
		boolean cached = Util.toBoolean(service.getItem("_connection").getAttr("cachemetadata"), false);
		List<RSBItem> rows;
		synchronized (cache) {
			rows = cached ? cache.get(service) : null;
		}
		if (rows == null) {
			List<RSBItem> listed = new ArrayList<RSBItem>();
			RSBItem input = new ScriptItem();
			input.setAttr("tablename", cached ? "" : tableName);
			if (sysResults) {
				new ScriptRunner(service).run("SYS_TABLES.RSD", "GET", input, null, listed::add);
			} else {
				new ScriptContext(service, null, input, null).call("netsuiteadoListTables", input, listed::add);
			}
			rows = listed;
			if (cached) {
				synchronized (cache) {
					cache.put(service, rows);
				}
			}
		}
		List<RSBItem> found = new ArrayList<RSBItem>();
		for (RSBItem row : rows) {
			if ((Util.isEmpty(tableName) || tableName.equalsIgnoreCase(row.getAttr("tablename")))
					&& (includeHidden || !Util.toBoolean(row.getAttr("ishidden"), false))) {
				found.add(row);
			}
		}
		return found;
	}

	public void close() {
		service = null;
	}
}
