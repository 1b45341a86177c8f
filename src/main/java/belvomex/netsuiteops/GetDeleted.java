/*
 * Retrieves records deleted from NetSuite through a getDeleted SOAP call whose filter is supplied
 * whole by the caller. info describes the filter input and the baseref_internalid output. exec
 * validates inputs and wraps the filter in a getDeleted element that carries the versioned
 * messages namespace. It then sends the request and reads each deletedrecord. Status details in
 * the response are registered as exception paths before reading.
 */
package belvomex.netsuiteops;

import CyleLia.OperationException;
import CyleLia.TextUtil;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetDeleted extends Core implements RSBOperation 
{
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='A list of records that have been deleted from NetSuite.'>");
        sbInfo.append("<ns prefix='netsuite' name='http://www.connector.example/ns?NetsuiteOps/v1/'/>");
        sbInfo.append(commonInputs);
        sbInfo.append("<input name='filter' desc='The complete filter to use when seaching for deleted results. Do not include the getDeleted tags.'/>");
        sbInfo.append(commonOptions);
        sbInfo.append("<output name='baseref_internalid' desc='The id of the deleted record.'/>");
        sbInfo.append("<output name='*' desc='Other outputs may also be returned.'/>");
        sbInfo.append(infoTail);
        sbInfo.append("</rsb:info>");

        return sbInfo.toString();
    }

    public void exec(RSBContext context) throws RSBException 
    {
        this.context = context;
        checkInput("webservicesurl");
        checkInput("filter");
        initializeSoap();

        //-- Build and send out our getDeleted call.
        this.soapRequest.setUrl(getWebServicesUrl());
        this.soapRequest.setMethod("getDeleted");
        this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com",context.getInput("version")));

        //-- Generate the envelope request.
        if (TextUtil.isNullOrEmpty(context.getInput("accountid")))
            throw new OperationException("An account must be specified in order to login to NetSuite!");

        // Generate the envelope request.
        StringBuilder sbFilter = new StringBuilder();
        sbFilter.append(String.format("    <getDeleted xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n",
                context.getInput("version")));
        // The filter is inserted verbatim, not XML-encoded, so it must already be well-formed XML
        // for the elements inside getDeleted, without the getDeleted tags themselves; otherwise
        // the envelope sent is malformed.
        sbFilter.append(context.getInput("filter"));
        sbFilter.append("    </getDeleted>\r\n");

        String soapBody = sbFilter.toString();
        this.soapRequest.setSoapBody(soapBody);

        // Execute the request.
        this.soapRequest.setUrl(this.getSoapPostingUrl());
        String response = this.soapRequest.executeSoapRequest();

        //-- Read the result of our getDeleted call.
        ResultReader reader = new ResultReader(context);
        Vector<String> xpaths = new Vector<String>();
        xpaths.add("/envelope/body/getdeletedresponse/getdeletedresult/deletedrecordlist/deletedrecord");
        Vector<String> errorXpath = new Vector<String>();
        // Only the status detail under getdeletedresult is treated as an error location. It is
        // handed to the reader before readData so that it applies to this response.
        errorXpath.add("/envelope/body/getdeletedresponse/getdeletedresult/status/statusdetail");
        
        reader.setExceptionXPaths(errorXpath);
        reader.readData(response, xpaths);
    }
}
