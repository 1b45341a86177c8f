package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL UNICODE(text): the code point of the first character; NULL for an empty text.
 */
public class unicode extends SqlFunction {
	public unicode() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return a[0].isEmpty() ? null : Integer.toString(a[0].codePointAt(0));
	}
}
