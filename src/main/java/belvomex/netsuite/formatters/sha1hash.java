package belvomex.netsuite.formatters;

/**
 * sha1hash: the SHA-1 hash of the UTF-8 bytes of the value, in lower-case hex.
 */
public class sha1hash extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return digest("SHA-1", v);
	}
}
