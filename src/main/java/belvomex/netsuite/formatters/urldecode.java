/*
 * Decodes URL-encoded text as UTF-8 through URLDecoder and turns a malformed escape into the
 * formatter's own error.
 */
package belvomex.netsuite.formatters;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import belvomex.netsuite.RSBException;

/**
 * urldecode: URL-encoded text decoded (UTF-8, '+' as a space).
 */
public class urldecode extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			// URLDecoder throws IllegalArgumentException for an incomplete or non-hex % escape,
			// such as "%4".
			throw error("'" + v + "' is not URL-encoded.");
		}
	}
}
