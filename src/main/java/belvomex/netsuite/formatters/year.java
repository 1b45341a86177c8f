/*
 * Reads the value as a date and returns its year field as plain decimal text.
 */
package belvomex.netsuite.formatters;

import java.time.temporal.ChronoField;

import belvomex.netsuite.RSBException;

/**
 * year: the year of a date.
 */
public class year extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(date(v).get(ChronoField.YEAR));
	}
}
