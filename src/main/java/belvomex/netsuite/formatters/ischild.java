package belvomex.netsuite.formatters;

import java.nio.file.Path;

import belvomex.netsuite.RSBException;

/**
 * ischild(folder): whether a path lies inside the folder (at any depth), both made absolute and normalized.
 */
public class ischild extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		Path c = file(v).toAbsolutePath().normalize();
		Path d = file(param(p, 0)).toAbsolutePath().normalize();
		return bool(!c.equals(d) && c.startsWith(d));
	}
}
