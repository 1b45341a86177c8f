package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * compare(x): -1, 0 or 1 as the value is below, equal to or above x (as numbers when both are numbers, else as
 * text).
 */
public class compare extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(Integer.signum(compare(v, param(p, 0))));
	}
}
