package belvomex.netsuite.formatters;

/**
 * mathadd(x): the number plus x, as add does.
 */
public class mathadd extends add {
}
