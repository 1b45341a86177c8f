package belvomex.netsuite.formatters;

import java.time.Instant;

/**
 * filetimenow: the time now as a Windows file time (100-ns ticks since 1601-01-01 UTC).
 */
public class filetimenow extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return String.valueOf(ticks(Instant.now()));
	}
}
