package belvomex.netsuite;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import CyleLia.DataItem;
import CyleLia.ItemData;
import CyleLia.Record;
import CyleLia.RecordItem;

/**
 * The language service of one connection: its live named items, "_connection" (the connection's
 * settings) and "_query" (the current statement's query item) among them.
 */
public class LanguageService implements RSBLanguageService {
	private static final Map<String, WeakReference<LanguageService>> services = new HashMap<String, WeakReference<LanguageService>>();

	private final Map<String, RSBItem> items = new HashMap<String, RSBItem>();

	public LanguageService() {
	}

	/**
	 * "_connection" gets each setting under its lower-cased name, "connectionobject" (the token
	 * that find() takes), "_defaultlocation" and the key=value pairs of the Other setting that
	 * are not settings already.
	 */
	public LanguageService(Map<?, ?> settings, Object connection) {
		RSBItem item = getItem("_connection");
		for (Map.Entry<?, ?> e : settings.entrySet()) {
			if (e.getKey() != null && e.getValue() != null) {
				item.setAttr(e.getKey().toString().toLowerCase(), e.getValue().toString());
			}
		}
		String token = String.valueOf(System.identityHashCode(connection));
		item.setAttr("connectionobject", token);
		item.setAttr("_defaultlocation", new File(System.getProperty("user.home"), ".netsuitejdbc").getPath());
		String other = item.getAttr("other");
		if (other != null) {
			for (String pair : other.split("[;\r\n]")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && item.getAttr(pair.substring(0, eq).trim()) == null) {
					item.setAttr(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
				}
			}
		}
		synchronized (services) {
			services.put(token, new WeakReference<LanguageService>(this));
		}
	}

	/** The service of the connection whose "connectionobject" is token, or null. */
	public static LanguageService find(String token) {
		synchronized (services) {
			WeakReference<LanguageService> ref = services.get(token);
			return ref == null ? null : ref.get();
		}
	}

	/** The live item of that name (any case); it is created empty on first use. */
	public synchronized RSBItem getItem(String name) {
		return items.computeIfAbsent(name.toLowerCase(), k -> new ScriptItem());
	}

	public Record getRecord(String name) {
		return ((RecordItem)getItem(name)).getRecord();
	}

	public ItemData getItemData(String name) {
		return ((DataItem)getItem(name)).getData();
	}
}
