package belvomex.netsuite.formatters;

/**
 * just(width, [fill]): the value justified to the left, as ljust does.
 */
public class just extends ljust {
}
