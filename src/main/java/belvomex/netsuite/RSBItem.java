package belvomex.netsuite;

/**
 * A set of named attributes, each holding a list of values. Names are case-insensitive; a name
 * ending in '#' appends a value, "name#k" is the k-th value (1-based), and an unprefixed name also
 * finds "prefix:name".
 */
public interface RSBItem {
	/** The first value, or null when the attribute is absent. */
	String getAttr(String name);

	/** The value at a 0-based index, or null. */
	String getAttr(String name, int index);

	int getAttrCount(String name);

	/** Replaces all values; a null value removes the attribute. */
	void setAttr(String name, String value);

	/** Sets the value at a 0-based index, growing the list; a null value removes that value and shifts the rest. */
	void setAttr(String name, String value, int index);

	void clearAttrs(String name);

	/** The attribute names, lower-cased. */
	String[] listAttrs();

	/** The attribute names that match a wildcard pattern such as "netsuite:*". */
	String[] listAttrs(String pattern);

	void copyFrom(RSBItem item);
}
