package belvomex.netsuite.formatters;

/**
 * SQL LOG10(float): the base-10 logarithm.
 */
public class log10 extends SqlFunction.Unary {
	public log10() {
		super(Math::log10);
	}
}
