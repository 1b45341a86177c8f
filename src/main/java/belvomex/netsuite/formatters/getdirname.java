package belvomex.netsuite.formatters;

/**
 * getdirname: the folder part of a path, as directory gives it.
 */
public class getdirname extends directory {
}
