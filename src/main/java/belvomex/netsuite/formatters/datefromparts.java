package belvomex.netsuite.formatters;

/**
 * SQL DATEFROMPARTS(year, month, day): the date.
 */
public class datefromparts extends SqlDate.FromParts {
	public datefromparts() {
		super(3, true, 0);
	}
}
