package belvomex.netsuite.formatters;

/**
 * SQL TIMEFROMPARTS(hour, minute, seconds, fractions, precision): the time with precision (0 to 7) decimals.
 */
public class timefromparts extends SqlDate.FromParts {
	public timefromparts() {
		super(5, false, -1);
	}
}
