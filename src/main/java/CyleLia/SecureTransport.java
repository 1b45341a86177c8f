package CyleLia;

/**
 * A transport that protects the data between two peers (SslEngine).
 */
public interface SecureTransport {
}
