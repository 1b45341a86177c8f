package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL CONCAT(text, text, ...): the texts joined; a NULL adds nothing.
 */
public class concat extends SqlFunction {
	public concat() {
		super(2, 254);
	}

	@Override
	protected boolean takesNulls() {
		return true;
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		StringBuilder b = new StringBuilder();
		for (String s : a) {
			if (s != null) {
				b.append(s);
			}
		}
		return b.toString();
	}
}
