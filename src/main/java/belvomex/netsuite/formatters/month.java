package belvomex.netsuite.formatters;

import java.time.temporal.ChronoField;

import belvomex.netsuite.RSBException;

/**
 * month: the month of a date, 1 to 12.
 */
public class month extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(date(v).get(ChronoField.MONTH_OF_YEAR));
	}
}
