/*
 * Starts a NetSuite asyncDeleteList job from caller-supplied record references and passes the
 * reply to ResultReader. It follows the synchronous delete: inputs are checked and initializeSoap
 * sets up authentication and namespaces. No preferences block is added to the header. Every record
 * is wrapped in one asyncDeleteList element and posted to the versioned endpoint. The job's single
 * status result is then read and pushed.
 */
package belvomex.netsuiteops;

import netsuitecore.Util;
import netsuitecore.OperationException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class DeleteListAsync extends Core implements RSBOperation {
  public String info() {
    return
      "<rsb:info desc='A list of records to delete from NetSuite asynchronously.'>" +
        namespaceInfo + commonInputs +
        "<input name='record#' desc='The complete xml entry to delete a single record.'/>" + baseInputs + 
        "<input name='pusherrors' desc='A boolean indicating if error messages in the response from NetSuite should be pushed instead of thrown as an Exception. This is useful when bulk inserting.' default='false'/>" +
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
    soapRequest.setMethod("asyncDeleteList");
    soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", context.getInput("version")));

    // Covers the cookie path, where initializeSoap does not ask for accountid.
    if (Util.isNullOrEmpty(context.getInput("accountid")))
      throw new OperationException("An account must be specified in order to login to NetSuite!");

    StringBuilder req = new StringBuilder();
    req.append(String.format("    <asyncDeleteList xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n", context.getInput("version")));
    // Records are joined verbatim, so each must be well-formed XML on its own.
    for (int i=0; i<context.getInputCount("record"); i++) {
      req.append(context.getInput("record", i));
    }
    req.append("    </asyncDeleteList>\r\n");

    soapRequest.setSoapBody(req.toString());
    // Posting goes to the versioned endpoint ending in NetSuitePort_ plus the version.
    soapRequest.setUrl(getSoapPostingUrl());
    String result = soapRequest.executeSoapRequest();

    ResultReader r = new ResultReader(context);
    if (!Util.isNullOrEmpty(context.getInput("pusherrors")))
      r.setPushErrors(Util.parseBoolean(context.getInput("pusherrors"), false));

    Vector ps = new Vector();
    // The reply holds one asyncstatusresult for the whole job, so the same path serves reading and
    // pushing, and status details sit directly under the response.
    ps.add("/envelope/body/asyncdeletelistresponse/asyncstatusresult");
    Vector es = new Vector();
    es.add("/envelope/body/asyncdeletelistresponse/status/statusdetail");
    Vector ps_ = new Vector();
    ps_.add("/envelope/body/asyncdeletelistresponse/asyncstatusresult");
    r.setPushXPath(ps_);

    r.setExceptionXPaths(es);

    r.readData(result, ps);
  }
}
