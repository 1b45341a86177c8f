package belvomex.netsuite.formatters;

/**
 * trim([chars]): the value without white space (or the given characters) at both ends.
 */
public class trim extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return strip(v, param(p, 0, null), true, true);
	}
}
