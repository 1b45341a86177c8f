package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL LEN(text): the number of characters, trailing spaces left out.
 */
public class len extends SqlFunction {
	public len() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return Integer.toString(a[0].replaceAll(" +$", "").length());
	}
}
