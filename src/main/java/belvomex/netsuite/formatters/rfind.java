package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * rfind(x, [start]): the 0-based position of the last x in the value that begins at or before start (the end by
 * default), -1 when there is none.
 */
public class rfind extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(v.lastIndexOf(param(p, 0), index(v, param(p, 1, String.valueOf(v.length())))));
	}
}
