package belvomex.netsuite.formatters;

/**
 * isnumeric: whether the value is a number.
 */
public class isnumeric extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return bool(isNum(v));
	}
}
