package CyleLia;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBContext;

/**
 * The context of an operation with the connection's language service, e.g. getLanguageService().getItemData("_query").
 */
public interface OperationContext extends RSBContext {
	LanguageService getLanguageService();
}
