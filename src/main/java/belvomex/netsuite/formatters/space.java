package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL SPACE(n): n spaces; NULL when n is negative.
 */
public class space extends SqlFunction {
	public space() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int n = integer(a, 0);
		return n < 0 ? null : " ".repeat(n);
	}
}
