package belvomex.netsuite.formatters;

/**
 * striphtml: the value without its HTML tags.
 */
public class striphtml extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.replaceAll("<[^>]*>", "");
	}
}
