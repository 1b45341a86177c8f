package CyleLia;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The security parameters of one TLS handshake: version, randoms, master secret, certificates, the two
 * cipher states and the key exchange, with the PRF (TLS 1.0) or its SSL 3.0 counterpart, RSA and signatures.
 */
class SecurityParams {
    private static final byte[] CLIENT_FINISHED = SslUtil.ascii("client finished");
    private static final byte[] SERVER_FINISHED = SslUtil.ascii("server finished");
    private static final byte[] SSL3_CLIENT = { 0x43, 0x4C, 0x4E, 0x54 };
    private static final byte[] SSL3_SERVER = { 0x53, 0x52, 0x56, 0x52 };

    boolean client;
    short version;
    short clientVersion;
    byte[] clientRandom;
    byte[] serverRandom;
    byte[] sessionId;
    byte[] masterSecret;
    X509Cert localCertificate;
    X509Cert peerCertificate;
    CipherState readState = new CipherState();
    CipherState writeState = new CipherState();
    DhKeyAgreement keyAgreement;
    boolean certificateRequested;
    private RsaKeyParams rsaKey;

    public boolean isTls() {
        return version >= 769;
    }

    public boolean isSsl3() {
        return version == 768;
    }

    public boolean isTls12() {
        return version >= 771;
    }

    public boolean isReadEncrypted() {
        return readState.isActive();
    }

    public boolean isWriteEncrypted() {
        return writeState.isActive();
    }

    /**
     * TLS 1.0: P_MD5 xor P_SHA1 of label and seed. SSL 3.0: the key block for an empty label, else the
     * export key or IV rules of the label (seed = client random, server random).
     */
    public byte[] prf(byte[] secret, byte[] label, byte[] seed, int length) throws GeneralSecurityException, CryptoException {
        if (isSsl3()) {
            byte[] swapped = seed.length == 64 ? SslUtil.concat(Arrays.copyOfRange(seed, 32, 64), Arrays.copyOf(seed, 32)) : seed;
            if (label == SslUtil.CLIENT_WRITE_KEY_LABEL || label == SslUtil.SERVER_WRITE_KEY_LABEL) {
                byte[] s = label == SslUtil.CLIENT_WRITE_KEY_LABEL ? seed : swapped;
                return Arrays.copyOf(Digest.getInstance("MD5").digest(SslUtil.concat(secret, s)), length);
            }
            if (label == SslUtil.IV_BLOCK_LABEL) {
                return SslUtil.concat(Arrays.copyOf(Digest.getInstance("MD5").digest(seed), length / 2),
                        Arrays.copyOf(Digest.getInstance("MD5").digest(swapped), length / 2));
            }
            return ssl3KeyBlock(secret, seed, length);
        }
        byte[] labelSeed = SslUtil.concat(label, seed);
        int half = (secret.length + 1) / 2;
        byte[] md5 = pHash("HmacMD5", Arrays.copyOf(secret, half), labelSeed, length);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, length);
        for (int i = 0; i < length; i++) {
            md5[i] ^= sha[i];
        }
        return md5;
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        // HMAC pads its key with zeros, so one zero byte stands for an empty secret
        mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int n = 0; n < length; ) {
            a = mac.doFinal(a);
            mac.update(a);
            byte[] block = mac.doFinal(seed);
            System.arraycopy(block, 0, out, n, Math.min(block.length, length - n));
            n += block.length;
        }
        return out;
    }

    // MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + secret + seed)) + ...
    private static byte[] ssl3KeyBlock(byte[] secret, byte[] seed, int length) throws CryptoException {
        Digest md5 = Digest.getInstance("MD5");
        Digest sha1 = Digest.getInstance("SHA1");
        DataBuffer out = new DataBuffer(length + 16);
        for (int i = 0; out.size() < length; i++) {
            byte[] prefix = new byte[i + 1];
            Arrays.fill(prefix, (byte) ('A' + i));
            byte[] inner = sha1.digest(SslUtil.concat3(prefix, secret, seed));
            out.write(md5.digest(SslUtil.concat(secret, inner)));
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    /** The master secret; for TLS the seed already starts with the "master secret" label. */
    public byte[] computeMasterSecret(byte[] premasterSecret, byte[] seed, int length) throws GeneralSecurityException, CryptoException {
        return prf(premasterSecret, ByteConstants.EMPTY, seed, length);
    }

    /** The Finished label (TLS) or sender (SSL 3.0) of the local side, or of the peer. */
    public byte[] getFinishedLabel(boolean local) {
        boolean fromClient = local == client;
        if (isSsl3()) {
            return fromClient ? SSL3_CLIENT : SSL3_SERVER;
        }
        return fromClient ? CLIENT_FINISHED : SERVER_FINISHED;
    }

    public void setMacKeys(byte[] clientKey, byte[] serverKey) {
        writeState.suite.setMacSecret(client ? clientKey : serverKey);
        readState.suite.setMacSecret(client ? serverKey : clientKey);
    }

    public void setClientCipherKeys(byte[] key, byte[] iv) throws GeneralSecurityException {
        (client ? writeState : readState).suite.setCipherKey(key, iv, client);
    }

    public void setServerCipherKeys(byte[] key, byte[] iv) throws GeneralSecurityException {
        (client ? readState : writeState).suite.setCipherKey(key, iv, !client);
    }

    private static Signature signature(Key key) throws GeneralSecurityException {
        return Signature.getInstance(key.getAlgorithm().equals("DSA") ? "NONEwithDSA" : "NONEwithRSA");
    }

    /** Checks the peer's signature of a hash (MD5 and SHA-1 for RSA, SHA-1 for DSA). */
    public boolean verify(byte[] hash, byte[] sig) {
        if (peerCertificate == null) {
            return false;
        }
        try {
            Signature s = signature(peerCertificate.getPublicKey());
            s.initVerify(peerCertificate.getPublicKey());
            s.update(hash);
            return s.verify(sig);
        }
        catch (GeneralSecurityException e) {
            return false;
        }
    }

    public byte[] sign(byte[] hash) throws GeneralSecurityException {
        Signature s = signature(localCertificate.getPrivateKey());
        s.initSign(localCertificate.getPrivateKey());
        s.update(hash);
        return s.sign();
    }

    /** The pre-master secret; random bytes when it does not decrypt, so a failure shows nowhere else. */
    public byte[] decrypt(byte[] encrypted) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, rsaKey != null ? rsaKey.privateKey : localCertificate.getPrivateKey());
            byte[] plain = rsa.doFinal(encrypted);
            if (plain.length == SslEngine.PREMASTER_SECRET_LENGTH) {
                return plain;
            }
        }
        catch (GeneralSecurityException e) {
            // answered below
        }
        return CryptoUtil.randomBytes(SslEngine.PREMASTER_SECRET_LENGTH);
    }

    /** RSA-encrypts the pre-master secret to the peer (TLS: with a 2-byte length in front). */
    public void encryptTo(byte[] premasterSecret, DataBuffer out) throws GeneralSecurityException {
        PublicKey key = rsaKey != null ? toPublicKey(rsaKey) : peerCertificate.getPublicKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = rsa.doFinal(premasterSecret);
        if (isTls()) {
            out.writeShort(encrypted.length);
        }
        out.write(encrypted);
    }

    private static PublicKey toPublicKey(RsaKeyParams params) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, params.modulus), new BigInteger(1, params.exponent)));
    }

    public void setRsaKey(RsaKeyParams rsaKey) {
        this.rsaKey = rsaKey;
    }

    /** An export suite whose certificate key is longer than 512 bits sends a temporary RSA key. */
    public boolean needsEphemeralRsa() {
        return readState.suite.isExportable() && localCertificate != null
                && localCertificate.getPublicKey() instanceof RSAKey
                && ((RSAKey) localCertificate.getPublicKey()).getModulus().bitLength() > 512;
    }

    public SslSession createSession() {
        return new SslSession(sessionId, masterSecret);
    }

    /** Bits of the key exchange: the DH prime, the temporary RSA key or the RSA certificate key. */
    public int getKeyExchangeStrength() {
        if (keyAgreement != null) {
            return keyAgreement.getPrime().length * 8;
        }
        if (rsaKey != null) {
            return toUnsignedBytes(rsaKey.modulus).length * 8;
        }
        X509Cert cert = client ? peerCertificate : localCertificate;
        if (cert != null && cert.getPublicKey() instanceof RSAKey) {
            return ((RSAKey) cert.getPublicKey()).getModulus().bitLength();
        }
        return 0;
    }

    /** Takes everything of p but its write state, which changes at our own ChangeCipherSpec. */
    public void copyFrom(SecurityParams p) {
        if (p == this) {
            return;
        }
        client = p.client;
        version = p.version;
        clientVersion = p.clientVersion;
        clientRandom = p.clientRandom;
        serverRandom = p.serverRandom;
        sessionId = p.sessionId;
        masterSecret = p.masterSecret;
        localCertificate = p.localCertificate;
        peerCertificate = p.peerCertificate;
        readState = p.readState;
        keyAgreement = p.keyAgreement;
        certificateRequested = p.certificateRequested;
        rsaKey = p.rsaKey;
    }

    /** b without its leading zero bytes (at least one byte stays). */
    static byte[] toUnsignedBytes(byte[] b) {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) {
            i++;
        }
        return Arrays.copyOfRange(b, i, b.length);
    }

    /** A temporary 512-bit RSA key pair. */
    static RsaKeyParams generateRsaKey() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(512);
        KeyPair pair = kpg.generateKeyPair();
        RsaKeyParams params = new RsaKeyParams();
        params.modulus = ((RSAPublicKey) pair.getPublic()).getModulus().toByteArray();
        params.exponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent().toByteArray();
        params.privateKey = pair.getPrivate();
        return params;
    }
}
