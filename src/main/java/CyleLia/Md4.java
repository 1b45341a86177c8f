package CyleLia;

/**
 * MD4 message digest (RFC 1320), written out because the JDK has none.
 */
class Md4 {

	byte[] digest(byte[] data) {
		// Padding: a 1 bit, zeros up to 56 mod 64 bytes, then the bit length, little-endian.
		int padded = (data.length + 8) / 64 * 64 + 64;
		byte[] msg = new byte[padded];
		System.arraycopy(data, 0, msg, 0, data.length);
		msg[data.length] = (byte) 0x80;
		long bits = (long) data.length * 8;
		for (int i = 0; i < 8; i++)
			msg[padded - 8 + i] = (byte) (bits >>> (8 * i));

		int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
		int[] x = new int[16];
		for (int off = 0; off < padded; off += 64) {
			for (int i = 0; i < 16; i++)
				x[i] = (msg[off + 4 * i] & 0xFF) | (msg[off + 4 * i + 1] & 0xFF) << 8
						| (msg[off + 4 * i + 2] & 0xFF) << 16 | (msg[off + 4 * i + 3] & 0xFF) << 24;
			int aa = a, bb = b, cc = c, dd = d;
			for (int i = 0; i < 16; i++) {
				// round 1: F, words in order, shifts 3 7 11 19
				int t = a + ((b & c) | (~b & d)) + x[i];
				a = d; d = c; c = b;
				b = Integer.rotateLeft(t, R1[i & 3]);
			}
			for (int i = 0; i < 16; i++) {
				// round 2: G, words 0 4 8 12 1 5 ..., shifts 3 5 9 13
				int t = a + ((b & c) | (b & d) | (c & d)) + x[(i & 3) * 4 + (i >> 2)] + 0x5a827999;
				a = d; d = c; c = b;
				b = Integer.rotateLeft(t, R2[i & 3]);
			}
			for (int i = 0; i < 16; i++) {
				// round 3: H, words 0 8 4 12 2 10 ..., shifts 3 9 11 15
				int t = a + (b ^ c ^ d) + x[X3[i]] + 0x6ed9eba1;
				a = d; d = c; c = b;
				b = Integer.rotateLeft(t, R3[i & 3]);
			}
			a += aa; b += bb; c += cc; d += dd;
		}

		byte[] out = new byte[16];
		int[] abcd = { a, b, c, d };
		for (int i = 0; i < 16; i++)
			out[i] = (byte) (abcd[i >> 2] >>> (8 * (i & 3)));
		return out;
	}

	private static final int[] R1 = { 3, 7, 11, 19 };
	private static final int[] R2 = { 3, 5, 9, 13 };
	private static final int[] R3 = { 3, 9, 11, 15 };
	private static final int[] X3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
}
