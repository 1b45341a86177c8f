/*
 * Builds a string of random ASCII letters and digits. Its length comes from the first parameter
 * through substring.count and is 8 by default.
 */
package belvomex.netsuite.formatters;

import java.util.concurrent.ThreadLocalRandom;

import belvomex.netsuite.RSBException;

/**
 * randomtext([length]): random letters and digits, 8 by default.
 */
public class randomtext extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		// Each pass picks one of the 62 characters with equal chance, so a count of 0 gives empty
		// text.
		for (int n = substring.count(param(p, 0, "8")); n > 0; n--) {
			b.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
		}
		return b.toString();
	}
}
