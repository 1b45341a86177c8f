package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * currency([symbol], [digits]): the number as money: symbol ($ by default), thousands separated by commas, 2
 * decimals by default.
 */
public class currency extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int d = substring.count(param(p, 1, "2"));
		BigDecimal n = num(v).setScale(d, RoundingMode.HALF_UP);
		return (n.signum() < 0 ? "-" : "") + param(p, 0, "$") + String.format(Locale.US, "%,." + d + "f", n.abs());
	}
}
