/*
 * Fetches full records for a caller-given list of references with one getList SOAP call. The
 * inputs are parallel indexed lists of basereftype, type, internalid and optional scriptid, and
 * entry i of each list forms one baseRef element. exec validates the lists and their counts and
 * builds all the baseRef elements. Only then does it set up the SOAP request, send it and read
 * each record in the response.
 */
package belvomex.netsuiteops;

import CyleLia.OperationException;
import CyleLia.TextUtil;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetList extends Core implements RSBOperation {
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='Executes a GetList operation on NetSuite. Used to get information about various types of records such as custom fields.'>");
        sbInfo.append("<ns prefix='netsuite' name='http://www.connector.example/ns?NetsuiteOps/v1/'/>");
        sbInfo.append(commonInputs);
        sbInfo.append("<input name='basereftype#' desc='The type of base reference being used which the Type is a part of. This value must be extended from BaseRef. For instance, RecordRef or CustomizationRef.'/>");
        sbInfo.append("<input name='type#' desc='The type of data to get a list of information about.'/>");
        sbInfo.append("<input name='internalid#' desc='The internalid for the given element we are listing information about.'/>");
        sbInfo.append("<input name='scriptid#' desc='The scriptid for the element we are listing information about.'/>");
        sbInfo.append(commonOptions);
        sbInfo.append("<input name='*' desc='Outputs may vary depending on the specified internalid and basereftype.'/>");
        sbInfo.append(infoTail);
        sbInfo.append("</rsb:info>");

        return sbInfo.toString();
    }

    public void exec(RSBContext context) throws RSBException 
    {
        this.context = context;
        checkInput("webservicesurl");
        checkInput("type",0);
        checkInput("basereftype",0);
        checkInput("internalid",0);
        
        // Mismatched counts stop the operation before any SOAP setup. scriptid is not part of this
        // check, so it may have fewer entries than the other lists.
        if (context.getInputCount("basereftype")!=context.getInputCount("type") || context.getInputCount("basereftype")!=context.getInputCount("internalid"))
            throw new OperationException("The number of inputs for type, baseref, and internalid must all match in order to perform a GetList call.");

        StringBuilder sbFilter = new StringBuilder();
        // Because the counts match, internalid always has an entry at i, but scriptid may not. For
        // example, with two types and one scriptid, the first baseRef gets both attributes and the
        // second gets only internalId, which leaves an empty slot in the format string.
        for (int i=0; i<context.getInputCount("type"); i++)
        {
            String internalId = (context.getInputCount("internalid")>i ? "internalId=\""+TextUtil.xmlEncode(context.getInput("internalid",i))+"\"" : "");
            String scriptId = (context.getInputCount("scriptid")>i ? "scriptId=\""+TextUtil.xmlEncode(context.getInput("scriptid",i))+"\"" : "");
            // basereftype is XML-encoded and then prefixed with platformCore: in xsi:type, so it
            // must name a platformCore type such as RecordRef or CustomizationRef.
            sbFilter.append(String.format(
                    "      <platformMsgs:baseRef xsi:type=\"platformCore:%1$s\" %2$s %3$s type=\"%4$s\"/>\r\n",
                    TextUtil.xmlEncode(context.getInput("basereftype",i)),
                    internalId,
                    scriptId,
                    TextUtil.xmlEncode(context.getInput("type",i))));
        }

        // initializeSoap runs only after the filter is built, so a count mismatch throws before it
        // is reached.
        initializeSoap();
        this.soapRequest.setUrl(getWebServicesUrl());
        this.soapRequest.setMethod("getList");
        this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com",context.getInput("version")));
        String soapBody = "    <platformMsgs:getList>\r\n" + 
                sbFilter.toString() +
                "    </platformMsgs:getList>";
        this.soapRequest.setSoapBody(soapBody);
        this.soapRequest.setUrl(this.getSoapPostingUrl());
        String response = this.soapRequest.executeSoapRequest();

        // Read the records from the getList response.
        Vector<String> xpaths = new Vector<String>();
        xpaths.add("/envelope/body/getlistresponse/readresponselist/readresponse/record");

        ResultReader reader = new ResultReader(context);
        reader.readData(response, xpaths);
    }
}
