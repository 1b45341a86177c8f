package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL CURRENT_TIMESTAMP: the local date and time, to the millisecond.
 */
public class current_timestamp extends SqlFunction {
	public current_timestamp() {
		super(0, 0);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return SqlDate.now(false, 3);
	}
}
