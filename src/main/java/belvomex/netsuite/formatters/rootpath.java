package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * rootpath: the root of a path (/ or a drive), made absolute first.
 */
public class rootpath extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return file(v).toAbsolutePath().getRoot().toString();
	}
}
