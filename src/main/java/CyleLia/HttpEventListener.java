package CyleLia;

/**
 * Receives the events of an {@link HttpConnection} while it talks to a server.
 */
public interface HttpEventListener {
    void fireConnectionStatus(String connectionEvent, int statusCode, String description);

    void fireError(int errorCode, String description);

    /** Once per response header, in the order received; a repeated header comes once per value. */
    void fireHeader(String field, String value);

    /**
     * The server certificate (DER) with its subject, issuer and the result of the check;
     * accept[0] holds that result and decides the connection.
     */
    void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);

    void fireSSLStatus(String message);

    /** direction 0 is the request, 1 the response. */
    void fireStartTransfer(int direction);

    void fireEndTransfer(int direction);
}
