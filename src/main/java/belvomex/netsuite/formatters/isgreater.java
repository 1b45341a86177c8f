package belvomex.netsuite.formatters;

/**
 * isgreater(x): whether the value is above x, as greaterthan tells.
 */
public class isgreater extends greaterthan {
}
