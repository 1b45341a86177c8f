package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL GETUTCDATE(): the UTC date and time, to the millisecond.
 */
public class getutcdate extends SqlFunction {
	public getutcdate() {
		super(0, 0);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return SqlDate.now(true, 3);
	}
}
