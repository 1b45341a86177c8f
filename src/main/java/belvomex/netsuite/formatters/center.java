package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * center(width, [fill]): the value centred in width characters with fill (a space by default); an odd padding puts
 * the extra one on the right.
 */
public class center extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int n = integer(param(p, 0)) - v.length();
		String fill = param(p, 1, " ");
		return pad(n / 2, fill) + v + pad(n - n / 2, fill);
	}
}
