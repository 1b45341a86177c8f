package belvomex.netsuite.formatters;

import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * SQL SOUNDEX(text): the four-character code of how the first word sounds (first letter, three digits;
 * H and W do not part letters of the same code, vowels do).
 */
public class soundex extends SqlFunction {
	private static final String CODES = "01230120022455012623010202";

	public soundex() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		String s = a[0].toUpperCase(Locale.ROOT);
		int i = 0;
		while (i < s.length() && (s.charAt(i) < 'A' || s.charAt(i) > 'Z')) {
			i++;
		}
		if (i == s.length()) {
			return "";
		}
		StringBuilder b = new StringBuilder().append(s.charAt(i));
		char last = CODES.charAt(s.charAt(i) - 'A');
		for (i++; i < s.length() && b.length() < 4 && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z'; i++) {
			char c = s.charAt(i);
			char code = CODES.charAt(c - 'A');
			if (c != 'H' && c != 'W') {
				if (code != '0' && code != last) {
					b.append(code);
				}
				last = code;
			}
		}
		return (b + "000").substring(0, 4);
	}
}
