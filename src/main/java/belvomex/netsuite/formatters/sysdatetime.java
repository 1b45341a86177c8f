package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL SYSDATETIME(): the local date and time, to seven decimals.
 */
public class sysdatetime extends SqlFunction {
	public sysdatetime() {
		super(0, 0);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return SqlDate.now(false, 7);
	}
}
