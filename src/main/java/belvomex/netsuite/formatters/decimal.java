package belvomex.netsuite.formatters;

import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * decimal([digits]): the number with exactly the given decimals (2 by default), rounded half away from zero.
 */
public class decimal extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return num(v).setScale(integer(param(p, 0, "2")), RoundingMode.HALF_UP).toPlainString();
	}
}
