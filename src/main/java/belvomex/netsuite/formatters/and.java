package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * and(x, ...): whether the value and every parameter are true (true/yes/1 or false/no/0/empty).
 */
public class and extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		boolean r = truth(v) & truth(param(p, 0));
		for (int i = 1; i < p.length; i++) {
			r &= truth(p[i]);
		}
		return bool(r);
	}
}
