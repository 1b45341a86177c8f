package CyleLia;

/**
 * One direction of a TLS connection: its keyed cipher suite, compression and record sequence number.
 */
class CipherState {
    CipherSuite suite;
    private int compression;
    private boolean active;
    private long sequence;

    public void setSuite(CipherSuite suite) {
        this.suite = suite;
    }

    /** Takes the suite a peer named by its wire id. */
    public void setSuiteId(short id) {
        CipherSuite s = CipherSuite.forId(id & 0xFFFF);
        if (s == null) {
            throw new SslException(278, "Unsupported cipher suite " + ByteUtils.formatHex(id & 0xFFFF, 2, true));
        }
        this.suite = s;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getCompression() {
        return compression;
    }

    /** Makes this state protect records from now on, starting at sequence number 0. */
    public void activate() {
        active = true;
        sequence = 0;
    }

    boolean isActive() {
        return active;
    }

    public long nextSequenceNumber() {
        return sequence++;
    }
}
