package belvomex.netsuite.formatters;

/**
 * getfullpath: a path made absolute, as fullpath does.
 */
public class getfullpath extends fullpath {
}
