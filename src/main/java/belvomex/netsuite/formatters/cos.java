package belvomex.netsuite.formatters;

/**
 * SQL COS(float): the cosine of an angle in radians.
 */
public class cos extends SqlFunction.Unary {
	public cos() {
		super(Math::cos);
	}
}
