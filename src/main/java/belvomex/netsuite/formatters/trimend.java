package belvomex.netsuite.formatters;

/**
 * trimend([chars]): the value without white space (or the given characters) at its end.
 */
public class trimend extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return strip(v, param(p, 0, null), false, true);
	}
}
