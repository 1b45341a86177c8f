package belvomex.netsuite.formatters;

/**
 * isspace: whether the value is white space only (and not empty).
 */
public class isspace extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return all(v, Character::isWhitespace);
	}
}
