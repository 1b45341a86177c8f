package CyleLia;

/**
 * Where a TLS server keeps its sessions for resumption; the caller implements it.
 */
public interface SessionCache {

    void store(SslSession session);

    /** The session with this id, or null. */
    SslSession lookup(byte[] id);
}
