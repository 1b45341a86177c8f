package belvomex.netsuite.formatters;

/**
 * isalpha: whether the value is letters only (and not empty).
 */
public class isalpha extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return all(v, Character::isLetter);
	}
}
