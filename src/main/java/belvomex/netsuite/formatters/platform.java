package belvomex.netsuite.formatters;

/**
 * platform: the name of the operating system the driver runs on.
 */
public class platform extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return System.getProperty("os.name");
	}
}
