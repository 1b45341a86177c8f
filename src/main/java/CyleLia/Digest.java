package CyleLia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest of the TLS engine on the JDK's MessageDigest; "MD5SHA1" is MD5 and SHA-1 side by side (36 bytes).
 */
abstract class Digest {

    static Digest getInstance(String name) throws CryptoException {
        try {
            if (name.equalsIgnoreCase("MD5SHA1")) {
                return new JdkDigest(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
            }
            return new JdkDigest(MessageDigest.getInstance(name));
        }
        catch (NoSuchAlgorithmException e) {
            throw new CryptoException("Unknown digest " + name, e);
        }
    }

    public abstract void update(byte[] b, int offset, int length);

    public abstract void reset();

    /** Completes the hash and resets the digest. */
    public abstract byte[] finish();

    /** Hashes data after what was already fed. */
    public byte[] digest(byte[] data) {
        update(data, 0, data.length);
        return finish();
    }

    /** Feeds input; a digest writes nothing to output before finish(). */
    public void process(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        update(input, offset, length);
    }

    private static class JdkDigest extends Digest {
        private final MessageDigest[] parts;

        JdkDigest(MessageDigest... parts) {
            this.parts = parts;
        }

        public void update(byte[] b, int offset, int length) {
            for (MessageDigest md : parts) {
                md.update(b, offset, length);
            }
        }

        public void reset() {
            for (MessageDigest md : parts) {
                md.reset();
            }
        }

        public byte[] finish() {
            byte[] out = ByteConstants.EMPTY;
            for (MessageDigest md : parts) {
                out = SslUtil.concat(out, md.digest());
            }
            return out;
        }
    }
}
