package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * NetSuite metadata does not hold what was asked for.
 */
public class NetSuiteException extends RSBException {
	public NetSuiteException(String message) {
		super("500", message);
	}
}
