package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * equals(x): whether the value is the text x.
 */
public class equals extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(v.equals(param(p, 0)));
	}
}
