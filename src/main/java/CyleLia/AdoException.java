package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * A SQL-facing operation was given a query or table it cannot run.
 */
public class AdoException extends RSBException {
	public AdoException(String message) {
		super("500", message);
	}
}
