package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * count(x): how many times the text x occurs in the value, without overlaps.
 */
public class count extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String x = param(p, 0);
		if (x.isEmpty()) {
			throw error("count needs a text to count.");
		}
		return String.valueOf((v.length() - v.replace(x, "").length()) / x.length());
	}
}
