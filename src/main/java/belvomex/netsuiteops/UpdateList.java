/*
 * Sends a synchronous updateList SOAP call carrying every record input as raw XML, then hands the
 * response to a ResultReader. exec validates the inputs, lets Core's initializeSoap prepare the
 * shared soapRequest, and appends a preference to ignore read-only fields to its header. It then
 * builds the body by hand and posts to the SOAP posting URL. Each write response's baseref is read
 * as data, status details are given as exception paths, and each write response is used as the
 * push path.
 */
package belvomex.netsuiteops;

import CyleLia.StringUtil;
import CyleLia.OperationException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class UpdateList 
  extends Core
  implements RSBOperation
{
  public String info()
  {
    // The description text is returned as written and is not used by exec.
    return "<rsb:info desc='" + "Inserts a list of records." + "'><ns prefix='netsuite' name='http://www.examplesoft.example/ns?NetsuiteOps/v1/'/>" + commonInputs + "<input name='record#' desc='The complete xml entry for a single record.'/>" + optionalInputs + "<input name='pusherrors' desc='A boolean indicating if error messages in the response from NetSuite should be pushed instead of thrown as an Exception. This is useful when bulk inserting.' default='false'/>" + "<output name='baseref_internalid' desc='The id of the deleted record.'/>" + "<output name='*' desc='Other outputs may also be returned.'/>" + commonOutputs + "</rsb:info>";
  }
  
  public void exec(RSBContext ctx)
    throws RSBException
  {
    this.context = ctx;
    

    checkInput("webservicesurl");
    // Requires at least record index 0 before anything is built.
    checkInput("record", 0);
    initializeSoap();
    this.soapRequest.setUrl(getWebServicesUrl());
    this.soapRequest.setMethod("updateList");
    this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", new Object[] { ctx.getInput("version") }));
    String header = this.soapRequest.getSoapHeader();
    // Appended to whatever header initializeSoap left, so initializeSoap must run first.
    header = header + "    <platformMsgs:preferences>\r\n" + "      <platformMsgs:ignoreReadOnlyFields>true</platformMsgs:ignoreReadOnlyFields>\r\n" + "    </platformMsgs:preferences>\r\n";
    


    this.soapRequest.setSoapHeader(header);
    if (StringUtil.isEmpty(ctx.getInput("accountid"))) {
      throw new OperationException("An account must be specified in order to login to NetSuite!");
    }
    StringBuilder localStringBuilder = new StringBuilder();
    // Because a preset body is set, SoapRequest ignores its parameter lists. A missing version
    // formats as "null" inside the namespace URN.
    localStringBuilder.append(String.format("    <updateList xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n", new Object[] {ctx.getInput("version") }));
    



    for (int k = 0; k < ctx.getInputCount("record"); k++) {
      // Records are concatenated unencoded, so each must be well-formed XML.
      localStringBuilder.append(ctx.getInput("record", k));
    }
    localStringBuilder.append("    </updateList>\r\n");
    this.soapRequest.setSoapBody(localStringBuilder.toString());
    


    // This replaces the web-services URL set earlier, so the post goes to the SOAP posting URL.
    this.soapRequest.setUrl(getSoapPostingUrl());
    String result = this.soapRequest.executeSoapRequest();
    ResultReader localResultReader = new ResultReader(ctx);
    // setPushErrors is only called for a non-empty input; toBoolean falls back to false.
    if (!StringUtil.isEmpty(ctx.getInput("pusherrors"))) {
      localResultReader.setPushErrors(StringUtil.toBoolean(ctx.getInput("pusherrors"), false));
    }
    Vector localVector1 = new Vector();
    localVector1.add("/envelope/body/updatelistresponse/writeresponselist/writeresponse/baseref");
    Vector localVector2 = new Vector();
    localVector2.add("/envelope/body/updatelistresponse/writeresponselist/writeresponse/status/statusdetail");
    Vector localVector3 = new Vector();
    localVector3.add("/envelope/body/updatelistresponse/writeresponselist/writeresponse");
    localResultReader.setPushXPath(localVector3);
    localResultReader.setExceptionXPaths(localVector2);
    localResultReader.readData(result, localVector1);
  }
}
