package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * isbetween(low, high): whether the value is from low to high, both included (as numbers when all are numbers,
 * else as text).
 */
public class isbetween extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(compare(v, param(p, 0)) >= 0 && compare(v, param(p, 1)) <= 0);
	}
}
