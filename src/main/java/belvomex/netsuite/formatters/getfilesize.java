package belvomex.netsuite.formatters;

/**
 * getfilesize: the size of a file in bytes, as filesize gives it.
 */
public class getfilesize extends filesize {
}
