package belvomex.netsuite.formatters;

/**
 * tomailto([text]): an HTML mailto link to the address of the value, showing the text (the address by default).
 */
public class tomailto extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<a href=\"mailto:" + html(v) + "\">" + html(param(p, 0, v)) + "</a>";
	}
}
