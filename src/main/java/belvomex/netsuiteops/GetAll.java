/*
 * Fetches all records of one NetSuite record type with a getAll SOAP call and pushes each returned
 * record. exec requires webservicesurl, recordtype and a non-empty accountid. It builds the body
 * with the version in the message namespace, posts it to the SOAP posting URL and reads each
 * record node at a fixed XPath.
 */
package belvomex.netsuiteops;

import CyleLia.CoreException;
import CyleLia.Util;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetAll extends Core implements RSBOperation {
	
	public GetAll()
	{
	}

	public String info()
	{
		return "<rsb:info desc='Performs a GetAll request against NetSuite to get all records in a type of list that cannot be searched.'>" +
		"<ns prefix='netsuite' name='http://www.belvomex.com/ns?NetsuiteOps/v1/'/>" +
		commonInputs +
		"<input name='recordtype' desc='The type of record to return all results from.'/>" +
		inputsEnd +
		"<output name='*' desc='Outputs will vary depending on the record being returned.'/>"+
		infoTail +
		"</rsb:info>";
	}

	public void exec(RSBContext pContext) throws RSBException 
	{
    context = pContext;

		// Check for any necessary inputs
		checkInput("webservicesurl");
		checkInput("recordtype");

		// Now setup the soap request
		initializeSoap();
		// Before the request is sent, this URL is replaced by getSoapPostingUrl().
		soapRequest.setUrl(getWebServicesUrl());
		soapRequest.setMethod("getAll");
		soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", pContext.getInput("version")));

		// Create the SOAP request body
		if(Util.isEmpty(pContext.getInput("accountid")))
			throw new CoreException("An account must be specified in order to login to NetSuite!");

		// recordtype is XML-encoded, so quotes or ampersands cannot break the recordType
		// attribute. The version goes into both namespace strings without encoding.
		String soapBody = String.format(
		  "    <getAll xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n" +
		  "      <record recordType=\"%2$s\"/>\r\n" +
		  "    </getAll>\r\n",
		  pContext.getInput("version"),
		  Util.xmlEncode(pContext.getInput("recordtype")));
		soapRequest.setSoapBody(soapBody);

		// Retrieve the SOAP response
		soapRequest.setUrl(getSoapPostingUrl());
		String xmlResponse = soapRequest.executeSoapRequest();

		// Read the result
		ResultReader rr = new ResultReader(pContext);
		java.util.Vector xPaths = new java.util.Vector();
		xPaths.add("/envelope/body/getallresponse/getallresult/recordlist/record");
		rr.readData(xmlResponse, xPaths);
	}
	
	
}
