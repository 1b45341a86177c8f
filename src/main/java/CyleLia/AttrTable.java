package CyleLia;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A view of an item as a table of keys and values; getValueAt counts from 1.
 */
public class AttrTable {
	private final AttrStore store;

	public AttrTable(AttrStore store) {
		this.store = store;
	}

	public String getValue(String key) {
		return store.getAttr(key);
	}

	/** The i-th value, counting from 1, or null. */
	public String getValueAt(String key, int i) {
		return store.getAttr(key, i - 1);
	}

	public int count(String key) {
		return store.getAttrCount(key);
	}

	/** The full keys (with their prefix) that match a pattern such as "netsuite:*". */
	public Vector<String> findKeys(String pattern) {
		return new Vector<String>(store.listAttrs(pattern));
	}

	/** A copy of every key with its values. */
	public Map<String, List<String>> getEntries() {
		return store.getValues();
	}

	/** Replaces the values of each key in the map. */
	public void putAll(Map<String, List<String>> entries) {
		store.putValues(entries);
	}
}
