/*
 * Decodes Huffman codes from per-symbol code lengths through a two-level table. The constructor
 * assigns canonical codes in symbol order and stores them bit-reversed. Codes of up to 9 bits fill
 * a 512-entry primary table, and longer ones go to subtables reached through negative primary
 * entries. decodeSymbol peeks 9 bits, follows a subtable entry when needed and drops only the
 * matched length. The factories build fixed literal and distance tables and return null if the
 * lengths are rejected.
 */
package CyleLia;

/**
 * Huffman decoder class.
 */
class HuffmanDecoder {

	/**
	 * Decode table. Each entry holds the symbol above the low 4 bits and the
	 * code length in the low 4 bits. A negative entry points to a subtable
	 * for codes longer than 9 bits; its low 4 bits give the lookup bit count.
	 */
	private short[] codeTable;

	static HuffmanDecoder fixedLiteralTable() {
		try {
			byte[] current = new byte[288];
			for (int iIter = 0; iIter < 144; iIter++) {
				current[iIter] = 8;
			}
			for (int iIter = 144; iIter < 256; iIter++) {
				current[iIter] = 9;
			}
			for (int iIter = 256; iIter < 280; iIter++) {
				current[iIter] = 7;
			}
			for (int iIter = 280; iIter < 288; iIter++) {
				current[iIter] = 8;
			}
			return new HuffmanDecoder(current);
		} catch (CodecException e) {
			// Error 101 means the lengths do not add up; the fixed lengths sum exactly, as 144/256
			// + 112/512 + 24/128 + 8/256 = 1.
			if (e.getErrorCode() == 101)
				return null;
			throw e;
		}
	}

	static HuffmanDecoder fixedDistanceTable() {
		try {
			byte[] current = new byte[32];
			for (int iIter = 0; iIter < 32; iIter++) {
				current[iIter] = 5;
			}
			return new HuffmanDecoder(current);
		} catch (CodecException e) {
			if (e.getErrorCode() == 101)
				return null;
			throw e;
		}
	}

	/**
	 * Constructs a Huffman decoder from the array of code length.
	 */
	HuffmanDecoder(byte[] codeLengths) throws CodecException {
		buildTable(codeLengths);
	}

	private void buildTable(byte[] codeLengths) throws CodecException {
		int[] blCount = new int[16];
		for (int iIter = 0; iIter < 16; iIter++) {
			blCount[iIter] = 0;
		}
		int[] nextCode = new int[16];
		for (int iIter = 0; iIter < 16; iIter++) {
			nextCode[iIter] = 0;
		}
		for (int iIter = 0; iIter < codeLengths.length; iIter++) {
			if (codeLengths[iIter] > 0) {
				blCount[codeLengths[iIter]]++;
			}
		}
		// Codes are kept left-aligned in 16 bits, so each code of length L advances the running
		// code by 1 << (16 - L).
		int code = 0;
		int treeSize = 512;
		for (int iIter = 1; iIter <= 15; iIter++) {
			nextCode[iIter] = code;
			code += blCount[iIter] << (16 - iIter);
			if (iIter >= 10) {
				// Masking with 0x1FF80 rounds to a 9-bit prefix, so each prefix step spanned by
				// length-L codes adds 2^(L-9) subtable slots.
				int currentStart = nextCode[iIter] & 0x1FF80;
				int currentEnd = code & 0x1FF80;
				treeSize += (currentEnd - currentStart) >> (16 - iIter);
			}
		}
		// The check requires a multiple of 32768; for example, 32 lengths of 5 give 32 × 2048 =
		// 65536.
		if ((code & 32767) != 0)
			throw new CodecException(101, "Code lengths don't add up ");
		this.codeTable = new short[treeSize];
		int treePtr = 512;
		int bits = 15;
		// Subtables are laid out largest first, so each offset is a multiple of its subtable size
		// and OR with an index acts as addition.
		while (bits >= 10) {
			int end = code & 0x1FF80;
			code -= blCount[bits] << (16 - bits);
			int start = code & 0x1FF80;
			for (int iIter = start; iIter < end; iIter += 1 << 16 - 9) {
				this.codeTable[BitUtils.bitReverse(iIter)] = (short) (-treePtr << 4 | bits);
				treePtr += 1 << bits - 9;
			}
			bits--;
		}
		for (int iIter = 0; iIter < codeLengths.length; iIter++) {
			int length = codeLengths[iIter];
			if (length == 0)
				continue;
			int bitsa = length;
			int startCode = nextCode[length];
			int currentCode = BitUtils.bitReverse(startCode);
			// A code of length L ≤ 9 fills every 2^L-th slot, because the higher index bits are
			// not part of it; a 7-bit code fills 4 of the 512 slots.
			if (bitsa <= 9) {
				do {
					this.codeTable[currentCode] = (short) (iIter << 4 | bitsa);
					currentCode += 1 << bitsa;
				} while (currentCode < 512);
			} else {
				int offset = this.codeTable[currentCode & (512 - 1)];
				int subTreeBits = 0xF & offset;
				int treeCode = 1 << subTreeBits;
				offset = - (offset >> 4);
				do {
					this.codeTable[offset | (currentCode >> 9)] = (short) (iIter << 4 | bitsa);
					currentCode += 1 << bitsa;
				} while (currentCode < treeCode);
			}
			nextCode[bitsa] = startCode + (1 << (16 - bitsa));
		}
	}

	/**
	 * Reads the next symbol from input. The symbol is encoded using the
	 * huffman tree.
	 *
	 * @return the next symbol, or -1 if not enough input is available.
	 */
	public int decodeSymbol(BitReader streamA) {
		int lookahead;
		// Bits are dropped only on a match, and every -1 return leaves the stream unread, so
		// decoding can retry after more input.
		int bits = streamA.peekBits(9);
		if (bits >= 0) {
			int code = bits;
			int length = this.codeTable[code];
			if (length >= 0) {
				streamA.dropBits(0xF & length);
				return length >> 4;
			}
			int treeCode = - (length >> 4);
			int bitLength = 0xF & length;
			if ((lookahead = streamA.peekBits(bitLength)) >= 0) {
				int trix = treeCode | (lookahead >> 9);
				length = this.codeTable[trix];
				streamA.dropBits(0xF & length);
				return length >> 4;
			}
			// With too few bits for the subtable, the lookup uses whatever is available and
			// accepts the entry only if its code length fits.
			int neededBits = streamA.availableBits();
			bits = streamA.peekBits(neededBits);
			code = bits;
			int treeCodeb = treeCode | (code >> 9);
			length = this.codeTable[treeCodeb];
			bitLength = 0xF & length;
			if (bitLength <= neededBits) {
				streamA.dropBits(0xF & length);
				return length >> 4;
			}
			return -1;
		}
		int neededBits = streamA.availableBits();
		bits = streamA.peekBits(neededBits);
		int code = bits;
		int length = this.codeTable[code];
		if (length >= 0) {
			int len = 0xF & length;
			if (len <= neededBits) {
				streamA.dropBits(0xF & length);
				return length >> 4;
			}
		}
		return -1;
	}
}
