package belvomex.netsuite.formatters;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import belvomex.netsuite.RSBException;

/**
 * utcnow([pattern]): the UTC date and time now, as ISO text or with a pattern.
 */
public class utcnow extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		OffsetDateTime t = OffsetDateTime.now(ZoneOffset.UTC).withNano(0);
		return p.length > 0 ? text(t, p[0]) : text(t);
	}
}
