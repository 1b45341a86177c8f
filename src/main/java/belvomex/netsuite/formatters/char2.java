package belvomex.netsuite.formatters;

import java.nio.charset.Charset;

import belvomex.netsuite.RSBException;

/**
 * SQL CHAR(code): the character of a code from 0 to 255 in code page 1252; NULL for other codes.
 */
public class char2 extends SqlFunction {
	public char2() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		int n = integer(a, 0);
		return n < 0 || n > 255 ? null : new String(new byte[] { (byte) n }, Charset.forName("windows-1252"));
	}
}
