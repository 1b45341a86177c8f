package belvomex.netsuiteadoops;

import CyleLia.Util;

import java.util.Date;
import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;

/**
 * BelvoMex Object for the login operation of the NetSuite-Ado service.
 */
public class ExecuteLogin implements RSBCallback {
	
	private Vector results;
	
  /**
   * Public so the caller can read the cookies and expiry after authenticate returns.
   */
  public String sessionCookies;
  
  public String sessionExpiry;
  
  public ExecuteLogin() {
    this.results = new Vector();
    this.sessionCookies = "";
    this.sessionExpiry = "";
  }

  /**
   * Authenticate the user and store the session cookies and expiry.
   * @throws RSBException 
   */
  public void authenticate(RSBContext context, RSBItem loginItem, int sessionTimeout) throws RSBException {
    context.call("netsuiteLogin", loginItem, this);
    // With no login result, cookies and expiry keep their previous values, which start as "".
    if (this.results.size() > 0) {
      RSBItem item = (RSBItem)this.results.get(0);
      if (!Util.isNullOrEmpty(item.getAttr("cookies"))) {
        sessionCookies = item.getAttr("cookies");
      }
      
      // Set session expiry.
      Date date = new Date();
      if (sessionTimeout > 0) {
        // Expiry in epoch milliseconds from a timeout in minutes, e.g. 30 gives now + 1,800,000.
        // Computed in int, so timeouts above 35791 minutes overflow.
        sessionExpiry = "" + (date.getTime() + (1000 * 60 * sessionTimeout));
      } else {
        // A zero or negative timeout makes the session expire at once.
        sessionExpiry = "" + date.getTime();
      }
    }
    // Cleared so a later call does not read this login's item.
    this.results.clear();    
  }
  
  /**
   * Create an RSBObject for each message that NetSuite returns.
   * @param item The BelvoMex item created by the callback.
   */
  public void fireItem(RSBItem item) throws RSBException {
    this.results.add(item);
  }
}
