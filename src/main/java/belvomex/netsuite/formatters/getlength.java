package belvomex.netsuite.formatters;

/**
 * getlength: the number of characters of the value.
 */
public class getlength extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return String.valueOf(v.length());
	}
}
