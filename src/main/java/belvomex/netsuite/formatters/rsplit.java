package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * rsplit(separator): the part of the value after the last separator (all of it when there is none).
 */
public class rsplit extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String sep = param(p, 0);
		int i = v.lastIndexOf(sep);
		return i < 0 ? v : v.substring(i + sep.length());
	}
}
