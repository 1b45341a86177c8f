package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * filemtime([pattern]): the last modification time of a file, local, as ISO text or with a pattern.
 */
public class filemtime extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(attrs(v).lastModifiedTime(), p);
	}
}
