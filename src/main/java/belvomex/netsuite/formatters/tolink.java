package belvomex.netsuite.formatters;

/**
 * tolink([text]): an HTML link to the URL of the value, showing the text (the URL by default).
 */
public class tolink extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<a href=\"" + html(v) + "\">" + html(param(p, 0, v)) + "</a>";
	}
}
