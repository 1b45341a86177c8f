package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * substring(start, [length]): the part of the value from the 0-based start, length characters long (to the end by
 * default or when the value is shorter).
 */
public class substring extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int b = index(v, param(p, 0));
		return v.substring(b, p.length > 1 ? b + Math.min(count(p[1]), v.length() - b) : v.length());
	}

	static int count(String length) throws RSBException {
		int n = integer(length);
		if (n < 0) {
			throw error("A length cannot be negative: " + n + ".");
		}
		return n;
	}
}
