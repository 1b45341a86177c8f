package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL ATN2(y, x): the angle in radians between the positive x-axis and the point (x, y).
 */
public class atn2 extends SqlFunction {
	public atn2() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return fl(Math.atan2(dbl(a, 0), dbl(a, 1)));
	}
}
