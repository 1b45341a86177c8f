package belvomex.netsuite.formatters;

/**
 * trimstart([chars]): the value without white space (or the given characters) at its start.
 */
public class trimstart extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return strip(v, param(p, 0, null), true, false);
	}
}
