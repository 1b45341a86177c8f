package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * filesize: the size of a file in bytes.
 */
public class filesize extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return String.valueOf(attrs(v).size());
	}
}
