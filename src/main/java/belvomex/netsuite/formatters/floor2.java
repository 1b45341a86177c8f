package belvomex.netsuite.formatters;

import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * SQL FLOOR(number): the largest integer less than or equal to the number.
 */
public class floor2 extends SqlFunction {
	public floor2() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return num(a, 0).setScale(0, RoundingMode.FLOOR).toPlainString();
	}
}
