package CyleLia;

import java.util.List;
import java.util.Map;

/**
 * A view of an item's whole value set.
 */
public class ItemData {
	private final AttrStore store;

	public ItemData(AttrStore store) {
		this.store = store;
	}

	public String getValue(String name) {
		return store.getAttr(name);
	}

	/** A copy of every name with its values. */
	public Map<String, List<String>> getValues() {
		return store.getValues();
	}

	/** Replaces all values of the item with the given ones. */
	public void setValues(Map<String, List<String>> values) {
		store.clear();
		store.putValues(values);
	}
}
