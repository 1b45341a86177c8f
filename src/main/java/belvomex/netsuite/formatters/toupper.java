package belvomex.netsuite.formatters;

/**
 * toupper: the value in upper case.
 */
public class toupper extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.toUpperCase();
	}
}
