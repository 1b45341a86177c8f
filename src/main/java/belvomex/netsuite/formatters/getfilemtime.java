package belvomex.netsuite.formatters;

/**
 * getfilemtime([pattern]): the last modification time of a file, as filemtime gives it.
 */
public class getfilemtime extends filemtime {
}
