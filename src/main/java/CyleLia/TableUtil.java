/*
 * Wraps raw Hashtable calls, so the engine's untyped tables need no generic casts.
 */
package CyleLia;

import java.util.Hashtable;

/**
 * Untyped access to the Hashtables of the TLS engine.
 */
final class TableUtil {

    private TableUtil() {
    }

    @SuppressWarnings("unchecked")
    static void put(Hashtable table, Object key, Object value) {
        table.put(key, value);
    }

    /**
     * Hashtable.get throws on a null key; here a null key simply reads as absent.
     */
    static Object get(Hashtable table, Object key) {
        return key == null ? null : table.get(key);
    }

    static KeyIterator keys(Hashtable table) {
        return new KeyIterator(table.keySet().iterator());
    }
}
