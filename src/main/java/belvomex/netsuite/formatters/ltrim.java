package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL LTRIM(text [, characters]): the text without its leading spaces, or leading characters of the set.
 */
public class ltrim extends SqlFunction {
	public ltrim() {
		super(1, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		String chars = a.length > 1 ? a[1] : " ";
		int i = 0;
		while (i < a[0].length() && chars.indexOf(a[0].charAt(i)) >= 0) {
			i++;
		}
		return a[0].substring(i);
	}
}
