package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL CHARINDEX(find, text [, start]): the 1-based position of find in text from start, ignoring case;
 * 0 when absent or when find is empty.
 */
public class charindex extends SqlFunction {
	public charindex() {
		super(2, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int start = a.length > 2 ? integer(a, 2) : 1;
		return a[0].isEmpty() ? "0" : Integer.toString(find(a[1], a[0], start - 1) + 1);
	}
}
