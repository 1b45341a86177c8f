package belvomex.netsuite.formatters;

/**
 * getrootpath: the root of a path, as rootpath gives it.
 */
public class getrootpath extends rootpath {
}
