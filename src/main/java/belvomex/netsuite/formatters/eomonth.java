package belvomex.netsuite.formatters;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import belvomex.netsuite.RSBException;

/**
 * SQL EOMONTH(date [, months]): the last day of the month of the date, months later.
 */
public class eomonth extends SqlFunction {
	public eomonth() {
		super(1, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		LocalDate d = date(a, 0).dt.toLocalDate().plusMonths(a.length > 1 ? integer(a, 1) : 0);
		return d.with(TemporalAdjusters.lastDayOfMonth()).toString();
	}
}
