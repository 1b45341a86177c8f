/*
 * Static wrappers for the TLS engine: digest lookup and finishing delegate to Digest, and random
 * bytes come from one shared SecureRandom.
 */
package CyleLia;

import java.security.SecureRandom;

/**
 * Digests and random bytes for the TLS engine.
 */
final class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    static Digest getDigest(String name) throws CryptoException {
        return Digest.getInstance(name);
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] finish(Digest digest) {
        return digest.finish();
    }
}
