/*
 * Looks up the references of one customization type with a single getCustomizationId SOAP call and
 * outputs them as read. It performs the same first step as the full customization listing but
 * stops there, with no follow-up getList. info describes the customizationtype and
 * includeinactives inputs plus the shared fragments from Core. exec stores the context, validates
 * inputs, configures the request, sends it and passes the response to a ResultReader with the
 * customizationref path.
 */
package belvomex.netsuiteops;

import CyleLia.OperationException;
import CyleLia.TextUtil;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetCustomizationBasicInformation extends Core implements RSBOperation 
{
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='Gets basic information such as internalids for customizations on NetSuite.'>");
        sbInfo.append("<ns prefix='netsuite' name='http://www.connector.example/ns?NetsuiteOps/v1/'/>");
        sbInfo.append(commonInputs);
        sbInfo.append("<input name='customizationtype' desc='The type of customization to get information about.' required='true' default='crmCustomField' values='crmCustomField,customList,customRecordType,entityCustomField,itemCustomField,itemNumberCustomField,itemOptionCustomField,otherCustomField,transactionBodyCustomField,transactionColumnCustomField'/>");
        sbInfo.append("<input name='includeinactives' desc='Boolean indicating if inactive customizations should be included in the response.' default='false'/>");
        sbInfo.append(commonOptions);
        sbInfo.append("<output name='*' desc='Outputs will vary depending on the customizationtype selected.'/>");
        sbInfo.append(infoTail);
        sbInfo.append("</rsb:info>");

        return sbInfo.toString();
    }

    public void exec(RSBContext context) throws RSBException 
    {
        this.context = context;
        checkInput("webservicesurl");
        checkInput("customizationtype");
        initializeSoap();

        this.soapRequest.setUrl(getWebServicesUrl());
        this.soapRequest.setMethod("getCustomizationId");
        this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com",context.getInput("version")));

        // Generate the envelope request.
        if (TextUtil.isNullOrEmpty(context.getInput("accountid")))
            throw new OperationException("An account must be specified in order to login to NetSuite!");

        // customizationtype is XML-encoded into the attribute. includeinactives becomes the text
        // true or false, defaulting to false through the fallback given to TextUtil.toBoolean.
        String soapBody = String.format(
                "    <platformMsgs:getCustomizationId>\r\n" +
                "      <platformMsgs:customizationType getCustomizationType=\"%1$s\" />\r\n" +
                "      <platformMsgs:includeInactives>%2$s</platformMsgs:includeInactives>\r\n" +
                "    </platformMsgs:getCustomizationId>\r\n",
                TextUtil.xmlEncode(context.getInput("customizationtype")),
                Boolean.valueOf(TextUtil.toBoolean(context.getInput("includeinactives"),false)));
        this.soapRequest.setSoapBody(soapBody);

        // Execute the request.
        this.soapRequest.setUrl(this.getSoapPostingUrl());
        String response = this.soapRequest.executeSoapRequest();

        // Read the result of the getCustomizationId call.
        Vector<String> xpaths = new Vector<String>();
        xpaths.add("/envelope/body/getcustomizationidresponse/getcustomizationidresult/customizationreflist/customizationref");

        ResultReader reader = new ResultReader(context);
        // The two-argument readData is used here, and nothing is read back from the reader
        // afterwards, so the response's customizationref elements are the operation's only result.
        reader.readData(response, xpaths);
    }
}
