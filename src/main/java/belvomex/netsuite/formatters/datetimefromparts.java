package belvomex.netsuite.formatters;

/**
 * SQL DATETIMEFROMPARTS(year, month, day, hour, minute, seconds, milliseconds): the date and time.
 */
public class datetimefromparts extends SqlDate.FromParts {
	public datetimefromparts() {
		super(7, true, 3);
	}
}
