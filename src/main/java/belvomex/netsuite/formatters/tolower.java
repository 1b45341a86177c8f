package belvomex.netsuite.formatters;

/**
 * tolower: the value in lower case.
 */
public class tolower extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.toLowerCase();
	}
}
