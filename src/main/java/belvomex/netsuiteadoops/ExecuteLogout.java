package belvomex.netsuiteadoops;

import CyleLia.Util;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;
import belvomex.netsuite.RSBOperation;

/**
 * BelvoMex Object for the logout operation of the NetSuite-ADO service.
 */
public class ExecuteLogout extends Core implements RSBOperation {

	/**
   * Execute the BelvoMex operation.
   * @param context The BelvoMex context.
   * @throws RSBException 
   */
	public void exec(RSBContext context) throws RSBException {
		
    // Setup common configuration attributes.
    this.commonSetup(context);
    
    RSBLanguageService languageService = (RSBLanguageService)context.getService("language.service");
    // _connection holds the session information.
    RSBItem configuration = languageService.getItem("_connection");
    
    // Runs only when a session is stored; otherwise no call is made.
    if (!Util.isNullOrEmpty(configuration.getAttr("_nssession"))) {
      // Log out of the session and clear the session attributes.
      callItem.setAttr("cookies", configuration.getAttr("_nssession"));
      // No callback is passed, so any response items are not collected.
      context.call("netsuiteLogout", callItem);
      // Cleared only after the logout call returns; if it throws, the session attributes remain.
      configuration.clearAttrs("_nssession");
      configuration.clearAttrs("_sessiontimeout");
    } 
    
	}
	
	/**
   * Metadata discovery.
   * @return 
   */
  public String info() {
    return null;
  }
}
