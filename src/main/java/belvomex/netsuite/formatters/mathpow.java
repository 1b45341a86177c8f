package belvomex.netsuite.formatters;

/**
 * mathpow(x): the number raised to the power x, as pow does.
 */
public class mathpow extends pow {
}
