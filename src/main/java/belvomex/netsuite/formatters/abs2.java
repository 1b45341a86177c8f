package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL ABS(number): the absolute value, with the scale of the number.
 */
public class abs2 extends SqlFunction {
	public abs2() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return num(a, 0).abs().toPlainString();
	}
}
