package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL QUOTENAME(name [, quote]): the name between a pair of quotes ([] by default; ' " () <> {} `), its
 * closing quote doubled; NULL for another quote or a name longer than 128.
 */
public class quotename extends SqlFunction {
	private static final String OPEN = "['\"(<{`";
	private static final String CLOSE = "]'\")>}`";

	public quotename() {
		super(1, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		String q = a.length > 1 ? a[1] : "[";
		int i = q.length() == 1 ? Math.max(OPEN.indexOf(q), CLOSE.indexOf(q)) : -1;
		if (i < 0 || a[0].length() > 128) {
			return null;
		}
		String c = CLOSE.substring(i, i + 1);
		return OPEN.charAt(i) + a[0].replace(c, c + c) + c;
	}
}
