package CyleLia;

/**
 * Unchecked error of the TLS engine: a code and a message.
 */
public class SslException extends RuntimeException {
    private final int errorCode;

    public SslException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** Wraps a cause; an SslException keeps its code. */
    public SslException(Exception cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName(), cause);
        this.errorCode = cause instanceof SslException ? ((SslException) cause).errorCode : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
