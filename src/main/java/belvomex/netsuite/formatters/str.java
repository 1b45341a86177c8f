package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * SQL STR(number [, length [, decimals]]): the number rounded to decimals (0, at most 16) and right-aligned
 * in length characters (10); decimals are dropped to make it fit, and a number that still does not fit gives stars.
 */
public class str extends SqlFunction {
	public str() {
		super(1, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		BigDecimal x = num(a, 0);
		int length = a.length > 1 ? integer(a, 1) : 10;
		int decimals = Math.min(a.length > 2 ? integer(a, 2) : 0, 16);
		if (length < 1 || length > 8000 || decimals < 0) {
			return null;
		}
		for (int d = decimals; d >= 0; d--) {
			String s = x.setScale(d, RoundingMode.HALF_UP).toPlainString();
			if (s.length() <= length) {
				return " ".repeat(length - s.length()) + s;
			}
		}
		return "*".repeat(length);
	}
}
