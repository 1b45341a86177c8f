package belvomex.netsuite.formatters;

/**
 * SQL DAY(date): the day of the month.
 */
public class day2 extends SqlDate.Part {
	public day2() {
		super("day");
	}
}
