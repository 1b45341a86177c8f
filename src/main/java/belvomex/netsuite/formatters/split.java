package belvomex.netsuite.formatters;

import java.util.regex.Pattern;

import belvomex.netsuite.RSBException;

/**
 * split(separator, index): the 0-based index-th part of the value cut at every separator (a plain text, not a
 * pattern); empty past the last part.
 */
public class split extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String sep = param(p, 0);
		int i = integer(param(p, 1));
		if (sep.isEmpty() || i < 0) {
			throw error("split needs a separator and an index from 0.");
		}
		String[] parts = v.split(Pattern.quote(sep), -1);
		return i < parts.length ? parts[i] : "";
	}
}
