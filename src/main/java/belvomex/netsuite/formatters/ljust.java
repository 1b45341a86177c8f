package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * ljust(width, [fill]): the value padded on the right with fill (a space by default) to width characters; a longer
 * value stays whole.
 */
public class ljust extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return v + pad(integer(param(p, 0)) - v.length(), param(p, 1, " "));
	}
}
