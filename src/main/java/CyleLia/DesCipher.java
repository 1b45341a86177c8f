package CyleLia;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on the JDK's cipher. Mode 1 (ECB) with padding 2 (none) is the only setting it has.
 */
class DesCipher {
	int mode;
	int padding;
	byte[] key;

	Encryptor getEncryptor() throws GeneralSecurityException {
		if (mode != 1 || padding != 2)
			throw new GeneralSecurityException("Unsupported DES mode " + mode + " or padding " + padding + ".");
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return new Encryptor(cipher);
	}

	/** Encrypts whole 8-byte blocks. */
	static class Encryptor {
		private final Cipher cipher;

		Encryptor(Cipher cipher) {
			this.cipher = cipher;
		}

		void processBlock(byte[] in, int inOff, int len, byte[] out, int outOff) throws GeneralSecurityException {
			cipher.doFinal(in, inOff, len, out, outOff);
		}
	}
}
