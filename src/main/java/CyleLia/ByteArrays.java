/*
 * Copies len bytes from off; positions past src's end give zero.
 */
package CyleLia;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
class ByteArrays {

	static byte[] copy(byte[] src, int off, int len) {
		return Arrays.copyOfRange(src, off, off + len);
	}
}
