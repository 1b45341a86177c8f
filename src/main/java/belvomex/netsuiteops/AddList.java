/*
 * Sends a NetSuite SOAP addList call built from caller-supplied record XML and passes the reply to
 * ResultReader. exec checks the inputs and calls Core.initializeSoap to set up authentication and
 * namespaces. It then adds an ignoreReadOnlyFields preference to the header and wraps every record
 * input in one addList element. The request is posted to the versioned endpoint, and the reader is
 * told which response paths to push and which hold errors.
 */
package belvomex.netsuiteops;

import netsuitecore.Util;
import netsuitecore.OperationException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class AddList extends Core implements RSBOperation {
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
    // Only the first record has to be non-empty; records at later indexes are appended as given.
    checkInput("record", 0);

    initializeSoap();
    soapRequest.setUrl(getWebServicesUrl());
    soapRequest.setMethod("addList");
    soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", context.getInput("version")));

    // Appends to the header that initializeSoap left, so a passport block built there is kept, not
    // replaced.
    String header = soapRequest.getSoapHeader();
    header += "    <platformMsgs:preferences>\r\n" +
              "      <platformMsgs:ignoreReadOnlyFields>true</platformMsgs:ignoreReadOnlyFields>\r\n" +
              "    </platformMsgs:preferences>\r\n";
    soapRequest.setSoapHeader(header);

    // initializeSoap asks for accountid only when no cookies are given, so this check is what
    // covers the cookie path.
    if (Util.isNullOrEmpty(context.getInput("accountid"))) {
      throw new OperationException("An account must be specified in order to login to NetSuite!");
    }

    StringBuilder req = new StringBuilder();
    req.append(String.format("    <addList xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n", context.getInput("version")));
    // Records are joined verbatim, so each must already be a complete record element.
    for (int i=0; i<context.getInputCount("record"); i++) {
      req.append(context.getInput("record", i));
    }
    req.append("    </addList>\r\n");

    soapRequest.setSoapBody(req.toString());
    soapRequest.setUrl(getSoapPostingUrl());
    String result = soapRequest.executeSoapRequest();

    ResultReader r = new ResultReader(context);
    if (!Util.isNullOrEmpty(context.getInput("pusherrors")))
      r.setPushErrors(Util.parseBoolean(context.getInput("pusherrors"), false));

    Vector ps = new Vector();
    // Data is read per write response's baseref, pushes happen per write response, and each status
    // detail is registered as an exception path.
    ps.add("/envelope/body/addlistresponse/writeresponselist/writeresponse/baseref");
    Vector es = new Vector();
    es.add("/envelope/body/addlistresponse/writeresponselist/writeresponse/status/statusdetail");
    Vector ps_ = new Vector();
    ps_.add("/envelope/body/addlistresponse/writeresponselist/writeresponse");
    r.setPushXPath(ps_);

    r.setExceptionXPaths(es);

    r.readData(result, ps);
  }
}
