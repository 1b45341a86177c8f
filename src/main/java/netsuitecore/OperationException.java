package netsuitecore;

/**
 * The operation error under the name that the SOAP operations import.
 */
public class OperationException extends CyleLia.OperationException {
	public OperationException(String message) {
		super(message);
	}
}
