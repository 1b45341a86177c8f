package belvomex.netsuite.formatters;

import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * round([digits]): the number rounded half away from zero to the given decimals (0 by default; negative rounds to
 * tens, hundreds...).
 */
public class round extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).setScale(integer(param(p, 0, "0")), RoundingMode.HALF_UP));
	}
}
