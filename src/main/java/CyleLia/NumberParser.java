package CyleLia;

/**
 * Parses numbers from text.
 */
public class NumberParser {

	/** A decimal int; anything else throws NumberFormatException. */
	public static int toInt(String s) {
		return Integer.parseInt(s);
	}
}
