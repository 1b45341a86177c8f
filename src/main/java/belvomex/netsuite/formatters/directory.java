package belvomex.netsuite.formatters;

import java.nio.file.Path;

import belvomex.netsuite.RSBException;

/**
 * directory: the folder part of a path (empty when it has none).
 */
public class directory extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		Path d = file(v).getParent();
		return d == null ? "" : d.toString();
	}
}
