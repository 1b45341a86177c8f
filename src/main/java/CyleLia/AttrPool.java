package CyleLia;

/**
 * Values an item falls back to for names it does not hold itself (see AttrStore.getAttr(String, AttrPool)).
 */
public interface AttrPool {
	String getAttr(String name);
}
