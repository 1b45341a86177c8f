package belvomex.netsuite.formatters;

import java.time.temporal.ChronoField;

import belvomex.netsuite.RSBException;

/**
 * dayofyear: the day of the year of a date, 1 to 366.
 */
public class dayofyear extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(date(v).get(ChronoField.DAY_OF_YEAR));
	}
}
