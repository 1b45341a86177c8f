package belvomex.netsuite.formatters;

import java.nio.file.Path;

import belvomex.netsuite.RSBException;

/**
 * pathcombine(part, ...): the value and the parts joined as one path; an absolute part starts again from itself.
 */
public class pathcombine extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		Path r = file(v);
		for (String s : p) {
			r = r.resolve(file(s));
		}
		return r.toString();
	}
}
