package belvomex.netsuite.formatters;

import java.nio.file.Files;

import belvomex.netsuite.RSBException;

/**
 * fileexists: whether a file (not a folder) is at the path.
 */
public class fileexists extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(Files.isRegularFile(file(v)));
	}
}
