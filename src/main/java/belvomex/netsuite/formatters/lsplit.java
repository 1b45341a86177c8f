package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * lsplit(separator): the part of the value before the first separator (all of it when there is none).
 */
public class lsplit extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int i = v.indexOf(param(p, 0));
		return i < 0 ? v : v.substring(0, i);
	}
}
