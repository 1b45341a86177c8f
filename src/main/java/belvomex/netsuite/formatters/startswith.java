package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * startswith(x): whether the value begins with the text x.
 */
public class startswith extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(v.startsWith(param(p, 0)));
	}
}
