package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * contains(x): whether the value contains the text x.
 */
public class contains extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(v.contains(param(p, 0)));
	}
}
