package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * remove(x): the value without any occurrence of the text x.
 */
public class remove extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return v.replace(param(p, 0), "");
	}
}
