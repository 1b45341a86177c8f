package belvomex.netsuite.formatters;

/**
 * SQL SIN(float): the sine of an angle in radians.
 */
public class sin extends SqlFunction.Unary {
	public sin() {
		super(Math::sin);
	}
}
