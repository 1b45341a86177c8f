package belvomex.netsuite.formatters;

/**
 * yuibutton([id]): the HTML of a YUI push button labelled with the value.
 */
public class yuibutton extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<button type=\"button\" class=\"yui-button\"" + yuidatepicker.id(p) + ">" + html(v) + "</button>";
	}
}
