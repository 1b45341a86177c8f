package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * lessthan(x): whether the value is below x (as numbers when both are numbers, else as text).
 */
public class lessthan extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(compare(v, param(p, 0)) < 0);
	}
}
