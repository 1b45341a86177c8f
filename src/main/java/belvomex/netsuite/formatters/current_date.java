/*
 * Returns today's date in the default time zone as ISO yyyy-MM-dd text.
 */
package belvomex.netsuite.formatters;

import java.time.LocalDate;

import belvomex.netsuite.RSBException;

/**
 * SQL CURRENT_DATE: today's date.
 */
public class current_date extends SqlFunction {
	public current_date() {
		// No arguments are allowed, so format ignores the value.
		super(0, 0);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return LocalDate.now().toString();
	}
}
