package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * addstyle(css): the value in an HTML span with the given style.
 */
public class addstyle extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return "<span style=\"" + html(param(p, 0)) + "\">" + v + "</span>";
	}
}
