package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * find(x, [start]): the 0-based position of the first x in the value from start (0 by default), -1 when there is
 * none.
 */
public class find extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(v.indexOf(param(p, 0), index(v, param(p, 1, "0"))));
	}
}
