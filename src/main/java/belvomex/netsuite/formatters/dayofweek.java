package belvomex.netsuite.formatters;

import java.time.temporal.ChronoField;

import belvomex.netsuite.RSBException;

/**
 * dayofweek: the day of the week of a date, 1 (Monday) to 7 (Sunday).
 */
public class dayofweek extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(date(v).get(ChronoField.DAY_OF_WEEK));
	}
}
