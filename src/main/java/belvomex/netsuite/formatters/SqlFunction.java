package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBFormatter;

/**
 * Base of the SQL functions of ProviderKnownFormatters: the value is the function's first argument and
 * params the rest. A NULL (null) argument gives NULL unless the function takes NULLs itself; functions
 * without arguments ignore the value. Text comparisons ignore case, as SQL Server's default collation does.
 */
public abstract class SqlFunction implements RSBFormatter {
	private final int min;
	private final int max;

	protected SqlFunction(int min, int max) {
		this.min = min;
		this.max = max;
	}

	/** The function over its arguments; none is null unless takesNulls(). */
	protected abstract String apply(String[] a) throws RSBException;

	protected boolean takesNulls() {
		return false;
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		int n = params == null ? 0 : params.length;
		boolean none = max == 0 || (min == 0 && value == null && n == 0);
		String[] a = new String[none ? n : n + 1];
		if (!none) {
			a[0] = value;
		}
		if (n > 0) {
			System.arraycopy(params, 0, a, a.length - n, n);
		}
		if (a.length < min || a.length > max) {
			throw error("The " + name() + " function requires " + (min == max ? "" + min : min + " to " + max) + " argument(s).");
		}
		if (!takesNulls()) {
			for (String s : a) {
				if (s == null) {
					return null;
				}
			}
		}
		return apply(a);
	}

	protected String name() {
		String n = getClass().getSimpleName();
		return (n.endsWith("2") && !n.equals("atn2") ? n.substring(0, n.length() - 1) : n).toUpperCase(Locale.ROOT);
	}

	protected RSBException error(String message) {
		return new RSBException("500", message);
	}

	protected RSBException badArg(String[] a, int i, String what) {
		return error("Argument " + (i + 1) + " of " + name() + " is not " + what + ": '" + a[i] + "'.");
	}

	protected BigDecimal num(String[] a, int i) throws RSBException {
		try {
			return new BigDecimal(a[i].trim());
		}
		catch (NumberFormatException e) {
			throw badArg(a, i, "a number");
		}
	}

	/** An int argument; a decimal is truncated, as SQL's conversion to int does. */
	protected int integer(String[] a, int i) throws RSBException {
		try {
			return num(a, i).setScale(0, RoundingMode.DOWN).intValueExact();
		}
		catch (ArithmeticException e) {
			throw badArg(a, i, "an int");
		}
	}

	protected double dbl(String[] a, int i) throws RSBException {
		return num(a, i).doubleValue();
	}

	/** A float result as SQL prints it; NaN and infinities are SQL's invalid floating point operation. */
	protected String fl(double d) throws RSBException {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			throw error("An invalid floating point operation occurred in " + name() + ".");
		}
		double m = Math.abs(d);
		if (m != 0 && (m < 1e-7 || m >= 1e16)) {
			return Double.toString(d);
		}
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/** A datepart argument (year, yy, mm, dw, ...) as its full name. */
	protected String unit(String[] a, int i) throws RSBException {
		String u = SqlDate.unit(a[i]);
		if (u == null) {
			throw error("'" + a[i] + "' is not a recognized " + name().toLowerCase(Locale.ROOT) + " option.");
		}
		return u;
	}

	protected SqlDate date(String[] a, int i) throws RSBException {
		SqlDate d = SqlDate.parse(a[i]);
		if (d == null) {
			throw error("Conversion failed when converting date and/or time from character string: '" + a[i] + "' (" + name() + ").");
		}
		return d;
	}

	/** Position of a text in another from a 0-based index, ignoring case; -1 when absent. */
	protected static int find(String s, String what, int from) {
		for (int i = Math.max(from, 0); i + what.length() <= s.length(); i++) {
			if (s.regionMatches(true, i, what, 0, what.length())) {
				return i;
			}
		}
		return -1;
	}

	/** A float function of one argument. */
	static class Unary extends SqlFunction {
		private final DoubleUnaryOperator f;

		Unary(DoubleUnaryOperator f) {
			super(1, 1);
			this.f = f;
		}

		@Override
		protected String apply(String[] a) throws RSBException {
			return fl(f.applyAsDouble(dbl(a, 0)));
		}
	}
}
