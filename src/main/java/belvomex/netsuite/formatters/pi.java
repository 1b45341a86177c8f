/*
 * Returns the constant Math.PI, turned into text by fl.
 */
package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL PI(): the constant pi.
 */
public class pi extends SqlFunction {
	public pi() {
		super(0, 0);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return fl(Math.PI);
	}
}
