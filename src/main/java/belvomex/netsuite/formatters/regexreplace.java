package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * regexreplace(pattern, replacement): the value with each match of a regular expression replaced ($1... name the
 * groups).
 */
public class regexreplace extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		try {
			return pattern(param(p, 0)).matcher(v).replaceAll(param(p, 1));
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw error("Invalid replacement '" + p[1] + "': " + e.getMessage());
		}
	}
}
