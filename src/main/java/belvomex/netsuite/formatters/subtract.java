/*
 * Reads the value and the first parameter as numbers and returns their difference as text.
 */
package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * subtract(x): the number minus x.
 */
public class subtract extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).subtract(num(param(p, 0))));
	}
}
