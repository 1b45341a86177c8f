package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * replace(old, new): the value with every occurrence of the text old replaced by new.
 */
public class replace extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return v.replace(param(p, 0), param(p, 1));
	}
}
