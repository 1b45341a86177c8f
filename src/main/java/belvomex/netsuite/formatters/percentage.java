package belvomex.netsuite.formatters;

import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * percentage([digits]): a fraction as a percentage (0.25 gives 25%), rounded to the given decimals (0 by default).
 */
public class percentage extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return num(v).movePointRight(2).setScale(integer(param(p, 0, "0")), RoundingMode.HALF_UP).toPlainString() + "%";
	}
}
