package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HuffmanDecoderTest {

	/** Packs codes written most significant bit first (as DEFLATE sends Huffman codes) into bytes, low bit first. */
	static BitReader bits(String codes) {
		codes = codes.replace(" ", "");
		byte[] b = new byte[(codes.length() + 7) / 8];
		for (int i = 0; i < codes.length(); i++)
			if (codes.charAt(i) == '1')
				b[i / 8] |= 1 << (i % 8);
		return new BitReader(b);
	}

	@Test
	void decodesByTheFixedTables() {
		HuffmanDecoder literals = HuffmanDecoder.fixedLiteralTable();
		HuffmanDecoder distances = HuffmanDecoder.fixedDistanceTable();
		// RFC 1951 3.2.6: 'a' = 0x30+97 (8 bits), 200 = 0x190+56 (9 bits), 259 = 3 (7 bits),
		// 285 = 0xc0+5 (8 bits), distance code 29 (5 bits), end of block 256 = 0 (7 bits)
		BitReader in = bits("10010001 111001000 0000011 00010 11000101 11101 0000000");
		assertEquals(97, literals.decodeSymbol(in));
		assertEquals(200, literals.decodeSymbol(in));
		assertEquals(259, literals.decodeSymbol(in));
		assertEquals(2, distances.decodeSymbol(in));
		assertEquals(285, literals.decodeSymbol(in));
		assertEquals(29, distances.decodeSymbol(in));
		assertEquals(256, literals.decodeSymbol(in));
	}

	@Test
	void longCodesAndShortInput() {
		// lengths 1..15 and a second 15: symbol 15 is fifteen ones, symbol 9 is nine ones and a zero
		byte[] lengths = new byte[16];
		for (int i = 0; i < 15; i++)
			lengths[i] = (byte) (i + 1);
		lengths[15] = 15;
		HuffmanDecoder decoder = new HuffmanDecoder(lengths);
		BitReader in = bits("111111111111111 1111111110 111111111111110 0");
		assertEquals(15, decoder.decodeSymbol(in));
		assertEquals(9, decoder.decodeSymbol(in));
		assertEquals(14, decoder.decodeSymbol(in));
		assertEquals(0, decoder.decodeSymbol(in)); // from the last bits alone
		BitReader cut = bits("11111111");
		assertEquals(-1, decoder.decodeSymbol(cut));
		assertEquals(8, cut.availableBits());
	}

	@Test
	void rejectsLengthsThatDoNotAddUp() {
		CodecException e = assertThrows(CodecException.class, () -> new HuffmanDecoder(new byte[] { 1, 2 }));
		assertEquals(101, e.getErrorCode());
	}
}
