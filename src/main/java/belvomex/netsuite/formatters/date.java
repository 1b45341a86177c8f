package belvomex.netsuite.formatters;

import java.time.temporal.Temporal;

import belvomex.netsuite.RSBException;

/**
 * date([pattern]): a date written with a pattern (yyyy-MM-dd HH:mm:ss and the like), or as ISO text without one.
 */
public class date extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		Temporal t = date(v);
		return p.length > 0 ? text(withTime(t), p[0]) : text(t);
	}
}
