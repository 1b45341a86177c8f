/*
 * Draws random bytes from one shared SecureRandom, and sets a DesCipher's mode, padding and key,
 * which getEncryptor later reads.
 */
package CyleLia;

import java.security.SecureRandom;

/**
 * Random bytes and the settings of a DesCipher.
 */
class CryptoHelper {
	private static final SecureRandom RANDOM = new SecureRandom();

	static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static void setMode(DesCipher des, int mode) {
		des.mode = mode;
	}

	static void setPadding(DesCipher des, int padding) {
		des.padding = padding;
	}

	/**
	 * Stores the array itself, so later changes to it reach the cipher.
	 */
	static void setKey(DesCipher des, byte[] key) {
		des.key = key;
	}
}
