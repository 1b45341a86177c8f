package belvomex.netsuite.formatters;

/**
 * getfilename: the file name part of a path, as filename gives it.
 */
public class getfilename extends filename {
}
