package CyleLia;

import belvomex.netsuite.RSBItem;

/**
 * An item seen as ItemData; the data reads and writes the item itself.
 */
public interface DataItem extends RSBItem {
	ItemData getData();
}
