package belvomex.netsuite.formatters;

/**
 * empty: whether the value is empty.
 */
public class empty extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return bool(v.isEmpty());
	}
}
