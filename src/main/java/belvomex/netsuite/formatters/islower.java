package belvomex.netsuite.formatters;

/**
 * islower: whether the value has lower-case letters and no upper-case one.
 */
public class islower extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return bool(v.chars().anyMatch(Character::isLowerCase) && v.chars().noneMatch(Character::isUpperCase));
	}
}
