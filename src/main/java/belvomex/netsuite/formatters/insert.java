package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * insert(position, text): the value with the text put in at the 0-based position.
 */
public class insert extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int i = index(v, param(p, 0));
		return v.substring(0, i) + param(p, 1) + v.substring(i);
	}
}
