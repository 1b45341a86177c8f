package belvomex.netsuite.formatters;

/**
 * isalphanumeric: whether the value is letters and digits only, as isalphanum tells.
 */
public class isalphanumeric extends isalphanum {
}
