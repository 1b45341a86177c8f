package belvomex.netsuite.formatters;

/**
 * implode(separator, item, ...): the value and the items joined by the separator, as join does.
 */
public class implode extends join {
}
