package CyleLia;

/**
 * Bit helpers.
 */
class BitUtils {

	/** Reverses the low 16 bits of v; higher bits are dropped. */
	static int bitReverse(int v) {
		return Integer.reverse(v) >>> 16;
	}
}
