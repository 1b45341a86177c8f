package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * ifequal(x, then, [else]): then when the value is the text x, else the else text (the value itself when absent).
 */
public class ifequal extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return v.equals(param(p, 0)) ? param(p, 1) : param(p, 2, v);
	}
}
