package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * divide(x): the number divided by x, to 16 significant digits.
 */
public class divide extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).divide(divisor(p), MC));
	}
}
