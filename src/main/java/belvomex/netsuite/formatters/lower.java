package belvomex.netsuite.formatters;

import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * SQL LOWER(text): the text in lower case.
 */
public class lower extends SqlFunction {
	public lower() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return a[0].toLowerCase(Locale.ROOT);
	}
}
