package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * SQL POWER(number, y): the number raised to y, in the type of the number: an int result is
 * truncated, a decimal one rounded to the scale of the number, a float (1E2) one kept.
 */
public class power extends SqlFunction {
	public power() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		BigDecimal x = num(a, 0);
		String r = fl(Math.pow(x.doubleValue(), dbl(a, 1)));
		if (a[0].toUpperCase().contains("E")) {
			return r;
		}
		return new BigDecimal(r).setScale(Math.max(x.scale(), 0), x.scale() > 0 ? RoundingMode.HALF_UP : RoundingMode.DOWN).toPlainString();
	}
}
