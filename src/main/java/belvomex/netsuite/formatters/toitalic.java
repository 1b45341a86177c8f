package belvomex.netsuite.formatters;

/**
 * toitalic: the value in HTML italics.
 */
public class toitalic extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<i>" + v + "</i>";
	}
}
