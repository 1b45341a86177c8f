package belvomex.netsuite;

import CyleLia.Util;

/**
 * Helpers for operations' input values.
 */
public class RSBUtils {

	/** true/yes/on/1 in any case; null, "" and anything else give false. */
	public static boolean getAsBool(String value) {
		return Util.toBoolean(value, false);
	}
}
