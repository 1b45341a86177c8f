/*
 * Hashes bytes with the JDK's MD5, rethrowing a missing algorithm as HashException.
 */
package CyleLia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 (RFC 1321) on the JDK's MessageDigest.
 */
class Md5 {

	byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new HashException(e);
		}
	}
}
