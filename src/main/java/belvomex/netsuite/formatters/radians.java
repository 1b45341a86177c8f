package belvomex.netsuite.formatters;

/**
 * SQL RADIANS(number): degrees converted to radians.
 */
public class radians extends SqlFunction.Unary {
	public radians() {
		super(Math::toRadians);
	}
}
