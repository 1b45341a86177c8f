package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL ISDATE(text): 1 when the text is a date or time, else 0 (also for NULL).
 */
public class isdate extends SqlFunction {
	public isdate() {
		super(1, 1);
	}

	@Override
	protected boolean takesNulls() {
		return true;
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return a[0] != null && SqlDate.parse(a[0]) != null ? "1" : "0";
	}
}
