package belvomex.netsuite.formatters;

import java.time.DateTimeException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;

import belvomex.netsuite.RSBException;

/**
 * dateadd(unit, n): the date plus n units (year, month, week, day, hour, minute, second); a month past its last
 * day ends on the last day.
 */
public class dateadd extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		ChronoUnit u = unit(param(p, 0));
		Temporal t = date(v);
		try {
			return text((u.isTimeBased() ? withTime(t) : t).plus(integer(param(p, 1)), u));
		}
		catch (DateTimeException e) {
			throw error("Cannot add " + p[1] + " " + p[0] + " to " + v + ".");
		}
	}
}
