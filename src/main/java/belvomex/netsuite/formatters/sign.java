package belvomex.netsuite.formatters;

import java.math.BigDecimal;

import belvomex.netsuite.RSBException;

/**
 * SQL SIGN(number): -1, 0 or 1, with the scale of the number.
 */
public class sign extends SqlFunction {
	public sign() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		BigDecimal x = num(a, 0);
		return BigDecimal.valueOf(x.signum()).setScale(Math.max(x.scale(), 0)).toPlainString();
	}
}
