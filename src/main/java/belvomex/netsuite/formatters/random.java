package belvomex.netsuite.formatters;

import java.util.concurrent.ThreadLocalRandom;

import belvomex.netsuite.RSBException;

/**
 * random(min, max): a random whole number from min to max, both included.
 */
public class random extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		int min = integer(param(p, 0));
		int max = integer(param(p, 1));
		if (min > max) {
			throw error("The minimum of random is above its maximum.");
		}
		return String.valueOf(ThreadLocalRandom.current().nextLong(min, max + 1L));
	}
}
