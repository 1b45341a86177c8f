package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * modulus(x): the remainder of the number divided by x; it takes the sign of the number.
 */
public class modulus extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).remainder(divisor(p)));
	}
}
