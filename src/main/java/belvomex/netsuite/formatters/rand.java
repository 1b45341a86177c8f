package belvomex.netsuite.formatters;

import java.util.concurrent.ThreadLocalRandom;

import belvomex.netsuite.RSBException;

/**
 * rand([max]): a random number: a whole number from 0 below max, or a fraction from 0 below 1 without max.
 */
public class rand extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		if (p.length == 0) {
			return String.valueOf(Math.random());
		}
		int max = integer(p[0]);
		if (max <= 0) {
			throw error("The maximum of rand must be above 0.");
		}
		return String.valueOf(ThreadLocalRandom.current().nextInt(max));
	}
}
