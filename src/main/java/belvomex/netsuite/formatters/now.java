package belvomex.netsuite.formatters;

import java.time.LocalDateTime;

import belvomex.netsuite.RSBException;

/**
 * now([pattern]): the local date and time now, as ISO text or with a pattern.
 */
public class now extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		LocalDateTime t = LocalDateTime.now().withNano(0);
		return p.length > 0 ? text(t, p[0]) : text(t);
	}
}
