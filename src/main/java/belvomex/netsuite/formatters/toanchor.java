package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * toanchor(url): an HTML link to the URL showing the value.
 */
public class toanchor extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return "<a href=\"" + html(param(p, 0)) + "\">" + html(v) + "</a>";
	}
}
