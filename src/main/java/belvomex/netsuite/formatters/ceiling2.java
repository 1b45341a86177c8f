package belvomex.netsuite.formatters;

import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * SQL CEILING(number): the smallest integer greater than or equal to the number.
 */
public class ceiling2 extends SqlFunction {
	public ceiling2() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return num(a, 0).setScale(0, RoundingMode.CEILING).toPlainString();
	}
}
