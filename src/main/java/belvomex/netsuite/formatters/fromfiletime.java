package belvomex.netsuite.formatters;

import java.time.Instant;
import java.time.ZoneOffset;

import belvomex.netsuite.RSBException;

/**
 * fromfiletime: a Windows file time (100-ns ticks since 1601-01-01 UTC) as an ISO UTC date.
 */
public class fromfiletime extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		try {
			long t = Math.subtractExact(Long.parseLong(v.trim()), EPOCH_TICKS);
			return text(Instant.ofEpochSecond(Math.floorDiv(t, 10000000L),
					Math.floorMod(t, 10000000L) * 100).atOffset(ZoneOffset.UTC));
		}
		catch (NumberFormatException | ArithmeticException e) {
			throw error("'" + v + "' is not a file time.");
		}
	}
}
