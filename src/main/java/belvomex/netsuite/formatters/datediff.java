package belvomex.netsuite.formatters;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import belvomex.netsuite.RSBException;

/**
 * datediff(unit, date): the number of whole units from the value to the date (negative when the date is earlier).
 */
public class datediff extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		ChronoUnit u = unit(param(p, 0));
		ZonedDateTime b = zoned(date(v), ZoneId.systemDefault());
		try {
			return String.valueOf(u.between(b, zoned(date(param(p, 1)), b.getZone())));
		}
		catch (DateTimeException e) {
			throw error("Cannot count " + p[0] + " between dates.");
		}
	}
}
