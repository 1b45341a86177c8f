package CyleLia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes of an item: names are case-insensitive (kept lower-cased) and each holds a list
 * of values. "name#" appends a value, "name#k" is the k-th value (1-based), and an unprefixed
 * name also finds "prefix:name". The item and its views (Record, AttrTable, ItemData) share one store.
 */
public class AttrStore {
	private final LinkedHashMap<String, List<String>> attrs = new LinkedHashMap<String, List<String>>();
	private int count;

	/** The attribute names, lower-cased, in the order they were first set. */
	public List<String> listAttrs() {
		return new ArrayList<String>(attrs.keySet());
	}

	/** The names that match a pattern with '*' and '?', e.g. "netsuite:*". */
	public List<String> listAttrs(String pattern) {
		List<String> names = new ArrayList<String>();
		for (String name : attrs.keySet()) {
			if (Util.wildcardMatch(pattern, name)) {
				names.add(name);
			}
		}
		return names;
	}

	/** The first value, or the pool's value when the store has none. */
	public String getAttr(String name, AttrPool pool) {
		String value = getAttr(name);
		return value == null && pool != null ? pool.getAttr(name) : value;
	}

	public String getAttr(String name) {
		int k = position(name);
		return getAttr(k > 0 ? baseName(name) : name, k > 0 ? k - 1 : 0);
	}

	/** The value at a 0-based index, or null. */
	public String getAttr(String name, int index) {
		List<String> values = find(name);
		return values == null || index < 0 || index >= values.size() ? null : values.get(index);
	}

	public int getAttrCount(String name) {
		List<String> values = find(name);
		return values == null ? 0 : values.size();
	}

	/** Replaces all values; a null value removes the attribute; "x#" appends, "x#k" sets the k-th value. */
	public void setAttr(String name, String value) {
		int k = position(name);
		if (k > 0) {
			setAttr(baseName(name), value, k - 1);
		} else if (name.endsWith("#")) {
			if (value != null) {
				String key = key(name);
				setAttr(key, value, attrs.containsKey(key) ? attrs.get(key).size() : 0);
			}
		} else if (value == null) {
			attrs.remove(key(name));
		} else {
			List<String> values = new ArrayList<String>();
			values.add(value);
			attrs.put(key(name), values);
		}
	}

	/** Sets the value at a 0-based index, growing the list with ""; a null value removes that value and shifts the rest. */
	public void setAttr(String name, String value, int index) {
		String key = key(name);
		List<String> values = attrs.get(key);
		if (value == null) {
			if (values != null && index >= 0 && index < values.size()) {
				values.remove(index);
				if (values.isEmpty()) {
					attrs.remove(key);
				}
			}
			return;
		}
		if (values == null) {
			values = new ArrayList<String>();
			attrs.put(key, values);
		}
		while (values.size() <= index) {
			values.add("");
		}
		values.set(index, value);
	}

	public void clearAttrs(String name) {
		attrs.remove(key(name));
	}

	/** A copy of every name with its values. */
	public Map<String, List<String>> getValues() {
		Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> e : attrs.entrySet()) {
			copy.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
		return copy;
	}

	/** Replaces the values of each name in the map. */
	public void putValues(Map<String, List<String>> values) {
		for (Map.Entry<String, List<String>> e : values.entrySet()) {
			if (e.getValue() == null || e.getValue().isEmpty()) {
				attrs.remove(key(e.getKey()));
			} else {
				attrs.put(key(e.getKey()), new ArrayList<String>(e.getValue()));
			}
		}
	}

	public void clear() {
		attrs.clear();
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	// "x#" is x itself; "x#3" gives 3 from position and "x" from baseName.
	private static String key(String name) {
		String key = name.toLowerCase();
		return key.endsWith("#") ? key.substring(0, key.length() - 1) : key;
	}

	private static int position(String name) {
		int at = name.lastIndexOf('#');
		if (at <= 0 || at == name.length() - 1) {
			return 0;
		}
		for (int i = at + 1; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i))) {
				return 0;
			}
		}
		return Integer.parseInt(name.substring(at + 1));
	}

	private static String baseName(String name) {
		return name.substring(0, name.lastIndexOf('#'));
	}

	private List<String> find(String name) {
		String key = key(name);
		List<String> values = attrs.get(key);
		if (values == null && key.indexOf(':') < 0) {
			for (Map.Entry<String, List<String>> e : attrs.entrySet()) {
				if (e.getKey().endsWith(":" + key)) {
					return e.getValue();
				}
			}
		}
		return values;
	}
}
