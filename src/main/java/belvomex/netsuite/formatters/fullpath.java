package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * fullpath: a path made absolute (from the working folder) and normalized.
 */
public class fullpath extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return file(v).toAbsolutePath().normalize().toString();
	}
}
