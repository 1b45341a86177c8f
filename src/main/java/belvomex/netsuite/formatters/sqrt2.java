package belvomex.netsuite.formatters;

/**
 * SQL SQRT(float): the square root.
 */
public class sqrt2 extends SqlFunction.Unary {
	public sqrt2() {
		super(Math::sqrt);
	}
}
