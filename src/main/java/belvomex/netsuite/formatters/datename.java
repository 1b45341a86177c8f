package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL DATENAME(datepart, date): the datepart as text: month and weekday by name, the rest as numbers.
 */
public class datename extends SqlFunction {
	public datename() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return date(a, 1).name(unit(a, 0));
	}
}
