package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * regexmatch(pattern): whether a regular expression matches somewhere in the value.
 */
public class regexmatch extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(pattern(param(p, 0)).matcher(v).find());
	}
}
