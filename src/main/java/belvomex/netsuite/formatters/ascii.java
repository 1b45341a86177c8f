package belvomex.netsuite.formatters;

import java.nio.charset.Charset;

import belvomex.netsuite.RSBException;

/**
 * SQL ASCII(text): the code of the first character in code page 1252 (63, '?', when it has none there);
 * NULL for an empty text.
 */
public class ascii extends SqlFunction {
	public ascii() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		if (a[0].isEmpty()) {
			return null;
		}
		return Integer.toString(a[0].substring(0, 1).getBytes(Charset.forName("windows-1252"))[0] & 0xff);
	}
}
