package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * abs: the absolute value of a number.
 */
public class abs extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).abs());
	}
}
