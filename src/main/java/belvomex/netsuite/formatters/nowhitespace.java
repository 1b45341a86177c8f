package belvomex.netsuite.formatters;

/**
 * nowhitespace: the value without any white space.
 */
public class nowhitespace extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.replaceAll("\\s+", "");
	}
}
