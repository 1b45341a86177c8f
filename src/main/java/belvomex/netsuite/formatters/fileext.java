package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * fileext: the extension of the file name of a path, without the dot (empty for none or a name that only begins
 * with a dot).
 */
public class fileext extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String n = new filename().apply(v, p);
		int i = n.lastIndexOf('.');
		return i > 0 ? n.substring(i + 1) : "";
	}
}
