package belvomex.netsuite.formatters;

/**
 * yuidatepicker([id]): the HTML of a YUI date picker field holding the value.
 */
public class yuidatepicker extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<input type=\"text\" class=\"yui-datepicker\"" + id(p) + " value=\"" + html(v) + "\"/>";
	}

	static String id(String[] p) {
		return p.length > 0 ? " id=\"" + html(p[0]) + "\"" : "";
	}
}
