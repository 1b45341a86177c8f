package belvomex.netsuite.formatters;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * base64encode: the UTF-8 bytes of the value in Base64.
 */
public class base64encode extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8));
	}
}
