/*
 * Sends an asyncUpdateList SOAP call carrying every record input as raw XML and passes the
 * response to a ResultReader. exec checks the web-services URL and first record, runs Core's
 * initializeSoap, and adds an ignore-read-only-fields preference to the header. It then builds the
 * body itself and posts to the SOAP posting URL. The asyncstatusresult element serves as both the
 * data path and the push path, and status details directly under the response are given as
 * exception paths.
 */
package belvomex.netsuiteops;

import CyleLia.StringUtil;
import CyleLia.OperationException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class UpdateListAsync 
  extends Core
  implements RSBOperation
{
  public String info()
  {
    return "<rsb:info desc='" + "Updates a list of records asynchronously." + "'><ns prefix='netsuite' name='http://www.examplesoft.example/ns?NetsuiteOps/v1/'/>" + commonInputs + "<input name='record#' desc='The complete xml entry for a single record.'/>" + "<input name='pusherrors' desc='A boolean indicating if error messages in the response from NetSuite should be pushed instead of thrown as an Exception. This is useful when bulk inserting.' default='false'/>" + optionalInputs + commonOutputs + "</rsb:info>";
  }
  
  public void exec(RSBContext ctx)
    throws RSBException
  {
    this.context = ctx;
    

    checkInput("webservicesurl");
    // At least record index 0 must be present.
    checkInput("record", 0);
    initializeSoap();
    this.soapRequest.setUrl(getWebServicesUrl());
    this.soapRequest.setMethod("asyncUpdateList");
    this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", new Object[] { ctx.getInput("version") }));
    String header = this.soapRequest.getSoapHeader();
    // Added after initializeSoap, so it extends the header that call prepared.
    header = header + "    <platformMsgs:preferences>\r\n" + "      <platformMsgs:ignoreReadOnlyFields>true</platformMsgs:ignoreReadOnlyFields>\r\n" + "    </platformMsgs:preferences>\r\n";
    


    this.soapRequest.setSoapHeader(header);
    if (StringUtil.isEmpty(ctx.getInput("accountid"))) {
      throw new OperationException("An account must be specified in order to login to NetSuite!");
    }
    StringBuilder localStringBuilder = new StringBuilder();
    // The version input is formatted into the URN, so a missing version yields
    // "urn:messages_null...".
    localStringBuilder.append(String.format("    <asyncUpdateList xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n", new Object[] {ctx.getInput("version") }));
    



    for (int k = 0; k < ctx.getInputCount("record"); k++) {
      // Each record string is appended verbatim and must already be valid XML.
      localStringBuilder.append(ctx.getInput("record", k));
    }
    localStringBuilder.append("    </asyncUpdateList>\r\n");
    this.soapRequest.setSoapBody(localStringBuilder.toString());
    


    // This overrides the earlier web-services URL, so the request goes to the SOAP posting URL.
    this.soapRequest.setUrl(getSoapPostingUrl());
    String result = this.soapRequest.executeSoapRequest();
    ResultReader localResultReader = new ResultReader(ctx);
    // The reader's setting is changed only when pusherrors is non-empty.
    if (!StringUtil.isEmpty(ctx.getInput("pusherrors"))) {
      localResultReader.setPushErrors(StringUtil.toBoolean(ctx.getInput("pusherrors"), false));
    }
    Vector localVector1 = new Vector();
    localVector1.add("/envelope/body/asyncupdatelistresponse/asyncstatusresult");
    Vector localVector2 = new Vector();
    localVector2.add("/envelope/body/asyncupdatelistresponse/status/statusdetail");
    Vector localVector3 = new Vector();
    localVector3.add("/envelope/body/asyncupdatelistresponse/asyncstatusresult");
    localResultReader.setPushXPath(localVector3);
    localResultReader.setExceptionXPaths(localVector2);
    localResultReader.readData(result, localVector1);
  }
}
