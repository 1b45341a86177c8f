package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * notequals(x): whether the value is not the text x.
 */
public class notequals extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(!v.equals(param(p, 0)));
	}
}
