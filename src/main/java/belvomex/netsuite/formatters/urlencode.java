package belvomex.netsuite.formatters;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * urlencode: the value encoded for a URL query (form encoding of UTF-8, a space as '+').
 */
public class urlencode extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return URLEncoder.encode(v, StandardCharsets.UTF_8);
	}
}
