package belvomex.netsuite;

/**
 * A formatter of script expressions, as in [item.attr | name('arg', ...)]: it turns the value on its left into a new value.
 */
public interface RSBFormatter {
	String format(String value, String[] params) throws RSBException;
}
