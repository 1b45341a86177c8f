package CyleLia;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Diffie-Hellman of the TLS engine on the JDK's KeyAgreement: the server makes the group and its key
 * (createEphemeral, generateParameters), the client takes the server's group (create, setPrime, ...).
 */
class DhKeyAgreement {
    private BigInteger prime;
    private BigInteger generator;
    private BigInteger peerPublic;
    private KeyPair keyPair;

    private DhKeyAgreement() {
    }

    static DhKeyAgreement create() {
        return new DhKeyAgreement();
    }

    static DhKeyAgreement createEphemeral() {
        return new DhKeyAgreement();
    }

    public void setPrime(byte[] p) {
        prime = new BigInteger(1, p);
    }

    public void setGenerator(byte[] g) {
        generator = new BigInteger(1, g);
    }

    public void setPeerPublicKey(byte[] y) {
        peerPublic = new BigInteger(1, y);
    }

    /** A fixed group of 2048 bits (512 for an export suite) and a key pair in it. */
    public void generateParameters(boolean exportable) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(exportable ? 512 : 2048);
        keyPair = kpg.generateKeyPair();
        DHParameterSpec spec = ((DHPublicKey) keyPair.getPublic()).getParams();
        prime = spec.getP();
        generator = spec.getG();
    }

    /** A key pair in the group set by setPrime and setGenerator. */
    public void generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(new DHParameterSpec(prime, generator));
        keyPair = kpg.generateKeyPair();
    }

    public byte[] getPrime() {
        return prime.toByteArray();
    }

    public byte[] getGenerator() {
        return SecurityParams.toUnsignedBytes(generator.toByteArray());
    }

    /** Our public value, as many bytes as the prime. */
    public byte[] getPublicKey() {
        byte[] y = SecurityParams.toUnsignedBytes(((DHPublicKey) keyPair.getPublic()).getY().toByteArray());
        byte[] out = new byte[(prime.bitLength() + 7) / 8];
        System.arraycopy(y, 0, out, out.length - y.length, y.length);
        return out;
    }

    public byte[] computeSharedSecret() throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(keyPair.getPrivate());
        ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(peerPublic, prime, generator)), true);
        return ka.generateSecret();
    }
}
