package belvomex.netsuite;

/**
 * The checked error of the script runtime and its operations: a code ("500" where none is given) and a message.
 */
public class RSBException extends Exception {
	private final String code;

	public RSBException(String code, String message) {
		super(message);
		this.code = code;
	}

	public RSBException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
