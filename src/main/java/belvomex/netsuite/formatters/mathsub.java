package belvomex.netsuite.formatters;

/**
 * mathsub(x): the number minus x, as subtract does.
 */
public class mathsub extends subtract {
}
