package belvomex.netsuite.formatters;

/**
 * htmlencode: the value with & < > " ' written as HTML entities.
 */
public class htmlencode extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return html(v);
	}
}
