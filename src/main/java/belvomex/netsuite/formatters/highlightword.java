package belvomex.netsuite.formatters;

import java.util.regex.Pattern;

/**
 * highlightword(word, [tag]): as highlight, but only where the word stands whole.
 */
public class highlightword extends highlight {
	@Override
	protected String regex(String word) {
		return "\\b" + Pattern.quote(word) + "\\b";
	}
}
