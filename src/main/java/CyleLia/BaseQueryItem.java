package CyleLia;

import java.util.ArrayList;
import java.util.List;

import belvomex.netsuite.RSBException;

/**
 * Base of query items: a subclass lists its attribute names and answers each name, looking in a pool when it has no value.
 */
public class BaseQueryItem {

	public List<String> listAttrs() {
		return new ArrayList<String>();
	}

	public String getAttr(String key, AttrPool pool) throws RSBException {
		return pool == null ? null : pool.getAttr(key);
	}
}
