package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * escapecharacter(chars, [escape]): the value with the escape character (a backslash by default) put before each
 * of the given characters and before itself.
 */
public class escapecharacter extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String chars = param(p, 0);
		char esc = param(p, 1, "\\").isEmpty() ? '\\' : param(p, 1, "\\").charAt(0);
		StringBuilder b = new StringBuilder();
		for (char c : v.toCharArray()) {
			if (c == esc || chars.indexOf(c) >= 0) {
				b.append(esc);
			}
			b.append(c);
		}
		return b.toString();
	}
}
