package CyleLia;

import java.security.PrivateKey;

/**
 * A temporary RSA key of an export key exchange: modulus and public exponent (big-endian), and the private
 * key on the side that made it.
 */
public class RsaKeyParams {
    public byte[] modulus;
    public byte[] exponent;
    PrivateKey privateKey;

    public RsaKeyParams() {
    }
}
