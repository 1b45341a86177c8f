/*
 * Parses the value and the first parameter as numbers, multiplies them and returns the product as
 * text.
 */
package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * multiply(x): the number times x.
 */
public class multiply extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(num(v).multiply(num(param(p, 0))));
	}
}
