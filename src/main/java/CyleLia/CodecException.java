package CyleLia;

/**
 * Unchecked error of the decoders and encoders: a code and a message.
 */
public class CodecException extends RuntimeException {
	private final int errorCode;

	public CodecException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
