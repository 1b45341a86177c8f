/*
 * Returns the trailing n characters of the text, and throws an error when n is negative.
 */
package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL RIGHT(text, n): the last n characters.
 */
public class right extends SqlFunction {
	public right() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int n = integer(a, 1);
		if (n < 0) {
			throw error("Invalid length parameter passed to the right function.");
		}
		// Clamping the start index at 0 means RIGHT('abc', 5) returns all of 'abc'.
		return a[0].substring(Math.max(a[0].length() - n, 0));
	}
}
