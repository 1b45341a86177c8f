/*
 * Lists the saved searches defined for one search type with a getSavedSearch SOAP call. info
 * describes the searchtype input with its accepted values, plus the shared fragments from Core.
 * exec stores the context, checks inputs and configures the request with the versioned messages
 * namespace. It builds a body whose record element carries the input in its searchType attribute,
 * sends it and reads each recordref from the response.
 */
package belvomex.netsuiteops;

import CyleLia.OperationException;
import CyleLia.TextUtil;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetSavedSearch extends Core implements RSBOperation 
{
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='Performs a GetAll request against NetSuite to get all records in a type of list that cannot be searched.'>");
        sbInfo.append("<ns prefix='netsuite' name='http://www.connector.example/ns?NetsuiteOps/v1/'/>");
        sbInfo.append(commonInputs);
        // The values list only describes the input; exec does not itself compare searchtype
        // against it.
        sbInfo.append("<input name='searchtype' desc='The search type to return saved searches for.' values='account,accountingPeriod," +
        		"appDefinition,appPackage,assemblyItem,bin,budget,calendarEvent,campaign,classification,contact,customer,customerMessage," +
        		"customRecord,department,employee,entityGroup,file,folder,giftCertificate,groupMember,inventoryNumber,item,issue,job," +
        		"location,lotNumberedAssemblyItem,manufacturingCostTemplate,manufacturingOperationTask,manufacturingRouting,message,nexus," +
        		"note,opportunity,otherNameCategory,partner,phoneCall,priceLevel,pricingGroup,projectTask,promotionCode,revRecSchedule," +
        		"revRecTemplate,salesRole,serializedAssemblyItem,solution,siteCategory,subsidiary,supportCase,task,timeBill,topic," +
        		"transaction,vendor'/>");
        sbInfo.append(commonOptions);
        sbInfo.append("<output name='*' desc='Outputs will vary depending on the record being returned.'/>");
        sbInfo.append(infoTail);
        sbInfo.append("</rsb:info>");

        return sbInfo.toString();
    }

    public void exec(RSBContext context) throws RSBException 
    {
        this.context = context;
        checkInput("webservicesurl");
        checkInput("searchtype");
        initializeSoap();

        // build our search filter and send it to NetSuite.
        this.soapRequest.setUrl(getWebServicesUrl());
        this.soapRequest.setMethod("getSavedSearch");
        this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com",context.getInput("version")));

        // Generate the envelope request.
        if (TextUtil.isNullOrEmpty(context.getInput("accountid")))
            throw new OperationException("An account must be specified in order to login to NetSuite!");

        // searchtype is XML-encoded because it lands inside an attribute, while the version input
        // is inserted into the namespace as given.
        String soapBody = String.format(
                "    <getSavedSearch xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n" +
                "      <record searchType=\"%2$s\"/>\r\n" +
                "    </getSavedSearch>\r\n",
                context.getInput("version"),
                TextUtil.xmlEncode(context.getInput("searchtype")));
        this.soapRequest.setSoapBody(soapBody);

        // Execute the request.
        this.soapRequest.setUrl(this.getSoapPostingUrl());
        String response = this.soapRequest.executeSoapRequest();

        //-- Process the result of our search.
        ResultReader reader = new ResultReader(context);
        Vector<String> xpath = new Vector<String>();
        // Each recordref under recordreflist is read as one result. No exception paths are set on
        // the reader for this call.
        xpath.add("/envelope/body/getsavedsearchresponse/getsavedsearchresult/recordreflist/recordref");
        reader.readData(response, xpath);
    }
}
