package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * ifmatches(pattern, then, [else]): then when the value matches the wildcard pattern (* and ?), else the else text
 * (the value itself when absent).
 */
public class ifmatches extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return wildcard(v, param(p, 0)) ? param(p, 1) : param(p, 2, v);
	}
}
