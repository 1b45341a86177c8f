package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * rsubstring(start, [length]): the part of the value that begins start characters from its end, length characters
 * long (to the end by default).
 */
public class rsubstring extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int b = v.length() - index(v, param(p, 0));
		return v.substring(b, p.length > 1 ? b + Math.min(substring.count(p[1]), v.length() - b) : v.length());
	}
}
