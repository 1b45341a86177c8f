/*
 * Shared base for the NetSuite operations: it declares their common inputs, checks input values,
 * builds and checks URLs, and prepares the SOAP request. Each exec sets context first, then calls
 * checkInput, then initializeSoap. That call picks cookie or passport authentication and adds the
 * versioned namespaces. The operation then uses getWebServicesUrl and getSoapPostingUrl to address
 * the request. The helpers map proxy option names to numeric codes and read a SOAP fault message.
 */
package belvomex.netsuiteops;

import netsuitecore.XmlReader;
import netsuitecore.InputInfo;
import netsuitecore.HttpConnection;
import netsuitecore.Util;
import netsuitecore.BaseOperation;
import netsuitecore.OperationException;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBException;

public class Core extends BaseOperation {
  protected static final String namespaceInfo = "<ns prefix='netsuite' name='http://www.belvomex.com/ns?NetsuiteOps/v1/'/>";

  /**
   * Declared inputs shared by the operations; version defaults to 2013_1 and feeds every namespace
   * and the posting URL.
   */
  protected static final String commonInputs = "<input name='webservicesurl' desc='The url for the web services the user is connecting to. For example: https://webservices.na1.netsuite.com' />" +
    "<input name='resturl'   desc='The url for the rest domain the user is connecting to. For example: https://rest.na1.netsuite.com' />" +
    "<input name='systemurl' desc='The url for the system domain the user is connecting to. For example: https://system.na1.netsuite.com' />" +
    "<input name='roleid'  desc='The id of the role for the user.' />" +
    "<input name='accountid' desc='The account associated with the user.' />" +
    "<input name='user'      desc='Your netsuite user name.' />" +
    "<input name='password'  desc='Your netsuite password.' />" +
    "<input name='cookies'   desc='Optional cookies to pass to NetSuite in case a session is already established.' />" +
    "<input name='version'  desc='The version of the NetSuite API in usage.' default='2013_1' required='true'/>" +
    "<input name='usesandbox'  desc='A boolean indicating if you would like to use the sandbox.' default='false'/>" + baseInputs + InputInfo.firewallInputs + InputInfo.proxyInputs + InputInfo.proxyAuthInputs + InputInfo.proxySslInputs + InputInfo.sslInputs + InputInfo.timeoutInputs;

  /**
   * Created lazily by initializeSoap and reused by later calls on the same instance; null before
   * that.
   */
  protected SoapRequest soapRequest = null;

  protected String proxyUser = "";
  protected String proxyPassword = "";
  protected String proxyServer = "";

  protected Vector valueList = new Vector();
  protected Hashtable settings = new Hashtable();

  /**
   * Starts without a context; setupHttp replaces it with a connection built from the current
   * context.
   */
  protected HttpConnection httpClient = new HttpConnection();

  /**
   * Static, so shared by all operations: each constructor sets it to empty, and info() strings
   * built after any Core exists end with nothing added here.
   */
  public static String infoTail = BaseOperation.defaultInfoTail;
  
  public Core() { 
    infoTail = "";
    setOutputSSLMsg(false);
  }

  /**
   * Throws when the named input is null or empty; context must already be set, as each exec does
   * first.
   */
  public void checkInput(String name) throws RSBException {
    if (Util.isNullOrEmpty(context.getInput(name)))
      throw new OperationException("Please specify a value for " + name);
  }

  public void checkInput(String name, int idx) throws RSBException {
    if (Util.isNullOrEmpty(context.getInput(name, idx)))
      throw new OperationException("Please specify a value for " + name);
  }
  
  public String getWebServicesUrl() throws RSBException {
    String url = context.getInput("webservicesurl");

    if (url.startsWith("http://"))
      throw new OperationException("An HTTPS url must be used in order to connect to the NetSuite Web Services.");

    if (!url.startsWith("https://"))
      url = "https://"+url;

    if (url.substring(8).indexOf("/")> 0)
      throw new OperationException("Please do not specify any subdirectories in the web services url. Use only the root such as: webservices.na1.netsuite.com.");

    return url;
  }

  public String getSoapPostingUrl() throws RSBException {
    return getWebServicesUrl() + "/services/NetSuitePort_" + context.getInput("version");
  }
  
  protected void setupHttp() throws RSBException {
    httpClient = new HttpConnection(context);
  }
  
  /**
   * Reuses one SoapRequest per instance and calls reset each time; exec methods append to the
   * header built here, so this must run before them.
   */
  public void initializeSoap() throws RSBException {
    if (soapRequest == null)
      soapRequest = new SoapRequest(context);

    soapRequest.reset();
    
    if (!Util.isNullOrEmpty(context.getInput("cookies"))) {
      // Pairs are separated by semicolons and split at the first '=', so a=b=c gives name a and
      // value b=c; items without '=' are skipped.
      String[] cookies = Util.split(context.getInput("cookies"), ";");
      for (int i=0; i<cookies.length; i++) {
        String cookie = cookies[i];
        String name = "";
        String value = "";

        if (cookie.indexOf("=") == -1)
          continue;

        name = cookie.substring(0, cookie.indexOf("="));
        value = cookie.substring(cookie.indexOf("=") + 1);

        soapRequest.addRequestCookies(name, value);
      }
    } else {
      // Without cookies, user, password and accountid are all required and XML-encoded into the
      // passport header; a role element is added only when roleid is set.
      if (Util.isNullOrEmpty(context.getInput("user")) || Util.isNullOrEmpty(context.getInput("password")) || Util.isNullOrEmpty(context.getInput("accountid")))
        throw new OperationException("Please specify the user, password, and accountid to authenticate to NetSuite!");

      String role = "";
      if (!Util.isNullOrEmpty(context.getInput("roleid")))
        role = "      <platformCore:role internalId=\"" + Util.xmlEncode(context.getInput("roleid")) + "\"/>\r\n";

      soapRequest.setSoapHeader(
        String.format("    <platformMsgs:passport>\r\n" +
        "      <platformCore:email>%1$s</platformCore:email>\r\n" +
        "      <platformCore:password>%2$s</platformCore:password>\r\n" +
        "      <platformCore:account>%3$s</platformCore:account>\r\n" +
        "%4$s    </platformMsgs:passport>\r\n",
        Util.xmlEncode(context.getInput("user")), Util.xmlEncode(context.getInput("password")), Util.xmlEncode(context.getInput("accountid")), role)
      );
    }

    // Added on both paths and carry the version, e.g.
    // urn:core_2013_1.platform.webservices.netsuite.com.
    soapRequest.addNamespace("platformMsgs", String.format("urn:messages_%1$s.platform.webservices.netsuite.com", context.getInput("version")));
    soapRequest.addNamespace("platformCore", String.format("urn:core_%1$s.platform.webservices.netsuite.com", context.getInput("version")));
    soapRequest.addNamespace("platformCommon", String.format("urn:common_%1$s.platform.webservices.netsuite.com", context.getInput("version")));

  }
  
  /**
   * Returns the fault text, or an empty string if parsing or reading throws any exception.
   */
  public String getFaultString(String data) {
    String result = "";

    try {
      XmlReader reader = new XmlReader();
      reader.parse(data);
      reader.setXPath("/Envelope/Body/Fault/faultstring");
      result = reader.getText();
    } catch (Exception ex) { }

    return result;
  }

  /**
   * Maps a proxy auth scheme name to 1 through 4 regardless of case; empty or unknown names give
   * 0.
   */
  private static int getProxyAuthScheme(String val) {
    int ret = 0;

    if (!Util.isNullOrEmpty(val)) {
      val = val.toLowerCase();
      if (val.equals("digest"))
        ret = 1;
      else if (val.equals("proprietary")) 
        ret = 2;
      else if (val.equals("none")) 
        ret = 3;
      else if (val.equals("ntlm")) 
        ret = 4;
    }

    return ret;
  }

  /**
   * Maps always, never and tunnel to 1, 2 and 3 regardless of case; anything else gives 0.
   */
  private static int getProxySslType(String val) {
    int ret = 0;

    if (!Util.isNullOrEmpty(val)) {
      val = val.toLowerCase();
      if (val.equals("always"))
        ret = 1;
      else if (val.equals("never"))
        ret = 2;
      else if (val.equals("tunnel"))
        ret = 3;
    }

    return ret;
  }
  
  /**
   * Only the webservices service yields a host, and it is the sandbox host when useSandbox is
   * true; any other name gives an empty string.
   */
  public static String getServiceUrl(String service, boolean useSandbox) {
    String serviceUrl = "";

    if (service.equals("webservices")) {
      if (useSandbox)
        serviceUrl = "webservices.sandbox.netsuite.com";
      else
        serviceUrl = "webservices.netsuite.com";
    }
    
    return serviceUrl;
  }
  
}
