package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * truncate(length, [suffix]): the value cut to length characters, with suffix (none by default) added when it was
 * cut.
 */
public class truncate extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int n = substring.count(param(p, 0));
		return v.length() <= n ? v : v.substring(0, n) + param(p, 1, "");
	}
}
