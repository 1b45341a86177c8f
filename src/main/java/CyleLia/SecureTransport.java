package CyleLia;

/**
 * A transport that protects the data between two peers (SslEngine).
 */
public interface SecureTransport {

    void attachListener(TransportListener listener) throws SslException;

    void receiveData(byte[] data, int offset, int length) throws SslException;

    void writeData(byte[] data, int offset, int length, int hint) throws SslException;

    void close();
}
