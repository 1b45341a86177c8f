package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * An error of the core helpers: files, downloads, parsing.
 */
public class CoreException extends RSBException {
	public CoreException(String message) {
		super("500", message);
	}
}
