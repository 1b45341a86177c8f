package CyleLia;

import java.util.Iterator;

/**
 * Walks the keys of a table (see TableUtil.keys).
 */
class KeyIterator {
    private final Iterator<?> keys;

    KeyIterator(Iterator<?> keys) {
        this.keys = keys;
    }

    public boolean hasNext() {
        return keys.hasNext();
    }

    public Object next() {
        return keys.next();
    }
}
