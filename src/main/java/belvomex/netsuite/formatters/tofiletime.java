package belvomex.netsuite.formatters;

import java.time.ZoneId;

import belvomex.netsuite.RSBException;

/**
 * tofiletime: a date as a Windows file time (100-ns ticks since 1601-01-01 UTC); a date without an offset is
 * local.
 */
public class tofiletime extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(ticks(zoned(date(v), ZoneId.systemDefault()).toInstant()));
	}
}
