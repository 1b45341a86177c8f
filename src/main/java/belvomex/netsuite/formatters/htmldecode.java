package belvomex.netsuite.formatters;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * htmldecode: the value with its HTML entities (&amp; &lt; &gt; &quot; &apos; &nbsp; and numbered ones) decoded,
 * each once; others stay.
 */
public class htmldecode extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return Pattern.compile("&(#[xX]?)?(\\w+);").matcher(v)
				.replaceAll(m -> Matcher.quoteReplacement(decode(m.group(1), m.group(2), m.group())));
	}

	private static final Map<String, String> NAMES = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"",
			"apos", "'", "nbsp", "\u00a0");

	static String decode(String hash, String name, String entity) {
		try {
			return hash == null ? NAMES.getOrDefault(name, entity)
					: new String(Character.toChars(Integer.parseInt(name, hash.length() > 1 ? 16 : 10)));
		}
		catch (IllegalArgumentException e) {
			return entity;
		}
	}
}
