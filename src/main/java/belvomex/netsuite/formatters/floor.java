package belvomex.netsuite.formatters;

import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * floor: the largest whole number not above the number.
 */
public class floor extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).setScale(0, RoundingMode.FLOOR));
	}
}
