package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * greaterthan(x): whether the value is above x (as numbers when both are numbers, else as text).
 */
public class greaterthan extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(compare(v, param(p, 0)) > 0);
	}
}
