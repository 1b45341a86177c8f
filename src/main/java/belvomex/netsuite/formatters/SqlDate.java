package belvomex.netsuite.formatters;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.netsuite.RSBException;

/**
 * A date/time value of the SQL date functions: read from text (yyyy-MM-dd, yyyyMMdd or M/d/yyyy, then a
 * time and an offset, each optional) and written back in the shape it came in (yyyy-MM-dd HH:mm:ss.fff +hh:mm).
 * A time alone falls on 1900-01-01, as in SQL Server.
 */
final class SqlDate {
	private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})|(\\d{4})(\\d{2})(\\d{2})|(\\d{1,2})/(\\d{1,2})/(\\d{4})");
	private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?\\s*(AM|PM)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern ZONE = Pattern.compile("Z|([+-]\\d{2}):?(\\d{2})");
	private static final Map<String, String> UNITS = new HashMap<String, String>();

	static {
		String[][] units = { { "year", "yy", "yyyy" }, { "quarter", "qq", "q" }, { "month", "mm", "m" }, { "dayofyear", "dy", "y" },
				{ "day", "dd", "d" }, { "week", "wk", "ww" }, { "weekday", "dw", "w" }, { "hour", "hh" }, { "minute", "mi", "n" },
				{ "second", "ss", "s" }, { "millisecond", "ms" }, { "microsecond", "mcs" }, { "nanosecond", "ns" },
				{ "tzoffset", "tz" }, { "iso_week", "isowk", "isoww" } };
		for (String[] u : units) {
			for (String alias : u) {
				UNITS.put(alias, u[0]);
			}
		}
	}

	final LocalDateTime dt;
	final ZoneOffset off;
	final boolean date;
	final boolean time;
	final int digits;

	SqlDate(LocalDateTime dt, ZoneOffset off, boolean date, boolean time, int digits) {
		this.dt = dt;
		this.off = off;
		this.date = date;
		this.time = time;
		this.digits = digits;
	}

	/** The full name of a datepart or its abbreviation, quoted or not; null when there is none. */
	static String unit(String s) {
		return UNITS.get(s.trim().replaceAll("^['\"\\[]|['\"\\]]$", "").toLowerCase(Locale.ROOT));
	}

	static boolean isTimeUnit(String u) {
		return u.equals("hour") || u.equals("minute") || u.endsWith("second");
	}

	/** The value of a text, or null when it is no date or time. */
	static SqlDate parse(String s) {
		String r = s.trim();
		LocalDate d = LocalDate.of(1900, 1, 1);
		LocalTime t = LocalTime.MIDNIGHT;
		ZoneOffset off = null;
		int digits = 0;
		try {
			Matcher m = DATE.matcher(r);
			boolean date = m.lookingAt();
			if (date) {
				int g = m.group(1) != null ? 1 : m.group(4) != null ? 4 : 7;
				int y = Integer.parseInt(m.group(g == 7 ? 9 : g));
				d = LocalDate.of(y, Integer.parseInt(m.group(g == 7 ? 7 : g + 1)), Integer.parseInt(m.group(g == 7 ? 8 : g + 2)));
				r = r.substring(m.end());
				if (r.startsWith("T") || r.startsWith(" ")) {
					r = r.substring(1).trim();
				}
			}
			m = TIME.matcher(r);
			boolean time = m.lookingAt();
			if (time) {
				int h = Integer.parseInt(m.group(1));
				if (m.group(5) != null) {
					h = h % 12 + (m.group(5).equalsIgnoreCase("PM") ? 12 : 0);
				}
				String f = m.group(4) == null ? "" : m.group(4);
				digits = f.length();
				t = LocalTime.of(h, Integer.parseInt(m.group(2)), m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
						digits == 0 ? 0 : Integer.parseInt((f + "00000000").substring(0, 9)));
				r = r.substring(m.end()).trim();
			}
			if (!date && !time) {
				return null;
			}
			if (r.length() > 0) {
				m = ZONE.matcher(r);
				if (!m.matches()) {
					return null;
				}
				off = m.group(1) == null ? ZoneOffset.UTC : ZoneOffset.ofHoursMinutes(Integer.parseInt(m.group(1)),
						(m.group(1).startsWith("-") ? -1 : 1) * Integer.parseInt(m.group(2)));
			}
			return d.getYear() < 1 ? null : new SqlDate(LocalDateTime.of(d, t), off, date, time, digits);
		}
		catch (DateTimeException | NumberFormatException e) {
			return null;
		}
	}

	static String now(boolean utc, int digits) {
		return new SqlDate(utc ? LocalDateTime.now(ZoneOffset.UTC) : LocalDateTime.now(), null, true, true, digits).toString();
	}

	SqlDate with(LocalDateTime t, boolean time, int digits) {
		return new SqlDate(t, off, date, this.time || time, Math.max(this.digits, digits));
	}

	/** The same instant in UTC when the value has an offset. */
	LocalDateTime utc() {
		return off == null ? dt : dt.minusSeconds(off.getTotalSeconds());
	}

	/** The value of a datepart, as DATEPART gives it (weeks begin on Sunday, weekday 1 is Sunday). */
	long part(String u) {
		switch (u) {
			case "year": return dt.getYear();
			case "quarter": return (dt.getMonthValue() + 2) / 3;
			case "month": return dt.getMonthValue();
			case "dayofyear": return dt.getDayOfYear();
			case "day": return dt.getDayOfMonth();
			case "week": return (dt.getDayOfYear() - 1 + dt.withDayOfYear(1).getDayOfWeek().getValue() % 7) / 7 + 1;
			case "weekday": return dt.getDayOfWeek().getValue() % 7 + 1;
			case "hour": return dt.getHour();
			case "minute": return dt.getMinute();
			case "second": return dt.getSecond();
			case "millisecond": return dt.getNano() / 1000000;
			case "microsecond": return dt.getNano() / 1000;
			case "nanosecond": return dt.getNano();
			case "tzoffset": return off == null ? 0 : off.getTotalSeconds() / 60;
			default: return dt.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
		}
	}

	/** The name of a datepart, as DATENAME gives it. */
	String name(String u) {
		switch (u) {
			case "month": return dt.getMonth().getDisplayName(TextStyle.FULL, Locale.US);
			case "weekday": return dt.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
			case "tzoffset": return off == null || off.getTotalSeconds() == 0 ? "+00:00" : off.getId();
			default: return Long.toString(part(u));
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		if (date) {
			b.append(dt.toLocalDate());
		}
		if (time) {
			b.append(date ? " " : "").append(String.format("%02d:%02d:%02d", dt.getHour(), dt.getMinute(), dt.getSecond()));
			if (digits > 0) {
				b.append('.').append(String.format("%09d", dt.getNano()), 0, digits);
			}
		}
		if (off != null) {
			b.append(' ').append(off.getTotalSeconds() == 0 ? "+00:00" : off.getId());
		}
		return b.toString();
	}

	/** The number of a datepart's boundaries from a fixed start, as DATEDIFF counts them (weeks begin on Sunday). */
	static long ticks(LocalDateTime t, String u) {
		long day = t.toLocalDate().toEpochDay();
		long sec = t.toEpochSecond(ZoneOffset.UTC);
		switch (u) {
			case "year": return t.getYear();
			case "quarter": return t.getYear() * 4L + (t.getMonthValue() - 1) / 3;
			case "month": return t.getYear() * 12L + t.getMonthValue() - 1;
			case "week": return Math.floorDiv(day + 4, 7);
			case "hour": return Math.floorDiv(sec, 3600);
			case "minute": return Math.floorDiv(sec, 60);
			case "second": return sec;
			case "millisecond": return Math.multiplyExact(sec, 1000L) + t.getNano() / 1000000;
			case "microsecond": return Math.multiplyExact(sec, 1000000L) + t.getNano() / 1000;
			case "nanosecond": return Math.multiplyExact(sec, 1000000000L) + t.getNano();
			default: return day;
		}
	}

	/** A function of one date that gives one of its parts (DAY, MONTH, YEAR). */
	static class Part extends SqlFunction {
		private final String unit;

		Part(String unit) {
			super(1, 1);
			this.unit = unit;
		}

		@Override
		protected String apply(String[] a) throws RSBException {
			return Long.toString(date(a, 0).part(unit));
		}
	}

	/**
	 * A function that builds a date or a time from its parts: digits is 0 without fractions, 3 for a
	 * millisecond argument, -1 for a fractions and a precision argument.
	 */
	static class FromParts extends SqlFunction {
		private final boolean date;
		private final int digits;

		FromParts(int args, boolean date, int digits) {
			super(args, args);
			this.date = date;
			this.digits = digits;
		}

		@Override
		protected String apply(String[] a) throws RSBException {
			int n = a.length;
			int t = date ? 3 : 0;
			int[] v = new int[n];
			for (int i = 0; i < n; i++) {
				v[i] = integer(a, i);
			}
			int nanos = 0;
			int shown = digits;
			boolean ok = !date || (v[0] >= 1 && v[0] <= 9999);
			if (digits < 0) {
				shown = v[n - 1];
				ok &= shown >= 0 && shown <= 7 && v[n - 2] >= 0 && v[n - 2] < Math.pow(10, shown);
				nanos = v[n - 2] * (int) Math.pow(10, 9 - shown);
			}
			else if (digits > 0) {
				ok &= v[n - 1] >= 0 && v[n - 1] <= 999;
				nanos = v[n - 1] * 1000000;
			}
			try {
				if (ok) {
					LocalDate d = date ? LocalDate.of(v[0], v[1], v[2]) : LocalDate.of(1900, 1, 1);
					LocalTime tm = n == t ? LocalTime.MIDNIGHT : LocalTime.of(v[t], v[t + 1], n > t + 2 ? v[t + 2] : 0, nanos);
					return new SqlDate(LocalDateTime.of(d, tm), null, date, n > t, shown).toString();
				}
			}
			catch (DateTimeException e) {
				// not a valid date or time: the error below
			}
			throw error("Cannot construct data type " + name().replace("FROMPARTS", "").toLowerCase(Locale.ROOT)
					+ ", some of the arguments have values which are not valid.");
		}
	}
}
