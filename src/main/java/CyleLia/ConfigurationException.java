package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * A setting or input is missing or wrong.
 */
public class ConfigurationException extends RSBException {
	public ConfigurationException(String message) {
		super("500", message);
	}
}
