package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL LOG(float [, base]): the natural logarithm, or the logarithm to the given base.
 */
public class log extends SqlFunction {
	public log() {
		super(1, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		double x = dbl(a, 0);
		return fl(a.length == 1 ? Math.log(x) : Math.log(x) / Math.log(dbl(a, 1)));
	}
}
