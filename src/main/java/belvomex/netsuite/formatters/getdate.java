package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL GETDATE(): the local date and time, to the millisecond.
 */
public class getdate extends SqlFunction {
	public getdate() {
		super(0, 0);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return SqlDate.now(false, 3);
	}
}
