/*
 * Sends a caller-written SOAP request to NetSuite and returns the reply either as raw text or
 * split into items. exec first stores pContext in the inherited context field, because the later
 * input reads go through that field. It then adds an XML declaration if one is missing, sets the
 * SOAPAction header and posts the request. If any entityxpath or exceptionxpath inputs are given,
 * ResultReader parses the reply using those paths, the optional base XPath and the list names.
 * Otherwise the whole reply is pushed as one item.
 */
package belvomex.netsuiteops;

import CyleLia.HttpRequest;
import CyleLia.Util;

import java.util.Hashtable;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class ExecuteSoapRequest extends Core implements RSBOperation {
  
  public String info() {
    return "<rsb:info desc='Performs a search on NetSuite.'>" +
    "<ns prefix='netsuite' name='http://www.belvomex.com/ns?NetsuiteOps/v1/'/>" +
    commonInputs +
    "<input name='soaprequest'     desc='The complete SOAP request. This must include the Envelope, Header, and Body.' required='true'/>" +
    "<input name='soapaction'      desc='The soap action to take. For instance, search.' required='true'/>" +
    "<input name='basexpath'       desc='An XPath for pushing globaly useful information such as pagesize and totalrecords. For instance, /envelope/body/searchresponse/searchresult/recordlist/record.'/>" +
    "<input name='entityxpath#'    desc='A list of XPaths to entities that should be pushed on. For instance, /envelope/body/searchresponse/searchresult/.'/>" +
    "<input name='exceptionxpath#' desc='A list of XPaths to exception messages to throw if found. For instance, /envelope/body/searchresponse/searchresult/status/statusdetail.'/>" +
    inputsEnd +
    "<output name='*' desc='Outputs will vary depending on the query.'/>" +
    infoTail +
    "</rsb:info>";
  }

  public void exec(RSBContext pContext) throws RSBException {
          
                context = pContext;

    checkInput("webservicesurl");

    String soap = context.getInput("soaprequest");
    // The check finds "<?xml" anywhere in the text, not only at the start. A request without it
    // gets a UTF-8 declaration prepended.
    if(soap.indexOf("<?xml") == -1) {
      soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + soap;
    }

    HttpRequest req = new HttpRequest(context);

    req.setPostData(soap);
    // The header table is read, changed and written back, so headers the request already had stay
    // next to SOAPAction.
    Hashtable requestHeaders = req.getHeaders();
    requestHeaders.put("SOAPAction", context.getInput("soapaction"));
    req.setHeaders(requestHeaders);

    String returnVal = req.post(getSoapPostingUrl());

    // Parsing runs when either indexed input has at least one value. With only exceptionxpath
    // given, entityXPaths stays empty.
    if(context.getInputCount("entityxpath") > 0 || context.getInputCount("exceptionxpath") > 0) {
      // Get the result xpaths and push on the entities
      java.util.Vector entityXPaths = new java.util.Vector();
      for(int i = 0; i < context.getInputCount("entityxpath"); i++) {
        entityXPaths.add(context.getInput("entityxpath", i));
      }
      java.util.Vector exceptionXPaths = new java.util.Vector();
      for(int i = 0; i < context.getInputCount("exceptionxpath"); i++) {
        exceptionXPaths.add(context.getInput("exceptionxpath", i));
      }
      java.util.Vector listNames = new java.util.Vector();
      if(!Util.isEmpty(context.getInput("listnames"))) {
        // listnames is split on commas and spaces are not trimmed, so "a, b" gives "a" and " b".
        String[] listNameArray = context.getInput("listnames").split(",");
        for(int nameIndex = 0; nameIndex < listNameArray.length; nameIndex++) {
          listNames.add(listNameArray[nameIndex]);
        }
      }
      // Create the ResultReader instance and set the base xpath so the correct attributes are pushed along with the entities
      ResultReader resultReader = new ResultReader(context);
      resultReader.setExceptionXPaths(exceptionXPaths);
      if(!Util.isEmpty(pContext.getInput("basexpath"))) {
        String baseXpath = pContext.getInput("basexpath");
        // A trailing slash is added, so "/envelope/body" becomes "/envelope/body/" before
        // ResultReader gets it.
        if(!baseXpath.endsWith("/")) {
          baseXpath = baseXpath + "/";
        }
        resultReader.setBaseXPath(baseXpath);
      }
      resultReader.setPushAggregates(listNames);
      resultReader.readData(returnVal, entityXPaths, null, true);
    } else {
      // The caller is not using xpaths so just return the entire result
      pContext.setOutput("responsesoap", returnVal);
      pContext.pushItem();
    }
  }
}
