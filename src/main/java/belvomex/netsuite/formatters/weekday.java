package belvomex.netsuite.formatters;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * weekday: the name of the day of the week of a date (Monday...).
 */
public class weekday extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return DayOfWeek.from(date(v)).getDisplayName(TextStyle.FULL, Locale.US);
	}
}
