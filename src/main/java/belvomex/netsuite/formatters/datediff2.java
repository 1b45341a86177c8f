package belvomex.netsuite.formatters;

import java.time.LocalDateTime;

import belvomex.netsuite.RSBException;

/**
 * SQL DATEDIFF(datepart, start, end): the number of datepart boundaries crossed from start to end (a
 * year from Dec 31 to Jan 1; weeks begin on Sunday); values with an offset are compared in UTC.
 */
public class datediff2 extends SqlFunction {
	public datediff2() {
		super(3, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		String u = unit(a, 0);
		if (u.equals("tzoffset") || u.equals("iso_week")) {
			throw error("The datepart " + a[0] + " is not supported by date function datediff.");
		}
		LocalDateTime start = date(a, 1).utc();
		LocalDateTime end = date(a, 2).utc();
		try {
			return Integer.toString(Math.toIntExact(SqlDate.ticks(end, u) - SqlDate.ticks(start, u)));
		}
		catch (ArithmeticException e) {
			throw error("The datediff function resulted in an overflow: use a less precise datepart.");
		}
	}
}
