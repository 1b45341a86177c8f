package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * expandtabs([size]): the value with each tab replaced by spaces up to the next tab stop (every 8 columns by
 * default).
 */
public class expandtabs extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int size = integer(param(p, 0, "8"));
		if (size < 1) {
			throw error("A tab size must be at least 1.");
		}
		StringBuilder b = new StringBuilder();
		int col = 0;
		for (char c : v.toCharArray()) {
			if (c == '\t') {
				b.append(pad(size - col % size, " "));
				col += size - col % size;
			}
			else {
				b.append(c);
				col = c == '\n' || c == '\r' ? 0 : col + 1;
			}
		}
		return b.toString();
	}
}
