package belvomex.netsuite.formatters;

/**
 * SQL SMALLDATETIMEFROMPARTS(year, month, day, hour, minute): the date and time to the minute.
 */
public class smalldatetimefromparts extends SqlDate.FromParts {
	public smalldatetimefromparts() {
		super(5, true, 0);
	}
}
