package CyleLia;

import java.util.Arrays;

/**
 * A negotiated TLS session (id and master secret) that a later handshake may resume.
 */
public class SslSession {
    private final byte[] id;
    private final byte[] masterSecret;
    private String hostName;

    SslSession(byte[] id, byte[] masterSecret) {
        this.id = id == null ? ByteConstants.EMPTY : id.clone();
        this.masterSecret = masterSecret == null ? null : masterSecret.clone();
    }

    public byte[] getMasterSecret() {
        return masterSecret.clone();
    }

    public byte[] getId() {
        return id.clone();
    }

    public boolean matchesId(byte[] other) {
        return other != null && Arrays.equals(id, other);
    }

    public boolean isResumable() {
        return id.length > 0 && masterSecret != null;
    }

    /** True when the session was made for this host (names compared without case). */
    public boolean matchesHost(String host) {
        return hostName == null ? host == null : hostName.equalsIgnoreCase(host);
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
