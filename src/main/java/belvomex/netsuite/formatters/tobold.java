package belvomex.netsuite.formatters;

/**
 * tobold: the value in HTML bold.
 */
public class tobold extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<b>" + v + "</b>";
	}
}
