/*
 * Ends a NetSuite session by posting a SOAP logout request and reading the status from the
 * response. The request is set up by initializeSoap, given the logout method and a URN carrying
 * the version, and sent with an empty logout body. The response is then passed to a ResultReader
 * configured with the status path and the statusdetail exception path.
 */
package belvomex.netsuiteops;

import CyleLia.Utils;
import CyleLia.CoreException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class Logout extends Core implements RSBOperation{

    public String info()
    {
		return "<rsb:info desc='Login to NetSuite.'>" +
                    "<ns prefix='netsuite' name='http://www.belvomex.com/ns?NetsuiteOps/v1/'/>" +
                    Core.commonInputs +
                    infoSection +
                    "<output name='success' desc='A boolean indicating if the logout was successful.' />" +
                    infoTail +
                "</rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException
    {
        this.context = context;
        // The cookies input, such as the one Login outputs, is required. accountid is also
        // required below, although the logout body does not include it.
        checkInput("cookies");
        initializeSoap();
        soapRequest.setMethod("logout");
        soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform." +
                "webservices.netsuite.com", this.context.getInput("version")));
        soapRequest.addNamespace("platformMsgs", String.format("urn:messages_%1$s." +
                "platform.webservices.netsuite.com", this.context.getInput("version")));

        if(Utils.isNullOrEmpty(context.getInput("accountid")))
            throw new CoreException("An accountid must be specified in order to login to NetSuite!");


        String soapbody = "    <logout/>";
        soapRequest.setSoapBody(soapbody);
        soapRequest.setUrl(getSoapPostingUrl());

        String response = soapRequest.executeSoapRequest();
        Vector b = new Vector();
        // The status element is the result path, and its statusdetail child is registered as an
        // exception path. The base path sessionresponse is set on the reader, and readData is
        // called with true as its last argument.
        b.add("/envelope/body/logoutresponse/sessionresponse/status");
        Vector exceptionb = new Vector();
        exceptionb.add("/envelope/body/logoutresponse/sessionresponse/status/statusdetail");
        ResultReader reader = new ResultReader(context);
        reader.setExceptionXPaths(exceptionb);
        reader.setBaseXPath("/envelope/body/logoutresponse/sessionresponse/");
        reader.readData(response, b, null, true);
    }
}
