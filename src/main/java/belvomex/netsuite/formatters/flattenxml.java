package belvomex.netsuite.formatters;

/**
 * flattenxml: XML text on one line: the white space between tags and at both ends removed.
 */
public class flattenxml extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.replaceAll(">\\s+<", "><").trim();
	}
}
