package CyleLia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element kept while an answer is read: its local name, prefix, text, attributes (with their
 * prefixes by attribute name) and child elements.
 */
public class XmlNode extends ResultItem {
    public String name = "";
    public String prefix = "";
    /** Null until text is read. */
    public String value = null;
    public Hashtable attributePrefixes = new Hashtable();
    public Vector children = new Vector();
}
