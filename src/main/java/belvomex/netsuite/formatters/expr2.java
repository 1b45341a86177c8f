/*
 * Evaluates one SQL-style arithmetic argument by recursive descent: sum folds + and -, product
 * folds * / %, and unary takes signs, parentheses and literals, all moving one shared cursor.
 * Unlike expr, the kind of division depends on the operands' scale, and malformed text is reported
 * through bad() as an invalid argument.
 */
package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.MathContext;

import belvomex.netsuite.RSBException;

/**
 * SQL arithmetic, EXPR(text): evaluates + - * / % and parentheses over numbers as SQL does: an int divided
 * by an int gives an int, truncated toward zero; a division by zero is an error.
 */
public class expr2 extends SqlFunction {
	public expr2() {
		super(1, 1);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		Parser p = new Parser(a);
		BigDecimal r = p.sum();
		// peek() gives 0 at the end of the text, so anything else here is trailing input, such as
		// the ")" in "1)".
		if (p.peek() != 0) {
			throw p.bad();
		}
		return r.toPlainString();
	}

	private class Parser {
		private final String[] a;
		private final String s;
		private int i;

		Parser(String[] a) {
			this.a = a;
			this.s = a[0];
		}

		RSBException bad() {
			return badArg(a, 0, "an arithmetic expression");
		}

		char peek() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return i < s.length() ? s.charAt(i) : 0;
		}

		BigDecimal sum() throws RSBException {
			BigDecimal r = product();
			for (char c = peek(); c == '+' || c == '-'; c = peek()) {
				i++;
				BigDecimal b = product();
				r = c == '+' ? r.add(b) : r.subtract(b);
			}
			return r;
		}

		BigDecimal product() throws RSBException {
			BigDecimal r = unary();
			for (char c = peek(); c == '*' || c == '/' || c == '%'; c = peek()) {
				i++;
				BigDecimal b = unary();
				if (c == '*') {
					r = r.multiply(b);
				}
				else if (b.signum() == 0) {
					throw error("Divide by zero error encountered.");
				}
				else if (c == '%') {
					r = r.remainder(b);
				}
				else {
					// Operands without decimal places divide as integers: "7/2" gives 3 and "-7/2"
					// gives -3, while "7.0/2" has scale 1 and gives 3.5, to 16 digits.
					r = r.scale() <= 0 && b.scale() <= 0 ? r.divideToIntegralValue(b) : r.divide(b, MathContext.DECIMAL64);
				}
			}
			return r;
		}

		BigDecimal unary() throws RSBException {
			char c = peek();
			if (c == '-' || c == '+') {
				i++;
				return c == '-' ? unary().negate() : unary();
			}
			if (c == '(') {
				i++;
				BigDecimal r = sum();
				if (peek() != ')') {
					throw bad();
				}
				i++;
				return r;
			}
			int start = i;
			while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
				i++;
			}
			try {
				// An empty run, as in "2*" or "()", or a second dot, as in "1.2.3", makes the
				// constructor throw, which is reported as a bad argument.
				return new BigDecimal(s.substring(start, i));
			}
			catch (NumberFormatException e) {
				throw bad();
			}
		}
	}
}
