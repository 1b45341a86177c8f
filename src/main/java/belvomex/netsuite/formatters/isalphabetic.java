package belvomex.netsuite.formatters;

/**
 * isalphabetic: whether the value is letters only, as isalpha tells.
 */
public class isalphabetic extends isalpha {
}
