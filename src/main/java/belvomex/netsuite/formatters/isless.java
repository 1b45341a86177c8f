package belvomex.netsuite.formatters;

/**
 * isless(x): whether the value is below x, as lessthan tells.
 */
public class isless extends lessthan {
}
