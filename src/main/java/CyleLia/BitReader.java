package CyleLia;

/**
 * Reads the bits of a byte array low bit first, as DEFLATE stores them.
 */
class BitReader {
	private final byte[] data;
	private int bitPos;

	BitReader(byte[] data) {
		this.data = data;
	}

	int availableBits() {
		return data.length * 8 - bitPos;
	}

	/** The next n bits (the first in the lowest bit) without consuming them, or -1 if fewer remain. */
	int peekBits(int n) {
		if (n > availableBits())
			return -1;
		int v = 0;
		for (int i = 0; i < n; i++) {
			int p = bitPos + i;
			v |= (data[p >> 3] >> (p & 7) & 1) << i;
		}
		return v;
	}

	void dropBits(int n) {
		bitPos += n;
	}
}
