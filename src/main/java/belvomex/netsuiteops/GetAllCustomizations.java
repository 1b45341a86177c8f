/*
 * Lists the customizations of one type in two rounds of SOAP calls: a getCustomizationId call
 * returns references for the chosen customization type, and those references are then sent back in
 * getList calls to fetch the full records. The info method builds the operation's XML description
 * from shared fragments inherited from Core, placed around this operation's own input and output
 * tags. exec stores the context, validates inputs and prepares one SOAP request object. It reuses
 * that object for every call, changing its method, body and URL before each send. The first
 * response is read into a vector of result items, and the batching loop consumes that vector from
 * the front.
 */
package belvomex.netsuiteops;

import CyleLia.OperationException;
import CyleLia.ResultItem;
import CyleLia.TextUtil;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetAllCustomizations extends Core implements RSBOperation 
{
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='Gets information about the customizations specified from NetSuite.'>");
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
        // The context is stored before the inherited helpers run, because they are called without
        // it as an argument.
        this.context = context;
        checkInput("webservicesurl");
        checkInput("customizationtype");
        initializeSoap();

        this.soapRequest.setUrl(getWebServicesUrl());
        this.soapRequest.setMethod("getCustomizationId");
        this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com",context.getInput("version")));
        if (TextUtil.isNullOrEmpty(context.getInput("accountid")))
            throw new OperationException("An account must be specified in order to login to NetSuite!");
        // customizationtype is XML-encoded into the attribute. includeinactives goes through
        // TextUtil.toBoolean with false as the fallback, and Boolean.valueOf turns the result into
        // the text true or false in the body.
        String soapBody = String.format(
                "    <platformMsgs:getCustomizationId>\r\n" +
                "      <platformMsgs:customizationType getCustomizationType=\"%1$s\" />\r\n" +
                "      <platformMsgs:includeInactives>%2$s</platformMsgs:includeInactives>\r\n" +
                "    </platformMsgs:getCustomizationId>\r\n",
                TextUtil.xmlEncode(context.getInput("customizationtype")),
                Boolean.valueOf(TextUtil.toBoolean(context.getInput("includeinactives"),false)));
        this.soapRequest.setSoapBody(soapBody);

        // The URL set earlier is replaced by the posting URL before sending, and the same
        // replacement is made before each getList call below.
        this.soapRequest.setUrl(this.getSoapPostingUrl());
        String response = this.soapRequest.executeSoapRequest();
        // Read result of previous op and build getList message.
        Vector<String> xpaths = new Vector<String>();
        xpaths.add("/envelope/body/getcustomizationidresponse/getcustomizationidresult/customizationreflist/customizationref");

        ResultReader reader = new ResultReader(context);
        // The references gathered here are read back through getResultVector and drive the getList
        // batches below.
        reader.readData(response, xpaths, null, false);

        StringBuilder sbBody = new StringBuilder();
        Vector<ResultItem> refs = reader.getResultVector();
        
        // Request the customizations in batches of at most 25 references.
        while (refs.size()>0)
        {
            // Each pass takes the front reference, appends a baseRef element and removes it.
            // Setting i to 25 ends the pass early when the vector runs dry. For example, 60
            // references give batches of 25, 25 and 10, so three getList calls; with no references
            // the outer loop never runs and no getList call is made.
            for (int i=0; i<25; i++)
            {
                ResultItem bottom = refs.elementAt(0);
                sbBody.append(String.format(
                        "      <platformMsgs:baseRef xsi:type=\"platformCore:CustomizationRef\" internalId=\"%1$s\" scriptId=\"%2$s\" type=\"%3$s\"/>\r\n",
                        bottom.attributes.get("internalId"),
                        bottom.attributes.get("scriptId"),
                        TextUtil.xmlEncode(context.getInput("customizationtype"))));

                refs.removeElementAt(0);
                if (refs.size()==0)
                    i=25;
            }

            soapRequest.setMethod("getList");
            soapBody = "    <platformMsgs:getList>\r\n"
                    + sbBody.toString() + 
                    "    </platformMsgs:getList>";
            soapRequest.setSoapBody(soapBody);
            soapRequest.setUrl(getSoapPostingUrl());
            String strResultXml = soapRequest.executeSoapRequest();
            
            // Removing index 0 before adding keeps exactly one path in the vector: the
            // customizationref path is dropped on the first pass, and the previous record path is
            // replaced on later passes.
            xpaths.remove(0);
            xpaths.add("/envelope/body/getlistresponse/readresponselist/readresponse/record");
            // A fresh reader is made for each batch response instead of reusing the one that holds
            // the references.
            new ResultReader(context).readData(strResultXml, xpaths);

            // The builder is shared across passes, so it must be cleared here; without this, each
            // getList would resend every earlier batch's references.
            sbBody.delete(0,sbBody.length());
        }
    }
}
