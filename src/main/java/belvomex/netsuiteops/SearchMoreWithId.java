/*
 * Fetches a further page of an earlier NetSuite search by search id and page index. It adds search
 * preferences to the SOAP header and sends a searchMoreWithId body. It then reads the rows from
 * the response with ResultReader, using the searchMoreWithId response paths.
 */
package belvomex.netsuiteops;

import CyleLia.CoreUtils;
import CyleLia.CoreException;

import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class SearchMoreWithId extends Core implements RSBOperation {

  /**
   * Lists the declared inputs; exec reads the search id and page index under the names "searchId"
   * and "pageIndex".
   */
  public String info() {
    return "<rsb:info desc='Gets more results from NetSuite given a search id and the page index to start searching on.'>" + 
      "<ns prefix='netsuite' name='http://www.provider.example/ns?NetsuiteOps/v1/'/>" +
      Core.commonInputs +
      "<input name='limit' desc='The maximum number of results to retrieve from NetSuite.'/>" + 
      "<input name='pagesize' desc='The pagesize for each result set.' default='1000'/>" + 
      "<input name='limit' desc='The total number of results to return.'/>" + 
      "<input name='searchid' desc='The id of the search to continue returning results from.' required='true' />" +
      "<input name='pageindex' desc='The index of the page to return results from.' required='true'/>" +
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
    this.initializeSoap();

    String lSoapHeader = this.soapRequest.getSoapHeader();


    // get the limit
    int limit = 0;
    // A missing or non-numeric limit stays 0 and is passed to ResultReader unchanged.
    if (!CoreUtils.isNullOrEmpty(pContext.getInput("limit")) && CoreUtils.isNumeric(pContext.getInput("limit"))) {
        limit = CoreUtils.toInt(pContext.getInput("limit"));
    }

    int pagesize = 1000;
    // As in a search, the page is fitted only when pagesize is given, but here it shrinks only for
    // a limit above 10: limit 50 with pagesize 1000 gives 50, while limit 5 leaves 1000.
    if (!CoreUtils.isNullOrEmpty(pContext.getInput("pagesize")) && CoreUtils.isNumeric(pContext.getInput("pagesize"))) {
        pagesize = CoreUtils.toInt(pContext.getInput("pagesize"));
        if (pagesize < 10 || pagesize > 1000) {
            throw new CoreException("The pagesize for searches must be at least 10 and can be no greater than 1000.");
        }
        if (limit < pagesize && limit > 10 && limit > 0) {
            pagesize = limit;
        }
    }

    // Unlike a search, no bodyFieldsOnly preference is sent.
    String searchPreferences = "    <platformMsgs:searchPreferences>\r\n" +
        "      <platformMsgs:pageSize>" + pagesize + "</platformMsgs:pageSize>\r\n" +
        "      <platformMsgs:disableSystemNotesForCustomFields>true</platformMsgs:disableSystemNotesForCustomFields>\r\n" +
        "    </platformMsgs:searchPreferences>\r\n";
    
    String soapHeader = lSoapHeader + searchPreferences;

    this.soapRequest.setSoapHeader(soapHeader);
    this.soapRequest.setUrl(this.getWebServicesUrl());

    this.soapRequest.setMethod("searchMoreWithId");
    this.soapRequest.setMethodUri(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", pContext.getInput("version")));
    // searchmorewithid
    
    String lBody = "    <searchMoreWithId xmlns=\"urn:messages_%3$s.platform.webservices.netsuite.com\">\r\n" + 
        "      <searchId>%1$s</searchId>\r\n" +
        "      <pageIndex>%2$s</pageIndex>\r\n" +
        "    </searchMoreWithId>\r\n";

    // The first argument fills searchId, the second pageIndex and the third the version.
    lBody = String.format(lBody,
        pContext.getInput("searchId"),
        pContext.getInput("pageIndex"), pContext.getInput("version"));

    this.soapRequest.setSoapBody(lBody);
    this.soapRequest.setUrl(this.getSoapPostingUrl());

    String lResponseBody = this.soapRequest.executeSoapRequest();

    Vector lPath = new Vector();
    // The same row and status paths as a search, under the searchmorewithidresponse element.
    lPath.add("/envelope/body/searchmorewithidresponse/searchresult/searchrowlist/searchrow/basic");
    lPath.add("/envelope/body/searchmorewithidresponse/searchresult/recordlist/record");

    Vector lExceptionPaths = new Vector();
    lExceptionPaths.add("/envelope/body/searchmorewithidresponse/searchresult/status/statusdetail");

    Vector lListNames = new Vector();
    if (!CoreUtils.isNullOrEmpty(pContext.getInput("listnames"))) {
        // Names are split on commas without trimming.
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
    lReader.setBaseXPath("/envelope/body/searchmorewithidresponse/searchresult/");
    lReader.setTableName(pContext.getInput("tablename"));
    lReader.setPushAggregates(lListNames);
    lReader.readData(lResponseBody, lPath, null, true);
  }
}
