package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * div(x): the whole quotient of the number by x, truncated towards zero.
 */
public class div extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).divideToIntegralValue(divisor(p)));
	}
}
