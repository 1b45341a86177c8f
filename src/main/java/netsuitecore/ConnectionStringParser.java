package netsuitecore;

import java.util.Hashtable;

/**
 * Reads a connection string of the form Key=Value;Key2=Value2. A value may be quoted with ' or "
 * (a doubled quote inside stands for one), so it can hold ';' and '='.
 */
public class ConnectionStringParser {
	/**
	 * Keys keep their case; they and unquoted values are trimmed. A later pair replaces an earlier
	 * one of the same key, and empty pairs are skipped.
	 */
	public static Hashtable<String,String> parse(String s) {
		Hashtable<String,String> map = new Hashtable<String,String>();
		int i = 0, n = s == null ? 0 : s.length();
		while (i < n) {
			int eq = s.indexOf('=', i), semi = s.indexOf(';', i);
			if (semi < 0) semi = n;
			if (eq < 0 || eq > semi) {
				if (s.substring(i, semi).trim().length() > 0)
					throw new IllegalArgumentException("Invalid connection string, '=' expected after: " + s.substring(i, semi).trim());
				i = semi + 1;
				continue;
			}
			String key = s.substring(i, eq).trim();
			if (key.length() == 0) throw new IllegalArgumentException("Invalid connection string, a key is missing before '=' at " + eq + ".");
			int j = eq + 1;
			while (j < n && Character.isWhitespace(s.charAt(j))) j++;
			String value;
			if (j < n && (s.charAt(j) == '"' || s.charAt(j) == '\'')) {
				char q = s.charAt(j);
				StringBuilder sb = new StringBuilder();
				for (j++; ; j++) {
					if (j >= n) throw new IllegalArgumentException("Invalid connection string, unterminated quoted value of " + key + ".");
					if (s.charAt(j) == q && j + 1 < n && s.charAt(j + 1) == q) sb.append(s.charAt(j++));
					else if (s.charAt(j) == q) break;
					else sb.append(s.charAt(j));
				}
				value = sb.toString();
				semi = s.indexOf(';', j);
				if (semi < 0) semi = n;
				if (s.substring(j + 1, semi).trim().length() > 0)
					throw new IllegalArgumentException("Invalid connection string, ';' expected after the quoted value of " + key + ".");
			} else {
				value = s.substring(eq + 1, semi).trim();
			}
			map.put(key, value);
			i = semi + 1;
		}
		return map;
	}
}
