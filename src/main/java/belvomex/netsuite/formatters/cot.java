package belvomex.netsuite.formatters;

/**
 * SQL COT(float): the cotangent of an angle in radians.
 */
public class cot extends SqlFunction.Unary {
	public cot() {
		super(x -> 1 / Math.tan(x));
	}
}
