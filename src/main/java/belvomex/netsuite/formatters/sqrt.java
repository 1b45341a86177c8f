package belvomex.netsuite.formatters;

import java.math.BigDecimal;

import belvomex.netsuite.RSBException;

/**
 * sqrt: the square root of a number, to 16 significant digits.
 */
public class sqrt extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		BigDecimal n = num(v);
		if (n.signum() < 0) {
			throw error("The square root of a negative number (" + v + ") is not a number.");
		}
		return text(n.sqrt(MC));
	}
}
