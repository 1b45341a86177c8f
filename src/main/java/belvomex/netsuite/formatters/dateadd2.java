package belvomex.netsuite.formatters;

import java.time.LocalDateTime;

import belvomex.netsuite.RSBException;

/**
 * SQL DATEADD(datepart, number, date): the date with number dateparts added (a decimal number is
 * truncated); a month past the end of the next month ends on its last day.
 */
public class dateadd2 extends SqlFunction {
	public dateadd2() {
		super(3, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		String u = unit(a, 0);
		int n = integer(a, 1);
		SqlDate d = date(a, 2);
		boolean time = SqlDate.isTimeUnit(u);
		if ((!d.date && !time) || u.equals("tzoffset") || u.equals("iso_week")) {
			throw error("The datepart " + a[0] + " is not supported by date function dateadd.");
		}
		LocalDateTime t = d.dt;
		switch (u) {
			case "year": t = t.plusYears(n); break;
			case "quarter": t = t.plusMonths(3L * n); break;
			case "month": t = t.plusMonths(n); break;
			case "week": t = t.plusWeeks(n); break;
			case "hour": t = t.plusHours(n); break;
			case "minute": t = t.plusMinutes(n); break;
			case "second": t = t.plusSeconds(n); break;
			case "millisecond": t = t.plusNanos(n * 1000000L); break;
			case "microsecond": t = t.plusNanos(n * 1000L); break;
			case "nanosecond": t = t.plusNanos(n); break;
			default: t = t.plusDays(n);
		}
		if (t.getYear() < 1 || t.getYear() > 9999) {
			throw error("Adding a value to a 'datetime' column caused an overflow.");
		}
		int digits = u.equals("millisecond") ? 3 : u.equals("microsecond") ? 6 : u.equals("nanosecond") ? 9 : 0;
		return d.with(t, time, digits).toString();
	}
}
