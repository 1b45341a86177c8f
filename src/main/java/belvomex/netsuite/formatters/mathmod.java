package belvomex.netsuite.formatters;

/**
 * mathmod(x): the remainder of the number divided by x, as modulus gives it.
 */
public class mathmod extends modulus {
}
