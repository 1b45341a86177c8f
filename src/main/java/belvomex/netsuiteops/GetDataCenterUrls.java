/*
 * Asks NetSuite which data center serves a given account, through a getDataCenterUrls SOAP call.
 * It does not check a web services URL input. Instead the endpoint host comes from getServiceUrl,
 * and the usesandbox input chooses between the sandbox and production host. info lists the
 * restdomain, webservicesdomain and systemdomain outputs. exec builds the request, sends it and
 * reads the datacenterurls element.
 */
package belvomex.netsuiteops;

import CyleLia.OperationException;
import CyleLia.TextUtil;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetDataCenterUrls extends Core implements RSBOperation 
{
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='Returns the data center urls associated specified user, password, and account.'>");
        sbInfo.append("<ns prefix='netsuite' name='http://www.connector.example/ns?NetsuiteOps/v1/'/>");
        sbInfo.append(commonInputs);
        sbInfo.append(commonOptions);
        sbInfo.append("<output name='restdomain' desc='URL used by external client applications to access NetSuite through a RESTlet.'/>");
        sbInfo.append("<output name='webservicesdomain' desc='URL used by external client applications to access NetSuite through Web services.'/>");
        sbInfo.append("<output name='systemdomain' desc='URL to the NetSuite system domain associated with the given account.'/>");
        sbInfo.append(infoTail);
        sbInfo.append("</rsb:info>");

        return sbInfo.toString();
    }

    public void exec(RSBContext context) throws RSBException 
    {
        this.context = context;
        initializeSoap();

        // usesandbox defaults to false when absent, so production is the fallback. This first URL
        // is replaced below before the request is sent.
        if (TextUtil.toBoolean(context.getInput("usesandbox"),false))
            this.soapRequest.setUrl("https://" + this.getServiceUrl("webservices", true));
        else
            this.soapRequest.setUrl("https://" + this.getServiceUrl("webservices", false));

        this.soapRequest.setMethod("getDataCenterUrls");
        this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com",context.getInput("version")));

        //-- Generate the envelope request.
        if (TextUtil.isNullOrEmpty(context.getInput("accountid")))
            throw new OperationException("An account must be specified in order to login to NetSuite!");

        // The account id is used twice: it must be present for the login check above, and it is
        // also sent, XML-encoded, as the value of the account element.
        String soapBody = String.format(
            "    <getDataCenterUrls xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n" +
            "      <account>%2$s</account>\r\n" +
            "    </getDataCenterUrls>\r\n",
            context.getInput("version"),
            TextUtil.xmlEncode(context.getInput("accountid")));
        this.soapRequest.setSoapBody(soapBody);

        // The final endpoint appends /services/NetSuitePort_ plus the version input to the same
        // host, and the request is sent to this URL.
        if (TextUtil.toBoolean(context.getInput("usesandbox"),false))
            this.soapRequest.setUrl("https://" + this.getServiceUrl("webservices", true) + "/services/NetSuitePort_" + this.context.getInput("version"));
        else
            this.soapRequest.setUrl("https://" + this.getServiceUrl("webservices", false) + "/services/NetSuitePort_" + this.context.getInput("version"));

        // Execute the request.
        String response = this.soapRequest.executeSoapRequest();

        //-- Read in the result of our getDataCenterUrls call, and set context 
        //-- outputs.
        ResultReader reader = new ResultReader(context);
        Vector<String> xpaths = new Vector<String>();
        xpaths.add("/envelope/body/getdatacenterurlsresponse/getdatacenterurlsresult/datacenterurls");
        // Each datacenterurls element at this path is handed to the reader. No exception paths are
        // set for this response.
        reader.readData(response, xpaths);
    }
}
