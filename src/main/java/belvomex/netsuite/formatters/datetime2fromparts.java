package belvomex.netsuite.formatters;

/**
 * SQL DATETIME2FROMPARTS(year, month, day, hour, minute, seconds, fractions, precision): the date and
 * time with precision (0 to 7) decimals.
 */
public class datetime2fromparts extends SqlDate.FromParts {
	public datetime2fromparts() {
		super(8, true, -1);
	}
}
