/*
 * Asks NetSuite for the status of an asynchronous job and passes the reply to ResultReader. The
 * request is built like the list operations: initializeSoap sets up authentication and namespaces,
 * and an ignoreReadOnlyFields preference is appended to the header. The body holds a single jobId
 * element instead of records. The reply's asyncstatusresult is both read and pushed, and its
 * status details are registered as exception paths.
 */
package belvomex.netsuiteops;

import netsuitecore.Util;
import netsuitecore.OperationException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class CheckAsyncStatus extends Core implements RSBOperation {
  public String info() {
    return
      "<rsb:info desc='Checks the status of a given job.'>" +
        namespaceInfo + commonInputs +
        "<input name='jobid' desc='The id of the job to retrieve results information about.' required='true'/>" + 
        "<input name='pusherrors' desc='A boolean indicating if error messages in the response from NetSuite should be pushed instead of thrown as an Exception. This is useful when bulk inserting.' default='false'/>" + baseInputs + infoTail +
      "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    // Only the URL is checked here; the jobid input goes into the body as given.
    checkInput("webservicesurl");

    initializeSoap();
    soapRequest.setUrl(getWebServicesUrl());
    soapRequest.setMethod("checkAsyncStatus");
    soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", context.getInput("version")));

    String header = soapRequest.getSoapHeader();
    // Appended after the passport header that initializeSoap may have set, so both are sent.
    header += "    <platformMsgs:preferences>\r\n" +
              "      <platformMsgs:ignoreReadOnlyFields>true</platformMsgs:ignoreReadOnlyFields>\r\n" +
              "    </platformMsgs:preferences>\r\n";
    soapRequest.setSoapHeader(header);

    // Covers the cookie path, where initializeSoap does not check accountid.
    if (Util.isNullOrEmpty(context.getInput("accountid"))) {
      throw new OperationException("An account must be specified in order to login to NetSuite!");
    }

    StringBuilder req = new StringBuilder();
    req.append(String.format("    <checkAsyncStatus xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n", context.getInput("version")));
    // The job id is formatted in without XML encoding, so it must be a plain id value.
    req.append(String.format("      <jobId>%1$s</jobId>\r\n", context.getInput("jobid")));
    req.append("    </checkAsyncStatus>\r\n");

    soapRequest.setSoapBody(req.toString());
    // Posting goes to the versioned endpoint, e.g. version 2013_1 gives
    // /services/NetSuitePort_2013_1.
    soapRequest.setUrl(getSoapPostingUrl());
    String result = soapRequest.executeSoapRequest();

    ResultReader r = new ResultReader(context);
    if (!Util.isNullOrEmpty(context.getInput("pusherrors")))
      r.setPushErrors(Util.parseBoolean(context.getInput("pusherrors"), false));

    Vector ps = new Vector();
    // Reading and pushing both use the asyncstatusresult element of checkAsyncStatusResponse.
    ps.add("/envelope/body/checkasyncstatusresponse/asyncstatusresult");
    Vector es = new Vector();
    es.add("/envelope/body/checkasyncstatusresponse/status/statusdetail");
    Vector ps_ = new Vector();
    ps_.add("/envelope/body/checkasyncstatusresponse/asyncstatusresult");
    r.setPushXPath(ps_);

    r.setExceptionXPaths(es);

    r.readData(result, ps);
  }
}
