package CyleLia;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBContext;

/**
 * The context of an operation seen from the query side: getQueryService().getRecord("_query") is the statement's query item.
 */
public interface NetsuiteContext extends RSBContext {
	LanguageService getQueryService();
}
