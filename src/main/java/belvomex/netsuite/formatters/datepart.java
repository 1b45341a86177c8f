package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL DATEPART(datepart, date): the datepart as a number (weekday 1 is Sunday; week 1 holds January 1).
 */
public class datepart extends SqlFunction {
	public datepart() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return Long.toString(date(a, 1).part(unit(a, 0)));
	}
}
