package belvomex.netsuite.formatters;

import java.util.Arrays;

/**
 * arrayfind(item, ...): the 0-based position of the value among the parameters, -1 when it is none of them.
 */
public class arrayfind extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return String.valueOf(Arrays.asList(p).indexOf(v));
	}
}
