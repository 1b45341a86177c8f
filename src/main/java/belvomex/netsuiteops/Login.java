/*
 * Logs in to NetSuite over SOAP and returns the session cookies as one string. exec checks the
 * required inputs and builds a login request whose namespace URNs carry the version. It fills a
 * passport body with the encoded user, password, account and optional role, then posts it to the
 * SOAP posting URL. Finally it joins the name=value part of each response cookie into the single
 * "cookies" output.
 */
package belvomex.netsuiteops;

import CyleLia.Utils;
import CyleLia.CoreException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class Login extends Core implements RSBOperation{

    public String info()
    {
		return "<rsb:info desc='Login to NetSuite.'>" +
                    "<ns prefix='netsuite' name='http://www.belvomex.com/ns?NetsuiteOps/v1/'/>" +
                    Core.commonInputs +
                    infoSection +
                    "<output name='cookies' desc='The cookies associated witht the NetSuite session.' />" +
                    infoTail +
                "</rsb:info>";
	}

    public void exec(RSBContext context) throws RSBException
    {
        this.context = context;

        // These three inputs are checked before any request is built; accountid is checked on its
        // own later, after the namespaces are set.
        checkInput("user");
        checkInput("password");
        checkInput("webservicesurl");

        soapRequest = new SoapRequest(context);
        soapRequest.reset();
        soapRequest.setMethod("login");
        // The version fills %1$s in each URN. For example, "2013_1" gives
        // "urn:messages_2013_1.platform.webservices.netsuite.com".
        soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform." +
                "webservices.netsuite.com", this.context.getInput("version")));
        soapRequest.addNamespace("platformMsgs", String.format("urn:messages_%1$s." +
                "platform.webservices.netsuite.com", this.context.getInput("version")));
        soapRequest.addNamespace("platformCore", String.format("urn:core_%1$s.platform." +
                "webservices.netsuite.com", this.context.getInput("version")));

        if(Utils.isNullOrEmpty(context.getInput("accountid")))
            throw new CoreException("An accountid must be specified in order to login to NetSuite!");

        // The placeholders are %1$s for the email, %2$s for the password, %3$s for the account and
        // %4$s for the optional role element.
        String soapbody = "    <login>\r\n" +
                "      <platformMsgs:passport>\r\n" +
                "        <platformCore:email>%1$s</platformCore:email>\r\n" +
                "        <platformCore:password>%2$s</platformCore:password>\r\n" +
                "        <platformCore:account>%3$s</platformCore:account>\r\n" +
                "        %4$s\r\n" +
                "      </platformMsgs:passport>\r\n" +
                "    </login>\r\n";
        String role = "";
        // The role element is added only when roleid is given; otherwise %4$s becomes an empty
        // string and leaves a blank line in the passport.
        if(!Utils.isNullOrEmpty(context.getInput("roleid")))
            role = "<platformCore:role internalId=\"" + Utils.xmlEncode(context.getInput("roleid")) + "\"  />";
        
       // Every value is XML-encoded before it is substituted, so characters such as < or & in a
       // password cannot break the body's markup.
       soapbody = String.format(soapbody,
                    Utils.xmlEncode(context.getInput("user")),
                    Utils.xmlEncode(context.getInput("password")),
                    Utils.xmlEncode(context.getInput("accountid")),
                    role);
        soapRequest.setSoapBody(soapbody);
        soapRequest.setUrl(getSoapPostingUrl());

        soapRequest.executeSoapRequest();

        // Only the response cookies are used here; the response body is not read.
        Vector cookies = soapRequest.getResponseCookies();
        String cookieString = "";
        // Each cookie is cut at its first semicolon, e.g. "a=1; Path=/; Secure" becomes "a=1; ".
        // With no cookies the output is an empty string.
        for(int i = 0; i < cookies.size(); i++)
        {
            String cookie = (String)cookies.elementAt(i);
            //Drop everything from the first semicolon on
            if(cookie.indexOf(";") > -1)
                cookieString+= (cookie.substring(0, cookie.indexOf(";")) + "; ");
            else
                cookieString+=(cookie + "; ");
        }
        // Exactly one item is pushed, even when the cookie string is empty.
        context.setOutput("cookies", cookieString);
        context.pushItem();

    }
}
