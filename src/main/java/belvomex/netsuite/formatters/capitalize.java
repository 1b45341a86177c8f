package belvomex.netsuite.formatters;

/**
 * capitalize: the value with its first character in upper case.
 */
public class capitalize extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.isEmpty() ? v : v.substring(0, 1).toUpperCase() + v.substring(1);
	}
}
