package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.util.IllegalFormatConversionException;
import java.util.IllegalFormatException;
import java.util.Locale;

import belvomex.netsuite.RSBException;

/**
 * print(format): the value written with a printf format (%s, %d, %.2f...); %d and %f take it as a number.
 */
public class print extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String fmt = param(p, 0);
		try {
			return String.format(Locale.US, fmt, v);
		}
		catch (IllegalFormatConversionException e) {
			try {
				BigDecimal n = num(v);
				return String.format(Locale.US, fmt, "eEfgG".indexOf(e.getConversion()) >= 0 ? n : n.toBigIntegerExact());
			}
			catch (ArithmeticException | IllegalFormatException x) {
				throw error("Cannot print '" + v + "' with '" + fmt + "'.");
			}
		}
		catch (IllegalFormatException e) {
			throw error("Invalid format '" + fmt + "': " + e.getMessage());
		}
	}
}
