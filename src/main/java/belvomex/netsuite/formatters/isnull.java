package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL ISNULL(value, replacement): the replacement when the value is NULL.
 */
public class isnull extends SqlFunction {
	public isnull() {
		super(2, 2);
	}

	@Override
	protected boolean takesNulls() {
		return true;
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return a[0] != null ? a[0] : a[1];
	}
}
