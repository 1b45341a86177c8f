package belvomex.netsuite.formatters;

/**
 * getfileext: the extension of a file name, as fileext gives it.
 */
public class getfileext extends fileext {
}
