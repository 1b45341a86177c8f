package belvomex.netsuite.formatters;

/**
 * mathround([digits]): the number rounded as round does.
 */
public class mathround extends round {
}
