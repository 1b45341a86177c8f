package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBFormatter;

/**
 * def('x'): the value, or x when the value is missing or empty ("" without an argument).
 */
public class def implements RSBFormatter {

	public String format(String value, String[] params) throws RSBException {
		if (value != null && value.length() > 0) {
			return value;
		}
		return params != null && params.length > 0 ? params[0] : "";
	}
}
