package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * An operation refused its inputs or failed while it ran.
 */
public class OperationException extends RSBException {
	public OperationException(String message) {
		super("500", message);
	}
}
