package belvomex.netsuite.formatters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.netsuite.RSBException;

/**
 * highlight(word, [tag]): the value with every occurrence of the word, in any case, put in an HTML tag (b by
 * default).
 */
public class highlight extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String w = param(p, 0);
		if (w.isEmpty()) {
			throw error("highlight needs a word.");
		}
		String tag = param(p, 1, "b");
		return Pattern.compile(regex(w), Pattern.CASE_INSENSITIVE).matcher(v)
				.replaceAll(m -> Matcher.quoteReplacement("<" + tag + ">" + m.group() + "</" + tag + ">"));
	}

	protected String regex(String word) {
		return Pattern.quote(word);
	}
}
