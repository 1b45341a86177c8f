package belvomex.netsuite.formatters;

/**
 * sqlescape: the value for a SQL string literal: each single quote doubled.
 */
public class sqlescape extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.replace("'", "''");
	}
}
