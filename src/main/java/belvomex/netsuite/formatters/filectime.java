package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * filectime([pattern]): the creation time of a file, local, as ISO text or with a pattern.
 */
public class filectime extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		return text(attrs(v).creationTime(), p);
	}
}
