package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL NCHAR(code): the Unicode character of a code point; NULL outside 0 to 0x10FFFF.
 */
public class nchar extends SqlFunction {
	public nchar() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int n = integer(a, 0);
		return n < 0 || n > Character.MAX_CODE_POINT ? null : new String(Character.toChars(n));
	}
}
