package CyleLia;

import belvomex.netsuite.RSBItem;

/**
 * An item seen as an AttrTable; the table reads and writes the item itself.
 */
public interface CoreItem extends RSBItem {
	AttrTable getTable();
}
