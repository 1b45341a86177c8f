package belvomex.netsuite.formatters;

/**
 * toalphanum: the letters and digits of the value only.
 */
public class toalphanum extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.replaceAll("[^\\p{L}\\p{N}]", "");
	}
}
