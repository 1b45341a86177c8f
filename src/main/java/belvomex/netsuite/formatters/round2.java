package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * SQL ROUND(number, length [, function]): rounded half away from zero to length decimals (left of the
 * point when negative), or truncated when function is not 0; the result keeps the scale of the number.
 */
public class round2 extends SqlFunction {
	public round2() {
		super(2, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		BigDecimal x = num(a, 0);
		int n = integer(a, 1);
		if (n >= x.scale()) {
			return x.toPlainString();
		}
		RoundingMode mode = a.length > 2 && integer(a, 2) != 0 ? RoundingMode.DOWN : RoundingMode.HALF_UP;
		return x.setScale(n, mode).setScale(Math.max(x.scale(), 0)).toPlainString();
	}
}
