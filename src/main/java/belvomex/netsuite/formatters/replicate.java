package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL REPLICATE(text, n): the text repeated n times; NULL when n is negative.
 */
public class replicate extends SqlFunction {
	public replicate() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int n = integer(a, 1);
		return n < 0 ? null : a[0].repeat(n);
	}
}
