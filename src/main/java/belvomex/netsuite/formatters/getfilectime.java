package belvomex.netsuite.formatters;

/**
 * getfilectime([pattern]): the creation time of a file, as filectime gives it.
 */
public class getfilectime extends filectime {
}
