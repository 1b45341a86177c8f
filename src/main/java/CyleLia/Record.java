package CyleLia;

import java.util.Vector;

/**
 * A view of an item whose indexed reads count from 1.
 */
public class Record {
	private final AttrStore store;

	public Record(AttrStore store) {
		this.store = store;
	}

	/** The first value, or null. */
	public String getAttr(String name) {
		return store.getAttr(name);
	}

	/** The i-th value, counting from 1, or null. */
	public String getAttr(String name, int i) {
		return store.getAttr(name, i - 1);
	}

	/** The full names (with their prefix) that match a pattern such as "netsuite:*". */
	public Vector<String> getAttrNames(String pattern) {
		return new Vector<String>(store.listAttrs(pattern));
	}

	/** The number of values of the name. */
	public int getCount(String name) {
		return store.getAttrCount(name);
	}

	/** The record count the item carries. */
	public int getCount() {
		return store.getCount();
	}

	public void setCount(int count) {
		store.setCount(count);
	}
}
