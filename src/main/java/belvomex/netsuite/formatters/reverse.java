package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL REVERSE(text): the characters in reverse order.
 */
public class reverse extends SqlFunction {
	public reverse() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return new StringBuilder(a[0]).reverse().toString();
	}
}
