package belvomex.netsuite.formatters;

/**
 * SQL ATAN(float): the angle in radians whose tangent is the number.
 */
public class atan extends SqlFunction.Unary {
	public atan() {
		super(Math::atan);
	}
}
