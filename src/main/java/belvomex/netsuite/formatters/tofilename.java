package belvomex.netsuite.formatters;

/**
 * tofilename: the value as a file name: each character a file name cannot hold (backslash, / : * ? " < > | and
 * control characters) replaced by '_'.
 */
public class tofilename extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return v.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}
}
