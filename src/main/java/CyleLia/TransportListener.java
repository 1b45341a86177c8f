package CyleLia;

/**
 * The caller's side of an SslEngine: it carries the records out and takes the decrypted data and events.
 */
public interface TransportListener {

    /** Records to send to the peer: bytes [offset, offset + length); hint 1, total the same length. */
    void writeOutput(byte[] data, int offset, int length, int hint, int total);

    /** Decrypted application data; returns how many bytes were taken (the rest stays pending). */
    int onDataReceived(byte[] data, int offset, int length);

    void onError(SslException error);

    /** The handshake ended (also when it failed: onError came first then). */
    void onHandshakeComplete();

    /** The peer closed the connection (close_notify). */
    void onClosed(boolean notified);

    /** A chunk was written: a copy of it for hint 2, null for hint 3. */
    void onDataWritten(byte[] data);

    /** Called while a write waits for the handshake to end. */
    void waitForHandshake();
}
