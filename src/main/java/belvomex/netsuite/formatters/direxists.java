package belvomex.netsuite.formatters;

import java.nio.file.Files;

import belvomex.netsuite.RSBException;

/**
 * direxists: whether a folder is at the path.
 */
public class direxists extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return bool(Files.isDirectory(file(v)));
	}
}
