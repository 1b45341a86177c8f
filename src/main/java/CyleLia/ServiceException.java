package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * The web service answered with an error.
 */
public class ServiceException extends RSBException {
	public ServiceException(String message) {
		super("500", message);
	}
}
