package CyleLia;

/**
 * Unchecked error of the adapters (metadata, authentication): a code and a message.
 */
public class AdapterException extends RuntimeException {
	private final int code;

	public AdapterException(int code, String message) {
		super(message);
		this.code = code;
	}

	public AdapterException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** The message of any exception, or its class name when it has none. */
	public static String messageOf(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}
}
