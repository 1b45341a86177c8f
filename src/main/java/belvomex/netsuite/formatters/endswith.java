package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * endswith(x): whether the value ends with the text x.
 */
public class endswith extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(v.endsWith(param(p, 0)));
	}
}
