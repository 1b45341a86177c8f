package belvomex.netsuite;

import CyleLia.AttrStore;
import CyleLia.AttrTable;
import CyleLia.CoreItem;
import CyleLia.DataItem;
import CyleLia.ItemData;
import CyleLia.Record;
import CyleLia.RecordItem;

/**
 * The item of the script runtime. Its views (Record, AttrTable, ItemData) read and write the item itself.
 */
public class ScriptItem implements RecordItem, CoreItem, DataItem {
	private final AttrStore store = new AttrStore();

	public String getAttr(String name) {
		return store.getAttr(name);
	}

	public String getAttr(String name, int index) {
		return store.getAttr(name, index);
	}

	public int getAttrCount(String name) {
		return store.getAttrCount(name);
	}

	public void setAttr(String name, String value) {
		store.setAttr(name, value);
	}

	public void setAttr(String name, String value, int index) {
		store.setAttr(name, value, index);
	}

	public void clearAttrs(String name) {
		store.clearAttrs(name);
	}

	public String[] listAttrs() {
		return store.listAttrs().toArray(new String[0]);
	}

	public String[] listAttrs(String pattern) {
		return store.listAttrs(pattern).toArray(new String[0]);
	}

	/** Copies every attribute of item onto this one, replacing the values of the same names. */
	public void copyFrom(RSBItem item) {
		CyleLia.Util.copyAttrs(item, this, false);
	}

	public Record getRecord() {
		return new Record(store);
	}

	public AttrTable getTable() {
		return new AttrTable(store);
	}

	public ItemData getData() {
		return new ItemData(store);
	}
}
