package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * The data provider could not do what a statement asked.
 */
public class ProviderException extends RSBException {
	public ProviderException(String message) {
		super("500", message);
	}
}
