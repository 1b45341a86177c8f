package belvomex.netsuite.formatters;

import java.time.DateTimeException;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * tomonth: the name of a month given by its number, 1 (January) to 12.
 */
public class tomonth extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		try {
			return Month.of(integer(v)).getDisplayName(TextStyle.FULL, Locale.US);
		}
		catch (DateTimeException e) {
			throw error("'" + v + "' is not a month number.");
		}
	}
}
