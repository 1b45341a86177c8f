package belvomex.netsuite.formatters;

import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * ceiling: the smallest whole number not below the number.
 */
public class ceiling extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).setScale(0, RoundingMode.CEILING));
	}
}
