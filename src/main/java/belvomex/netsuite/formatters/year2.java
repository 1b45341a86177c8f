package belvomex.netsuite.formatters;

/**
 * SQL YEAR(date): the year.
 */
public class year2 extends SqlDate.Part {
	public year2() {
		super("year");
	}
}
