/*
 * Raises the value to the power given in the first parameter. Whole exponents up to 999 in size
 * are computed exactly, and other exponents go through double; zero to a negative power and
 * non-finite results throw errors.
 */
package belvomex.netsuite.formatters;

import java.math.BigDecimal;

import belvomex.netsuite.RSBException;

/**
 * pow(x): the number raised to the power x.
 */
public class pow extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		BigDecimal b = num(v);
		BigDecimal e = num(param(p, 0));
		// Stripping trailing zeros lets an exponent such as 2.0 count as whole, while 2.5 takes
		// the double path.
		if (e.stripTrailingZeros().scale() <= 0 && e.abs().compareTo(BigDecimal.valueOf(999)) <= 0) {
			if (b.signum() == 0 && e.signum() < 0) {
				throw error("Division by zero.");
			}
			return text(b.pow(e.intValue(), MC));
		}
		double d = Math.pow(b.doubleValue(), e.doubleValue());
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			throw error(v + " to the power " + e + " is not a number.");
		}
		return text(new BigDecimal(Double.toString(d)));
	}
}
