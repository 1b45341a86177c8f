package belvomex.netsuite.formatters;

/**
 * SQL TAN(float): the tangent of an angle in radians.
 */
public class tan extends SqlFunction.Unary {
	public tan() {
		super(Math::tan);
	}
}
