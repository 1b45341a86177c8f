package belvomex.netsuite.formatters;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * todate([pattern]): a date read with a pattern (MM/dd/yyyy and the like; ISO text without one), as ISO text.
 */
public class todate extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		if (p.length == 0) {
			return text(date(v));
		}
		try {
			return text((Temporal) DateTimeFormatter.ofPattern(p[0], Locale.US)
					.parseBest(v.trim(), OffsetDateTime::from, LocalDateTime::from, LocalDate::from));
		}
		catch (IllegalArgumentException | DateTimeException e) {
			throw error("Cannot read '" + v + "' as a date with '" + p[0] + "'.");
		}
	}
}
