/*
 * Fetches one page of results for an asynchronous NetSuite job through a getAsyncResult SOAP call.
 * info describes the jobid, pageindex and pusherrors inputs alongside the shared fragments from
 * Core. exec validates the URL input, prepares the SOAP request and extends its header with a
 * preferences block. It then builds the body from jobid and pageindex. The response goes to a
 * ResultReader that is configured with separate paths for data rows, pushed rows and error
 * details.
 */
package belvomex.netsuiteops;

import CyleLia.OperationException;
import CyleLia.TextUtil;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetAsyncResults extends Core implements RSBOperation
{
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='Gets information about the results of an asynchronous request.'>");
        sbInfo.append("<ns prefix='netsuite' name='http://www.connector.example/ns?NetsuiteOps/v1/'/>");
        sbInfo.append(commonInputs);
        sbInfo.append("<input name='jobid' desc='The id of the job to retrieve results information about.' required='true'/>");
        sbInfo.append("<input name='pageindex' desc='The index of the page to return results from.' default='1' required='true'/>");
        sbInfo.append("<input name='pusherrors' desc='A boolean indicating if error messages in the response from NetSuite should be pushed instead of thrown as an Exception. This is useful when bulk inserting.' default='true'/>");
        sbInfo.append(commonOptions);
        sbInfo.append(infoTail);
        sbInfo.append("</rsb:info>");
        return sbInfo.toString();
    }

    public void exec(RSBContext context) throws RSBException 
    {
        this.context = context;
        checkInput("webservicesurl");
        initializeSoap();

        this.soapRequest.setUrl(getWebServicesUrl());
        this.soapRequest.setMethod("getAsyncResult");
        this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com",context.getInput("version")));
        // The preferences block is appended to the header the request already holds, so anything
        // placed there before this point is kept. The block sets ignoreReadOnlyFields to true.
        String soapHeader = this.soapRequest.getSoapHeader();
        soapHeader += 
                "    <platformMsgs:preferences>\r\n" +
                "      <platformMsgs:ignoreReadOnlyFields>true</platformMsgs:ignoreReadOnlyFields>\r\n" +
                "    </platformMsgs:preferences>\r\n";
        this.soapRequest.setSoapHeader(soapHeader);

        // Generate the envelope request.
        if (TextUtil.isNullOrEmpty(context.getInput("accountid")))
            throw new OperationException("An account must be specified in order to login to NetSuite!");

        StringBuilder sbRequest = new StringBuilder();
        // This body declares the messages namespace directly on the element, built from the
        // version input.
        sbRequest.append(String.format("    <getAsyncResult xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n",
                        context.getInput("version")));
        // jobid and pageindex are XML-encoded before insertion. Neither is range-checked here, so
        // pageindex is sent exactly as given.
        sbRequest.append(String.format("      <jobId>%1$s</jobId>\r\n", TextUtil.xmlEncode(context.getInput("jobid"))));
        sbRequest.append(String.format("      <pageIndex>%1$s</pageIndex>\r\n", TextUtil.xmlEncode(context.getInput("pageindex"))));
        sbRequest.append("    </getAsyncResult>\r\n");
        this.soapRequest.setSoapBody(sbRequest.toString());

        // Execute the request.
        this.soapRequest.setUrl(this.getSoapPostingUrl());
        String response = this.soapRequest.executeSoapRequest();
        ResultReader reader = new ResultReader(this.context);
        // setPushErrors is called only when pusherrors has a value, with false as the fallback
        // given to TextUtil.toBoolean. When the input is empty, the reader keeps whatever setting
        // it starts with.
        if (!TextUtil.isNullOrEmpty(context.getInput("pusherrors")))
            reader.setPushErrors(TextUtil.toBoolean(context.getInput("pusherrors"),false));
        Vector<String> xpath = new Vector<String>();
        xpath.add("/envelope/body/getasyncresultresponse/asyncresult/writeresponselist/writeresponse");

        // Status details are given to the reader as exception paths. The writeresponse path serves
        // both as the data path and as the push path.
        Vector<String> errorXpath = new Vector<String>();
        errorXpath.add("/envelope/body/getasyncresultresponse/status/statusdetail");

        Vector<String> pxpath = new Vector<String>();
        pxpath.add("/envelope/body/getasyncresultresponse/asyncresult/writeresponselist/writeresponse");
        reader.setPushXPath(pxpath);

        reader.setExceptionXPaths(errorXpath);
        reader.readData(response, xpath);
    }
}
