package belvomex.netsuite.formatters;

import java.util.Random;

import belvomex.netsuite.RSBException;

/**
 * SQL RAND([seed]): a random float from 0 up to 1; the same seed gives the same value.
 */
public class rand2 extends SqlFunction {
	public rand2() {
		super(0, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		return fl(a.length == 0 ? Math.random() : new Random(integer(a, 0)).nextDouble());
	}
}
