package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL SUBSTRING(text, start, length): the characters from the 1-based start; positions before 1 count
 * toward the length but give nothing.
 */
public class substring2 extends SqlFunction {
	public substring2() {
		super(3, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int start = integer(a, 1);
		int n = integer(a, 2);
		if (n < 0) {
			throw error("Invalid length parameter passed to the substring function.");
		}
		long from = Math.max(start, 1);
		long to = Math.min((long) start + n, a[0].length() + 1L);
		return to <= from ? "" : a[0].substring((int) from - 1, (int) to - 1);
	}
}
