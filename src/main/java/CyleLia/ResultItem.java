package CyleLia;

import java.util.Hashtable;

/**
 * One element read from a web service answer, with its attributes keyed by local name.
 */
public class ResultItem {
    public Hashtable attributes = new Hashtable();
}
