/*
 * Decodes Base64 text in the value into a UTF-8 string and reports malformed input as an error.
 */
package belvomex.netsuite.formatters;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import belvomex.netsuite.RSBException;

/**
 * base64decode: Base64 text decoded to UTF-8 text.
 */
public class base64decode extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		try {
			// White space is stripped first, so wrapped Base64 lines still decode.
			return new String(Base64.getDecoder().decode(v.replaceAll("\\s", "")), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			throw error("'" + v + "' is not Base64.");
		}
	}
}
