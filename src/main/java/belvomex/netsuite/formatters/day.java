package belvomex.netsuite.formatters;

import java.time.temporal.ChronoField;

import belvomex.netsuite.RSBException;

/**
 * day: the day of the month of a date.
 */
public class day extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(date(v).get(ChronoField.DAY_OF_MONTH));
	}
}
