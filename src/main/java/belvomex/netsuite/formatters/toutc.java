package belvomex.netsuite.formatters;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;

import belvomex.netsuite.RSBException;

/**
 * toutc([zone]): a date in UTC; a date without an offset is taken in the zone (the system's by default).
 */
public class toutc extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		try {
			ZoneId zone = p.length > 0 ? ZoneId.of(p[0]) : ZoneId.systemDefault();
			return text(zoned(date(v), zone).toOffsetDateTime().withOffsetSameInstant(ZoneOffset.UTC));
		}
		catch (DateTimeException e) {
			throw error("'" + p[0] + "' is not a time zone.");
		}
	}
}
