package belvomex.netsuite.formatters;

/**
 * toalpha: the letters of the value only.
 */
public class toalpha extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.replaceAll("[^\\p{L}]", "");
	}
}
