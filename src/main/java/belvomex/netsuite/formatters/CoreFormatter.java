package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBFormatter;

/**
 * Base of the formatters of KnownFormatters: a missing value reads as "", and the checks and conversions
 * they share. Numbers are decimals; dates are ISO text (yyyy-MM-dd, then 'T' or a space, a time and an
 * offset, each optional) and are written back in the shape they came in; booleans are "true"/"false".
 */
public abstract class CoreFormatter implements RSBFormatter {
	static final MathContext MC = MathContext.DECIMAL64;
	static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
	static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX");
	/** 100-ns ticks from 1601-01-01 (a Windows file time) to 1970-01-01. */
	static final long EPOCH_TICKS = 116444736000000000L;

	@Override
	public String format(String value, String[] params) throws RSBException {
		return apply(value == null ? "" : value, params == null ? new String[0] : params);
	}

	protected abstract String apply(String v, String[] p) throws RSBException;

	static RSBException error(String message) {
		return new RSBException("500", message);
	}

	/** The i-th parameter, which must be given. */
	String param(String[] p, int i) throws RSBException {
		if (i >= p.length || p[i] == null) {
			throw error("The formatter " + getClass().getSimpleName() + " needs parameter " + (i + 1) + ".");
		}
		return p[i];
	}

	static String param(String[] p, int i, String def) {
		return i < p.length && p[i] != null ? p[i] : def;
	}

	static boolean isNum(String s) {
		try {
			new BigDecimal(s.trim());
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	static BigDecimal num(String s) throws RSBException {
		if (!isNum(s)) {
			throw error("'" + s + "' is not a number.");
		}
		return new BigDecimal(s.trim());
	}

	static int integer(String s) throws RSBException {
		try {
			return num(s).intValueExact();
		}
		catch (ArithmeticException e) {
			throw error("'" + s + "' is not a whole number.");
		}
	}

	/** The first parameter as a divisor: a number other than 0. */
	BigDecimal divisor(String[] p) throws RSBException {
		BigDecimal d = num(param(p, 0));
		if (d.signum() == 0) {
			throw error("Division by zero.");
		}
		return d;
	}

	static String text(BigDecimal n) {
		return n.stripTrailingZeros().toPlainString();
	}

	static String bool(boolean b) {
		return String.valueOf(b);
	}

	static boolean truth(String s) throws RSBException {
		switch (s.trim().toLowerCase(Locale.ROOT)) {
			case "true": case "yes": case "1": return true;
			case "false": case "no": case "0": case "": return false;
			default: throw error("'" + s + "' is not a boolean.");
		}
	}

	/** Compares as numbers when both are numbers, else as text. */
	static int compare(String a, String b) {
		return isNum(a) && isNum(b) ? new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) : a.compareTo(b);
	}

	/** True when the text is not empty and every character passes. */
	static String all(String v, IntPredicate ok) {
		return bool(!v.isEmpty() && v.chars().allMatch(ok));
	}

	/** n copies of the first character of fill (a space when fill is empty). */
	static String pad(int n, String fill) {
		return String.valueOf(fill.isEmpty() ? ' ' : fill.charAt(0)).repeat(Math.max(n, 0));
	}

	/** The text without the given characters (white space when chars is null) at its start and/or end. */
	static String strip(String v, String chars, boolean start, boolean end) {
		IntPredicate out = chars == null ? Character::isWhitespace : c -> chars.indexOf(c) >= 0;
		int b = 0;
		int e = v.length();
		while (start && b < e && out.test(v.charAt(b))) {
			b++;
		}
		while (end && e > b && out.test(v.charAt(e - 1))) {
			e--;
		}
		return v.substring(b, e);
	}

	/** A 0-based index into v, from 0 to v.length(). */
	static int index(String v, String s) throws RSBException {
		int i = integer(s);
		if (i < 0 || i > v.length()) {
			throw error("Index " + i + " is outside the text (length " + v.length() + ").");
		}
		return i;
	}

	static Pattern pattern(String s) throws RSBException {
		try {
			return Pattern.compile(s);
		}
		catch (PatternSyntaxException e) {
			throw error("Invalid regular expression: " + e.getMessage());
		}
	}

	/** A wildcard pattern (* any text, ? one character) matched against the whole text. */
	static boolean wildcard(String v, String pattern) {
		StringBuilder r = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			r.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return v.matches("(?s)" + r);
	}

	static String html(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** A text as a URL path: every character but '/' percent-encoded as needed. */
	static String urlPath(String v) {
		return URLEncoder.encode(v, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}

	static String digest(String algorithm, String v) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance(algorithm).digest(v.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A date as a LocalDate, LocalDateTime or OffsetDateTime. */
	static Temporal date(String v) throws RSBException {
		String s = v.trim().replaceFirst("^(\\d{4}-\\d\\d-\\d\\d) ", "$1T");
		try {
			return s.length() == 10 ? LocalDate.parse(s)
					: (Temporal) DateTimeFormatter.ISO_DATE_TIME.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
		}
		catch (DateTimeException e) {
			throw error("'" + v + "' is not a date.");
		}
	}

	static String text(Temporal t) {
		return t instanceof LocalDate ? t.toString() : (t instanceof OffsetDateTime ? OFFSET : LOCAL).format(t);
	}

	static Temporal withTime(Temporal t) {
		return t instanceof LocalDate ? ((LocalDate) t).atStartOfDay() : t;
	}

	/** The date in a zone; one without an offset is taken to be in the given zone. */
	static ZonedDateTime zoned(Temporal t, ZoneId zone) {
		t = withTime(t);
		return t instanceof OffsetDateTime ? ((OffsetDateTime) t).toZonedDateTime() : ((LocalDateTime) t).atZone(zone);
	}

	/** A date written with a pattern (yyyy-MM-dd HH:mm:ss and the like). */
	static String text(TemporalAccessor t, String pattern) throws RSBException {
		try {
			return DateTimeFormatter.ofPattern(pattern, Locale.US).format(t);
		}
		catch (IllegalArgumentException | DateTimeException e) {
			throw error("Cannot format a date with '" + pattern + "': " + e.getMessage());
		}
	}

	/** A unit of time by name: year, month, week, day, hour, minute, second (or the plural). */
	static ChronoUnit unit(String u) throws RSBException {
		try {
			return ChronoUnit.valueOf(u.trim().toUpperCase(Locale.ROOT).replaceFirst("S?$", "S"));
		}
		catch (IllegalArgumentException e) {
			throw error("'" + u + "' is not a unit of time.");
		}
	}

	static long ticks(Instant i) {
		return EPOCH_TICKS + i.getEpochSecond() * 10000000L + i.getNano() / 100;
	}

	static Path file(String v) throws RSBException {
		try {
			return Paths.get(v);
		}
		catch (InvalidPathException e) {
			throw error("'" + v + "' is not a path.");
		}
	}

	static BasicFileAttributes attrs(String v) throws RSBException {
		try {
			return Files.readAttributes(file(v), BasicFileAttributes.class);
		}
		catch (java.io.IOException e) {
			throw error("Cannot read the file '" + v + "'.");
		}
	}

	/** A file time as local ISO text, or with the pattern of the first parameter. */
	static String text(FileTime t, String[] p) throws RSBException {
		LocalDateTime d = LocalDateTime.ofInstant(t.toInstant(), ZoneId.systemDefault());
		return p.length > 0 ? text(d, p[0]) : text(d);
	}
}
