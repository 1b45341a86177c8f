package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * googlemeter([size]): an HTML image of a Google Charts meter showing the number of the value, 0 to 100 (200x100
 * by default).
 */
public class googlemeter extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return "<img src=\"https://chart.googleapis.com/chart?cht=gom&amp;chs=" + html(param(p, 0, "200x100")) + "&amp;chd=t:" + text(num(v))
				+ "\" alt=\"" + text(num(v)) + "\"/>";
	}
}
