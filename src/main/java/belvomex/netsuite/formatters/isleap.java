package belvomex.netsuite.formatters;

import java.time.Year;
import java.time.temporal.ChronoField;

import belvomex.netsuite.RSBException;

/**
 * isleap: whether a year (or the year of a date) is a leap year.
 */
public class isleap extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(Year.isLeap(v.trim().matches("-?\\d+") ? integer(v) : date(v).get(ChronoField.YEAR)));
	}
}
