package belvomex.netsuite.formatters;

import java.nio.file.Paths;

/**
 * getcwd: the working folder of the process.
 */
public class getcwd extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return Paths.get("").toAbsolutePath().toString();
	}
}
