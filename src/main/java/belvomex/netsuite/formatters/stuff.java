package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL STUFF(text, start, length, replacement): length characters from the 1-based start replaced (a NULL
 * replacement deletes them); NULL when start is outside the text or length is negative.
 */
public class stuff extends SqlFunction {
	public stuff() {
		super(4, 4);
	}

	@Override
	protected boolean takesNulls() {
		return true;
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		if (a[0] == null || a[1] == null || a[2] == null) {
			return null;
		}
		int start = integer(a, 1);
		int n = integer(a, 2);
		if (start < 1 || start > a[0].length() || n < 0) {
			return null;
		}
		int end = (int) Math.min((long) start - 1 + n, a[0].length());
		return a[0].substring(0, start - 1) + (a[3] == null ? "" : a[3]) + a[0].substring(end);
	}
}
