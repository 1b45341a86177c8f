/*
 * Starts a NetSuite asyncAddList job from caller-supplied record XML and passes the reply to
 * ResultReader. The flow matches the synchronous add: inputs are checked and initializeSoap sets
 * up authentication and namespaces. An ignoreReadOnlyFields preference is appended to the header
 * and every record is wrapped in one asyncAddList element. Only the method name and the response
 * paths differ, because the reply describes the job and not each record.
 */
package belvomex.netsuiteops;

import netsuitecore.Util;
import netsuitecore.OperationException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class AddListAsync extends Core implements RSBOperation {
  public String info() {
    return
      "<rsb:info desc='Inserts a list of records.'>" +
        namespaceInfo + commonInputs +
        "<input name='record#' desc='The complete xml entry for a single record.'/>" + 
        "<input name='pusherrors' desc='A boolean indicating if error messages in the response from NetSuite should be pushed instead of thrown as an Exception. This is useful when bulk inserting.' default='false'/>" + baseInputs + infoTail +
      "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    checkInput("webservicesurl");
    // Only the first record has to be non-empty; later indexes are appended as given.
    checkInput("record", 0);

    initializeSoap();
    soapRequest.setUrl(getWebServicesUrl());
    soapRequest.setMethod("asyncAddList");
    soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", context.getInput("version")));

    // Adds to the header from initializeSoap, so a passport built there stays in place.
    String header = soapRequest.getSoapHeader();
    header += "    <platformMsgs:preferences>\r\n" +
              "      <platformMsgs:ignoreReadOnlyFields>true</platformMsgs:ignoreReadOnlyFields>\r\n" +
              "    </platformMsgs:preferences>\r\n";
    soapRequest.setSoapHeader(header);

    // Needed on the cookie path, where initializeSoap does not ask for accountid.
    if (Util.isNullOrEmpty(context.getInput("accountid"))) {
      throw new OperationException("An account must be specified in order to login to NetSuite!");
    }

    StringBuilder req = new StringBuilder();
    req.append(String.format("    <asyncAddList xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n", context.getInput("version")));
    // Record strings go in unencoded, so each must be well-formed XML on its own.
    for (int i=0; i<context.getInputCount("record"); i++) {
      req.append(context.getInput("record", i));
    }
    req.append("    </asyncAddList>\r\n");

    soapRequest.setSoapBody(req.toString());
    // Replaces the earlier URL with the posting endpoint ending in NetSuitePort_ plus the version.
    soapRequest.setUrl(getSoapPostingUrl());
    String result = soapRequest.executeSoapRequest();

    ResultReader r = new ResultReader(context);
    if (!Util.isNullOrEmpty(context.getInput("pusherrors")))
      r.setPushErrors(Util.parseBoolean(context.getInput("pusherrors"), false));

    Vector ps = new Vector();
    // One asyncstatusresult holds the job's status, so the same path serves reading and pushing,
    // and status details sit directly under the response.
    ps.add("/envelope/body/asyncaddlistresponse/asyncstatusresult");
    Vector es = new Vector();
    es.add("/envelope/body/asyncaddlistresponse/status/statusdetail");
    Vector ps_ = new Vector();
    ps_.add("/envelope/body/asyncaddlistresponse/asyncstatusresult");
    r.setPushXPath(ps_);

    r.setExceptionXPaths(es);

    r.readData(result, ps);
  }
}
