package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL SYSUTCDATETIME(): the UTC date and time, to seven decimals.
 */
public class sysutcdatetime extends SqlFunction {
	public sysutcdatetime() {
		super(0, 0);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return SqlDate.now(true, 7);
	}
}
