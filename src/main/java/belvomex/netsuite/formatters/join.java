package belvomex.netsuite.formatters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belvomex.netsuite.RSBException;

/**
 * join(separator, item, ...): the value and the items after the separator, joined by the separator.
 */
public class join extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		String sep = param(p, 0);
		List<String> parts = new ArrayList<String>();
		parts.add(v);
		parts.addAll(Arrays.asList(p).subList(1, p.length));
		return String.join(sep, parts);
	}
}
