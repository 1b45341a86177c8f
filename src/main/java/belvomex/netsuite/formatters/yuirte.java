package belvomex.netsuite.formatters;

/**
 * yuirte([id]): the HTML of a YUI rich text editor holding the value.
 */
public class yuirte extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<textarea class=\"yui-rte\"" + yuidatepicker.id(p) + ">" + html(v) + "</textarea>";
	}
}
