package CyleLia;

/**
 * Optional observer of an SslEngine: its log, and the decision on a peer certificate.
 */
public interface SslEventListener {

    void log(String message);

    /** accept[0] comes in true when the certificate passed verification; the listener may change it. */
    void validateCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept);
}
