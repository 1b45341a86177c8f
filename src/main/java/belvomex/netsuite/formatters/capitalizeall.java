package belvomex.netsuite.formatters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * capitalizeall: the value with the first character of every word (after white space) in upper case.
 */
public class capitalizeall extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return Pattern.compile("(?<!\\S)\\S").matcher(v).replaceAll(m -> Matcher.quoteReplacement(m.group().toUpperCase()));
	}
}
