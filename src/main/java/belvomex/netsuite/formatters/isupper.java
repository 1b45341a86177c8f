package belvomex.netsuite.formatters;

/**
 * isupper: whether the value has upper-case letters and no lower-case one.
 */
public class isupper extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return bool(v.chars().anyMatch(Character::isUpperCase) && v.chars().noneMatch(Character::isLowerCase));
	}
}
