/*
 * Runs a NetSuite search. It adds search preferences built from the paging inputs to the SOAP
 * header and sends the caller's query as the SOAP body to the posting URL. It then hands the
 * response to ResultReader with the search-row and record paths as row sources and the
 * status-detail path as the exception path.
 */
package belvomex.netsuiteops;

import CyleLia.CoreUtils;
import CyleLia.CoreException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class Search extends Core implements RSBOperation {

  /**
   * Describes the operation's inputs and outputs as rsb:info markup; exec reads the same input
   * names.
   */
  public String info() {
    return "<rsb:info desc='Performs a search on NetSuite.'>" + 
      "<ns prefix='netsuite' name='http://www.provider.example/ns?NetsuiteOps/v1/'/>" +
      Core.commonInputs +
      "<input name='query' desc='The complete search query to submit to NetSuite. Do not include the soap Body tags.' required='true'/>" +
      "<input name='limit' desc='The maximum number of results to retrieve from NetSuite.'/>" + 
      "<input name='pagesize' desc='The pagesize for each result set.' default='1000'/>" + 
      "<input name='bodyfieldsonly' desc='A boolean determining if only body fields should be returned. Set this to false to return elements on line items.' default='true'/>" +
      "<input name='listnames' desc='A comma separated list of listnames to append to the output.'/>" +
      "<input name='tablename' desc='The name of the table being queried. This will be reflected in part of the aggregate output.'/>" +
      commonOutputs +
      "<output name='*' desc='Outputs will vary depending on the query.'/>" +
      infoTail +
      "</rsb:info>";
  }

  public void exec(RSBContext pContext) throws RSBException {
    this.context = pContext;
    this.checkInput("webservicesurl");
    // soapRequest is used only after initializeSoap, and its existing header is extended below
    // rather than replaced.
    this.initializeSoap();

	String lSoapHeader = this.soapRequest.getSoapHeader();

    // get the limit
    int limit = 0;
    // A missing or non-numeric limit stays 0 and is passed to ResultReader unchanged.
    if (!CoreUtils.isNullOrEmpty(pContext.getInput("limit")) && CoreUtils.isNumeric(pContext.getInput("limit"))) {
        limit = CoreUtils.toInt(pContext.getInput("limit"));
    }

    int pagesize = 1000;
    // The page size is checked and fitted to the limit only when a pagesize input is given;
    // without it the page stays 1000 whatever the limit.
    if (!CoreUtils.isNullOrEmpty(pContext.getInput("pagesize")) && CoreUtils.isNumeric(pContext.getInput("pagesize"))) {
        pagesize = CoreUtils.toInt(pContext.getInput("pagesize"));
        if (pagesize < 10 || pagesize > 1000) {
            throw new CoreException("The pagesize for searches must be at least 10 and can be no greater than 1000.");
        }
        // Examples with pagesize 1000: limit 50 gives pages of 50, limit 5 gives 10, the smallest
        // allowed, and limit 0 leaves 1000.
        if (limit < pagesize && limit > 10) {
            pagesize = limit;
        } else if (limit < pagesize && limit <= 10 && limit > 0) {
            pagesize = 10;
        }

    }

    String bodyFieldsOnly = "";
    // The element is sent only when bodyfieldsonly is false, so the default of true sends nothing.
    if (!CoreUtils.toBoolean(pContext.getInput("bodyfieldsonly"), true)) {
        bodyFieldsOnly = "      <platformMsgs:bodyFieldsOnly>false</platformMsgs:bodyFieldsOnly>\r\n";
    }

	String searchPreferences = "    <platformMsgs:searchPreferences>\r\n" + 
		"      <platformMsgs:pageSize>" + pagesize + "</platformMsgs:pageSize>\r\n" +
		"      <platformMsgs:disableSystemNotesForCustomFields>true</platformMsgs:disableSystemNotesForCustomFields>\r\n" +
		"%1$s" +
		 "    </platformMsgs:searchPreferences>\r\n";

    // %1$s becomes the bodyFieldsOnly line or nothing.
    searchPreferences = String.format(searchPreferences, bodyFieldsOnly);
  	String soapHeader = lSoapHeader + searchPreferences;

    this.soapRequest.setSoapHeader(soapHeader);
	this.soapRequest.setMethod("search");

    this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", pContext.getInput("version")));
    this.soapRequest.setSoapBody(pContext.getInput("query"));

    this.soapRequest.setUrl(this.getSoapPostingUrl());

    String lResponseBody = this.soapRequest.executeSoapRequest();

    Vector lPath = new Vector();
    // Two row layouts are read: search rows under basic, and full records.
    lPath.add("/envelope/body/searchresponse/searchresult/searchrowlist/searchrow/basic");
    lPath.add("/envelope/body/searchresponse/searchresult/recordlist/record");

    Vector lExceptionPaths = new Vector();
    lExceptionPaths.add("/envelope/body/searchresponse/searchresult/status/statusdetail");

    Vector lListNames = new Vector();
    if (!CoreUtils.isNullOrEmpty(pContext.getInput("listnames"))) {
        // Names are split on commas without trimming, so "a, b" yields "a" and " b".
        String[] lSplitListNames = pContext.getInput("listnames").split(",");
        for (int i = 0; i < lSplitListNames.length; i++) {
            lListNames.add(lSplitListNames[i]);
        }
    }

    ResultReader lReader = new ResultReader(pContext);
    if (!CoreUtils.isNullOrEmpty(pContext.getInput("pushexactnetsuiteaggregates"))) {
        lReader.setPushExactNetsuiteAggregates(CoreUtils.toBoolean(pContext.getInput("pushexactnetsuiteaggregates"),false));
    }
    lReader.setExceptionXPaths(lExceptionPaths);
    lReader.setLimit(limit);
    lReader.setBaseXPath("/envelope/body/searchresponse/searchresult/");
    lReader.setTableName(pContext.getInput("tablename"));
    lReader.setPushAggregates(lListNames);
    lReader.readData(lResponseBody, lPath, null, true);
  }
}
