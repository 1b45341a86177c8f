package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * match(pattern): whether the whole value matches a wildcard pattern (* any text, ? one character).
 */
public class match extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(wildcard(v, param(p, 0)));
	}
}
