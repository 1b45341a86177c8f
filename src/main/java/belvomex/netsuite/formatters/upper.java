package belvomex.netsuite.formatters;

import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * SQL UPPER(text): the text in upper case.
 */
public class upper extends SqlFunction {
	public upper() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return a[0].toUpperCase(Locale.ROOT);
	}
}
