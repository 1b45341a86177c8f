package belvomex.netsuite.formatters;

import java.util.regex.Matcher;

import belvomex.netsuite.RSBException;

/**
 * regex(pattern, [group]): the first match of a regular expression in the value (or its group), empty when there
 * is none.
 */
public class regex extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		Matcher m = pattern(param(p, 0)).matcher(v);
		int g = integer(param(p, 1, "0"));
		if (g < 0 || g > m.groupCount()) {
			throw error("The pattern has no group " + g + ".");
		}
		return m.find() && m.group(g) != null ? m.group(g) : "";
	}
}
