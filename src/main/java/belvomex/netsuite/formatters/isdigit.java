package belvomex.netsuite.formatters;

/**
 * isdigit: whether the value is digits only (and not empty).
 */
public class isdigit extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return all(v, Character::isDigit);
	}
}
