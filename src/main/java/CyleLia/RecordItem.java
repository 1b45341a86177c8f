package CyleLia;

import belvomex.netsuite.RSBItem;

/**
 * An item seen as a Record (1-based values); the record reads and writes the item itself.
 */
public interface RecordItem extends RSBItem {
	Record getRecord();
}
