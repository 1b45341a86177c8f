package CyleLia;

/**
 * A digest, MAC or cipher of the TLS engine failed.
 */
public class CryptoException extends Exception {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
