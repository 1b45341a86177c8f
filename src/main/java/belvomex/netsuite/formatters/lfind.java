package belvomex.netsuite.formatters;

/**
 * lfind(x, [start]): the position of the first x in the value, as find gives it.
 */
public class lfind extends find {
}
