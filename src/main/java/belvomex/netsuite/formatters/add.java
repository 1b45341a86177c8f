/*
 * Sums the value and the first parameter as numbers, returning the result as text.
 */
package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * add(x): the number plus x.
 */
public class add extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).add(num(param(p, 0))));
	}
}
