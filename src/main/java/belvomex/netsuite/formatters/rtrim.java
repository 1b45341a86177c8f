package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL RTRIM(text [, characters]): the text without its trailing spaces, or trailing characters of the set.
 */
public class rtrim extends SqlFunction {
	public rtrim() {
		super(1, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		String chars = a.length > 1 ? a[1] : " ";
		int i = a[0].length();
		while (i > 0 && chars.indexOf(a[0].charAt(i - 1)) >= 0) {
			i--;
		}
		return a[0].substring(0, i);
	}
}
