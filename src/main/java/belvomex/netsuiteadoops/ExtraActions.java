package belvomex.netsuiteadoops;

import CyleLia.AttrTable;
import CyleLia.CoreItem;

import java.util.Vector;

import belvomex.netsuite.RSBCallback;
import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;

/**
 * BelvoMex Object for the getDataCenterUrls operation of the NetSuite-Ado service.
 */
public class ExtraActions implements RSBCallback {
	
	private Vector results;
	
	/**
	 * Public so the caller can read the domains after getDataCenterUrls returns.
	 */
	public String webservicesDomain;
	
  public String restDomain;
  
  public String systemDomain;
  
  public ExtraActions() {
    this.results = new Vector();
    this.webservicesDomain = "";
    this.restDomain = "";
    this.systemDomain = "";
  }

  /**
   * Retrieve the data center domains for the account.
   * @throws RSBException 
   */
  public void getDataCenterUrls(RSBContext context, RSBItem requestItem) throws RSBException {
    context.call("netsuiteGetDataCenterUrls", requestItem, this);
    // With no result, the domains keep their previous values, which start as "".
    if (this.results.size() > 0) {
      // Only the first result is read.
      AttrTable item = (AttrTable)this.results.get(0);
      webservicesDomain = item.getValue("webservicesdomain");
      restDomain = item.getValue("restdomain");
      systemDomain = item.getValue("systemdomain");
    }
    // Cleared so a later call does not read this call's result.
    this.results.clear();    
  }
  
  /**
   * Create an RSBObject for each message that NetSuite returns.
   * @param item The BelvoMex item created by the callback.
   */
  public void fireItem(RSBItem item) throws RSBException {
    // Stores the attribute table so getValue can be used on the result.
    AttrTable table = ((CoreItem)item).getTable();
    this.results.add(table);
  }
}
