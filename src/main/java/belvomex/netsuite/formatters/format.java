/*
 * Formats the first argument by the second: text that parses as a decimal goes through number,
 * anything else is read as a date and goes through date. The culture supplies separators, currency
 * and names; a bad number pattern, a fraction under D or X, or a date format date cannot render
 * gives null.
 */
package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.netsuite.RSBException;

/**
 * SQL FORMAT(value, format [, culture]): a number or a date/time written by a .NET format string, standard
 * (C, D5, E, F, G, N2, P, X; d, D, f, F, g, G, M, o, s, t, T, u, Y) or custom (#,##0.00; yyyy-MM-dd HH:mm:ss.fff tt).
 * The culture (en-US by default) gives the separators and names; a format that does not apply gives NULL.
 */
public class format extends SqlFunction {
	/**
	 * A standard number format is one letter and at most two precision digits, e.g. "N2"; anything
	 * else, such as "N123" or "#,##0.00", is taken as a DecimalFormat pattern.
	 */
	private static final Pattern STANDARD = Pattern.compile("([CcDdEeFfGgNnPpXx])(\\d{0,2})");
	private static final String[][] DATES = { { "d", "M/d/yyyy" }, { "D", "dddd, MMMM d, yyyy" }, { "f", "dddd, MMMM d, yyyy h:mm tt" },
			{ "F", "dddd, MMMM d, yyyy h:mm:ss tt" }, { "g", "M/d/yyyy h:mm tt" }, { "G", "M/d/yyyy h:mm:ss tt" }, { "m", "MMMM d" },
			{ "M", "MMMM d" }, { "o", "yyyy-MM-ddTHH:mm:ss.fffffffK" }, { "O", "yyyy-MM-ddTHH:mm:ss.fffffffK" },
			{ "s", "yyyy-MM-ddTHH:mm:ss" }, { "t", "h:mm tt" }, { "T", "h:mm:ss tt" }, { "u", "yyyy-MM-dd HH:mm:ssZ" },
			{ "y", "MMMM yyyy" }, { "Y", "MMMM yyyy" } };

	public format() {
		super(2, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		Locale loc = a.length > 2 ? Locale.forLanguageTag(a[2]) : Locale.US;
		if (!Arrays.asList(Locale.getAvailableLocales()).contains(loc)) {
			throw error("'" + a[2] + "' is not a supported culture.");
		}
		BigDecimal n;
		try {
			n = new BigDecimal(a[0].trim());
		}
		catch (NumberFormatException e) {
			return date(date(a, 0), a[1], loc);
		}
		try {
			return number(n, a[1], loc);
		}
		catch (IllegalArgumentException | ArithmeticException e) {
			return null;
		}
	}

	private static String number(BigDecimal n, String f, Locale loc) {
		Matcher m = STANDARD.matcher(f);
		if (!m.matches()) {
			DecimalFormat df = new DecimalFormat(f, DecimalFormatSymbols.getInstance(loc));
			df.setRoundingMode(RoundingMode.HALF_UP);
			return df.format(n);
		}
		char c = Character.toUpperCase(f.charAt(0));
		int p = m.group(2).isEmpty() ? -1 : Integer.parseInt(m.group(2));
		if (c == 'D' || c == 'X') {
			BigInteger i = n.toBigIntegerExact();
			// Negative hex is written as 32-bit two's complement, -1 plus 2^32 giving ffffffff; D
			// pads the magnitude and then restores the sign, so -42 with D5 gives -00042.
			String s = c == 'D' ? i.abs().toString() : (i.signum() < 0 ? i.add(BigInteger.ONE.shiftLeft(32)) : i).toString(16);
			s = "0".repeat(Math.max(p - s.length(), 0)) + (f.charAt(0) == 'X' ? s.toUpperCase(Locale.ROOT) : s);
			return c == 'D' && i.signum() < 0 ? "-" + s : s;
		}
		if (c == 'E') {
			// .NET writes the exponent with at least three digits
			String s = String.format(loc, "%." + (p < 0 ? 6 : p) + f.charAt(0), n);
			// Java writes two exponent digits, so e+03 becomes e+003; an exponent already three
			// digits long is left as it is.
			return s.replaceAll("([eE][+-])(\\d\\d)$", "$1" + "0$2");
		}
		if (c == 'G') {
			// G ignores its precision: 1.500 becomes 1.5, toPlainString keeps 100 from becoming
			// 1E+2, and only the decimal separator follows the culture.
			return n.stripTrailingZeros().toPlainString().replace('.', DecimalFormatSymbols.getInstance(loc).getDecimalSeparator());
		}
		// Only C, F, N and P reach here; the precision sets both minimum and maximum decimals (2
		// when absent), so N2 of 1234.567 gives 1,234.57 and P of 0.25 in en-US gives 25.00%.
		NumberFormat nf = c == 'C' ? NumberFormat.getCurrencyInstance(loc) : c == 'P' ? NumberFormat.getPercentInstance(loc) : NumberFormat.getNumberInstance(loc);
		nf.setMinimumFractionDigits(p < 0 ? 2 : p);
		nf.setMaximumFractionDigits(p < 0 ? 2 : p);
		nf.setGroupingUsed(c != 'F');
		nf.setRoundingMode(RoundingMode.HALF_UP);
		return nf.format(n);
	}

	private static String date(SqlDate d, String f, Locale loc) {
		// A one-character format is a standard date format expanded through DATES; a leading %
		// makes a single letter custom, so "%d" is the day of month.
		if (f.length() == 1) {
			for (String[] s : DATES) {
				if (s[0].equals(f)) {
					return date(d, s[1], loc);
				}
			}
			return null;
		}
		LocalDateTime t = d.dt;
		// The offset in minutes, 0 when the date has none; z writes it as hours, and zzz adds
		// ":mm", so -330 gives -05:30.
		int off = d.off == null ? 0 : d.off.getTotalSeconds() / 60;
		StringBuilder b = new StringBuilder();
		for (int i = f.startsWith("%") ? 1 : 0; i < f.length();) {
			char c = f.charAt(i);
			int n = 1;
			while (i + n < f.length() && f.charAt(i + n) == c) {
				n++;
			}
			if (c == '\'' || c == '"') {
				int e = f.indexOf(c, i + 1);
				if (e < 0) {
					return null;
				}
				b.append(f, i + 1, e);
				i = e + 1;
				continue;
			}
			if (c == '\\' && i + 1 < f.length()) {
				b.append(f.charAt(i + 1));
				i += 2;
				continue;
			}
			switch (c) {
				case 'd': b.append(n < 3 ? pad(t.getDayOfMonth(), n) : t.getDayOfWeek().getDisplayName(n == 3 ? TextStyle.SHORT : TextStyle.FULL, loc)); break;
				case 'M': b.append(n < 3 ? pad(t.getMonthValue(), n) : t.getMonth().getDisplayName(n == 3 ? TextStyle.SHORT : TextStyle.FULL, loc)); break;
				case 'y': b.append(n < 3 ? pad(t.getYear() % 100, n) : pad(t.getYear(), n)); break;
				// Hours 0 to 23 map to 12, 1 to 11, 12, 1 to 11: hour 0 gives 12 and hour 13 gives
				// 1.
				case 'h': b.append(pad((t.getHour() + 11) % 12 + 1, Math.min(n, 2))); break;
				case 'H': b.append(pad(t.getHour(), Math.min(n, 2))); break;
				case 'm': b.append(pad(t.getMinute(), Math.min(n, 2))); break;
				case 's': b.append(pad(t.getSecond(), Math.min(n, 2))); break;
				case 'f': b.append(String.format("%09d", t.getNano()), 0, Math.min(n, 9)); break;
				// F keeps up to n fraction digits but drops trailing zeros, so 500000000 ns with
				// FFF gives 5 and 0 ns gives nothing.
				case 'F': b.append(String.format("%09d", t.getNano()).substring(0, Math.min(n, 9)).replaceAll("0+$", "")); break;
				case 't': String ap = DateFormatSymbols.getInstance(loc).getAmPmStrings()[t.getHour() < 12 ? 0 : 1]; b.append(n == 1 ? ap.substring(0, 1) : ap); break;
				case 'z': b.append(off < 0 ? '-' : '+').append(pad(Math.abs(off) / 60, Math.min(n, 2))).append(n > 2 ? ":" + pad(Math.abs(off) % 60, 2) : ""); break;
				case 'K': b.append(d.off == null ? "" : off == 0 ? "Z" : d.off.getId()); break;
				// Letters without a meaning and separators such as / : - T are copied as written,
				// which is how the patterns in DATES keep their punctuation.
				default: b.append(f, i, i + n);
			}
			i += n;
		}
		return b.toString();
	}

	private static String pad(int v, int width) {
		String s = Integer.toString(v);
		return "0".repeat(Math.max(width - s.length(), 0)) + s;
	}
}
