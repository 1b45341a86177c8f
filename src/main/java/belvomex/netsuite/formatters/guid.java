package belvomex.netsuite.formatters;

import java.util.UUID;

/**
 * guid: a new random GUID.
 */
public class guid extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return UUID.randomUUID().toString();
	}
}
