package belvomex.netsuite.formatters;

/**
 * SQL ASIN(float): the angle in radians whose sine is the number.
 */
public class asin extends SqlFunction.Unary {
	public asin() {
		super(Math::asin);
	}
}
