/*
 * Evaluates the value as arithmetic by recursive descent: sum folds + and -, product folds * / %,
 * and factor takes signs, parentheses and number literals, so each level binds tighter than the
 * one calling it. All three move one shared cursor, and apply fails when text is left after the
 * outermost sum.
 */
package belvomex.netsuite.formatters;

import java.math.BigDecimal;

import belvomex.netsuite.RSBException;

/**
 * expr: the value of an arithmetic expression (numbers, + - * / %, parentheses).
 */
public class expr extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		Parser r = new Parser(v);
		BigDecimal n = r.sum();
		// Text left after a complete sum is an error; for "2 3" the sum stops at 2, and more() has
		// already skipped the space, so charAt(i) names the 3.
		if (r.more()) {
			throw error("Unexpected '" + r.s.charAt(r.i) + "' in the expression '" + v + "'.");
		}
		return text(n);
	}

	private static class Parser {
		final String s;
		int i;

		Parser(String s) {
			this.s = s;
		}

		/** Skips white space; true when something follows. */
		boolean more() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return i < s.length();
		}

		boolean eat(char c) {
			if (more() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		BigDecimal sum() throws RSBException {
			BigDecimal n = product();
			while (true) {
				if (eat('+')) {
					n = n.add(product());
				}
				else if (eat('-')) {
					n = n.subtract(product());
				}
				else {
					return n;
				}
			}
		}

		BigDecimal product() throws RSBException {
			BigDecimal n = factor();
			while (true) {
				if (eat('*')) {
					n = n.multiply(factor());
				}
				else if (eat('/') || eat('%')) {
					// eat has moved past the operator, and more() skipped any spaces before it, so
					// the character just behind i is the one that matched.
					boolean div = s.charAt(i - 1) == '/';
					BigDecimal d = factor();
					if (d.signum() == 0) {
						throw error("Division by zero.");
					}
					n = div ? n.divide(d, MC) : n.remainder(d);
				}
				else {
					return n;
				}
			}
		}

		BigDecimal factor() throws RSBException {
			if (eat('-')) {
				return factor().negate();
			}
			if (eat('+')) {
				return factor();
			}
			if (eat('(')) {
				BigDecimal n = sum();
				if (!eat(')')) {
					throw error("Missing ')' in the expression '" + s + "'.");
				}
				return n;
			}
			int b = i;
			while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
				i++;
			}
			return num(s.substring(b, i));
		}
	}
}
