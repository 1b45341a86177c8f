/*
 * Sends a NetSuite SOAP deleteList call built from caller-supplied record references and passes
 * the reply to ResultReader. exec checks the inputs and lets initializeSoap set up authentication
 * and namespaces. Unlike the add operations, it sends the header from initializeSoap without a
 * preferences block. It wraps every record input in one deleteList element and posts it to the
 * versioned endpoint. The reader then gets the paths to push and the paths that hold errors.
 */
package belvomex.netsuiteops;

import netsuitecore.Util;
import netsuitecore.OperationException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class DeleteList extends Core implements RSBOperation {
  public String info() {
    return
      "<rsb:info desc='A list of records to delete from NetSuite.'>" +
        namespaceInfo + commonInputs +
        "<input name='record#' desc='The complete xml entry to delete a single record.'/>" + baseInputs + 
        "<input name='pusherrors' desc='A boolean indicating if error messages in the response from NetSuite should be pushed instead of thrown as an Exception. This is useful when bulk inserting.' default='false'/>" +
        "<output name='baseref_internalid' desc='The id of the deleted record.'/>" + 
        "<output name='*' desc='Other outputs may also be returned.'/>" + infoTail +
      "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    checkInput("webservicesurl");
    // Only the first record has to be non-empty; later indexes are appended as given.
    checkInput("record", 0);
    
    initializeSoap();
    soapRequest.setUrl(getWebServicesUrl());
    soapRequest.setMethod("deleteList");
    soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", context.getInput("version")));

    // Needed on the cookie path, where initializeSoap does not check accountid.
    if (Util.isNullOrEmpty(context.getInput("accountid")))
      throw new OperationException("An account must be specified in order to login to NetSuite!");

    StringBuilder req = new StringBuilder();
    req.append(String.format("    <deleteList xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n", context.getInput("version")));
    // Record strings go in unencoded, so each must already be a complete XML entry.
    for (int i=0; i<context.getInputCount("record"); i++) {
      req.append(context.getInput("record", i));
    }
    req.append("    </deleteList>\r\n");

    soapRequest.setSoapBody(req.toString());
    // Replaces the earlier URL with the posting endpoint, e.g. version 2013_1 gives
    // /services/NetSuitePort_2013_1.
    soapRequest.setUrl(getSoapPostingUrl());
    String result = soapRequest.executeSoapRequest();

    ResultReader r = new ResultReader(context);
    if (!Util.isNullOrEmpty(context.getInput("pusherrors")))
      r.setPushErrors(Util.parseBoolean(context.getInput("pusherrors"), false));

    Vector ps = new Vector();
    // The baseref of each write response is read, pushes happen per write response, and each
    // status detail is registered as an exception path.
    ps.add("/envelope/body/deletelistresponse/writeresponselist/writeresponse/baseref");
    Vector es = new Vector();
    es.add("/envelope/body/deletelistresponse/writeresponselist/writeresponse/status/statusdetail");
    Vector ps_ = new Vector();
    ps_.add("/envelope/body/deletelistresponse/writeresponselist/writeresponse");
    r.setPushXPath(ps_);

    r.setExceptionXPaths(es);

    r.readData(result, ps);
  }
}
