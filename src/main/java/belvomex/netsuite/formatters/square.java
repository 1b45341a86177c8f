package belvomex.netsuite.formatters;

/**
 * SQL SQUARE(float): the number times itself.
 */
public class square extends SqlFunction.Unary {
	public square() {
		super(x -> x * x);
	}
}
