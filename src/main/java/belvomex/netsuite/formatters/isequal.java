package belvomex.netsuite.formatters;

/**
 * isequal(x): whether the value is the text x, as equals tells.
 */
public class isequal extends equals {
}
