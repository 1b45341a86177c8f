/*
 * Replaces each match of the search text, found with find from the current position, and copies
 * the text between matches unchanged.
 */
package belvomex.netsuite.formatters;

import belvomex.netsuite.RSBException;

/**
 * SQL REPLACE(text, find, replacement): every occurrence of find replaced, ignoring case.
 */
public class replace2 extends SqlFunction {
	public replace2() {
		super(3, 3);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		// An empty search text would match at the same spot again and again, so the text is
		// returned unchanged.
		if (a[1].isEmpty()) {
			return a[0];
		}
		StringBuilder b = new StringBuilder();
		int i = 0;
		for (int j = find(a[0], a[1], 0); j >= 0; j = find(a[0], a[1], i)) {
			b.append(a[0], i, j).append(a[2]);
			// The search resumes after the match, so matches never overlap. For example, 'aaa'
			// with 'aa' is replaced once.
			i = j + a[1].length();
		}
		return b.append(a[0].substring(i)).toString();
	}
}
