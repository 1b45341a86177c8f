package belvomex.netsuite.formatters;

/**
 * SQL EXP(float): e raised to the number.
 */
public class exp extends SqlFunction.Unary {
	public exp() {
		super(Math::exp);
	}
}
