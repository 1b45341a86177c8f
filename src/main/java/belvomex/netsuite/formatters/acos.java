package belvomex.netsuite.formatters;

/**
 * SQL ACOS(float): the angle in radians whose cosine is the number.
 */
public class acos extends SqlFunction.Unary {
	public acos() {
		super(Math::acos);
	}
}
