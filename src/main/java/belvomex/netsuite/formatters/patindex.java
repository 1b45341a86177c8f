package belvomex.netsuite.formatters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.netsuite.RSBException;

/**
 * SQL PATINDEX(pattern, text): the 1-based position where a LIKE pattern (% _ [a-z] [^a]) matches,
 * ignoring case, or 0. Without a leading % the match must begin the text, without a trailing % it must end it.
 */
public class patindex extends SqlFunction {
	public patindex() {
		super(2, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		String p = a[0];
		boolean anywhere = p.startsWith("%");
		StringBuilder r = new StringBuilder();
		for (int i = anywhere ? 1 : 0; i < p.length(); i++) {
			char c = p.charAt(i);
			int close = c == '[' ? p.indexOf(']', i + 2) : -1;
			if (c == '%') {
				r.append(".*");
			}
			else if (c == '_') {
				r.append('.');
			}
			else if (close > 0) {
				r.append('[');
				for (int j = i + 1; j < close; j++) {
					char k = p.charAt(j);
					r.append(k == '-' || (k == '^' && j == i + 1) || Character.isLetterOrDigit(k) ? "" : "\\").append(k);
				}
				r.append(']');
				i = close;
			}
			else {
				r.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
			}
		}
		Matcher m = Pattern.compile(r + "\\z", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(a[1]);
		return anywhere ? (m.find() ? Integer.toString(m.start() + 1) : "0") : (m.lookingAt() ? "1" : "0");
	}
}
