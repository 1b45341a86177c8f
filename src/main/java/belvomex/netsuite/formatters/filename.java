package belvomex.netsuite.formatters;

import java.nio.file.Path;

import belvomex.netsuite.RSBException;

/**
 * filename: the file name part of a path.
 */
public class filename extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		Path n = file(v).getFileName();
		return n == null ? "" : n.toString();
	}
}
