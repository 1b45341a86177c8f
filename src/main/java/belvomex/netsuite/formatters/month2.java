package belvomex.netsuite.formatters;

/**
 * SQL MONTH(date): the month.
 */
public class month2 extends SqlDate.Part {
	public month2() {
		super("month");
	}
}
