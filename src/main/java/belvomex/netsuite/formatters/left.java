/*
 * Returns the leading n characters of the text, and throws an error when n is negative.
 */
package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL LEFT(text, n): the first n characters.
 */
public class left extends SqlFunction {
	public left() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int n = integer(a, 1);
		if (n < 0) {
			throw error("Invalid length parameter passed to the left function.");
		}
		// Capping n at the text length means LEFT('abc', 5) gives 'abc' instead of failing.
		return a[0].substring(0, Math.min(n, a[0].length()));
	}
}
