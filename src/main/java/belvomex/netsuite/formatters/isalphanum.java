package belvomex.netsuite.formatters;

/**
 * isalphanum: whether the value is letters and digits only (and not empty).
 */
public class isalphanum extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return all(v, Character::isLetterOrDigit);
	}
}
