package belvomex.netsuite.formatters;

/**
 * md5hash: the MD5 hash of the UTF-8 bytes of the value, in lower-case hex.
 */
public class md5hash extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return digest("MD5", v);
	}
}
