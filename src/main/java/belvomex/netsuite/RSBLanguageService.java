package belvomex.netsuite;

/**
 * The per-connection service that holds the live items "_connection" and "_query".
 */
public interface RSBLanguageService {
	RSBItem getItem(String name);
}
