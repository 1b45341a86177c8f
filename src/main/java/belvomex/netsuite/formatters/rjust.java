package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * rjust(width, [fill]): the value padded on the left with fill (a space by default) to width characters; a longer
 * value stays whole.
 */
public class rjust extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return pad(integer(param(p, 0)) - v.length(), param(p, 1, " ")) + v;
	}
}
