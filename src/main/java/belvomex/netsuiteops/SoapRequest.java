/*
 * Builds a SOAP 1.1 envelope, posts it over an HttpConnection and returns the decoded response
 * text. Callers first set the URL, method, method URI, namespaces, header, and either a ready-made
 * body or collected parameters, then call executeSoapRequest. The instance registers itself as the
 * connection's event listener, so during post() the callbacks record the response charset,
 * Set-Cookie values, the server certificate and SSL status strings. executeSoapRequest then reads
 * the charset to decode the response bytes. reset clears most of the collected request state so
 * the instance can be reused.
 */
package belvomex.netsuiteops;

import CyleLia.HttpEventListener;
import CyleLia.HttpConnection;
import CyleLia.StringUtil;
import CyleLia.OperationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;

public class SoapRequest 
  extends Core
  implements HttpEventListener
{
  /**
   * Required by executeSoapRequest, which throws when it is null; each request's HttpConnection is
   * built from it.
   */
  private RSBContext context = null;
  
  /**
   * Bytes handed to the SSL server-authentication callback; null until a connection reports one.
   */
  private byte[] certificate = null;
  /**
   * Filled by fireSSLStatus; reset leaves it in place, so it grows across requests on one
   * instance.
   */
  private Vector sslStatuses = new Vector();
  private String soapHeader = null;
  private String soapBody = null;
  private String methodUri = null;
  private String actionUri = null;
  private String url = null;
  private String method = null;  
  /**
   * Holds verbatim XML strings. The next three lists each hold one single-entry Hashtable per add
   * call, which keeps call order and allows a name to repeat, unlike a single map.
   */
  private Vector rawParameters = new Vector();
  private Vector parameters = new Vector();
  private Vector parametersAfterMethod = new Vector();
  private Vector enclosingParameters = new Vector();
  /**
   * Maps prefix to URI, with "" as the default namespace; a repeated prefix replaces the earlier
   * URI, and Hashtable key order is unspecified, so the attribute order in the envelope may vary.
   */
  private Hashtable namespaces = new Hashtable();
  private Vector responseCookies = new Vector();
  private Hashtable requestCookies = new Hashtable();
  /**
   * Stays empty until fireHeader sees a Content-Type header with a charset part.
   */
  private String responseCharset = "";
  private String defaultCharset = "utf-8";
  private boolean ignoreResponseCharset = false;
  
  public SoapRequest(RSBContext paramContext)
  {
    this.context = paramContext;
  }
  
  /**
   * The envelope is assembled in a StringBuffer in document order: namespace attributes, an
   * optional header, then the body. It is posted as text/xml. A transport failure is turned into
   * an OperationException, and on success the response bytes are decoded to a String.
   */
  public String executeSoapRequest()
    throws RSBException
  {
    if (this.context == null) {
      throw new OperationException("Internal Examplesoft error: ctx is null in call to ExecSoapService");
    }
    HttpConnection localConnection = new HttpConnection(this.context);
    localConnection.addEventListener(this);
    localConnection.setAuthScheme("NONE");
    
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    localStringBuffer.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
    

    // Each entry becomes an xmlns attribute; the "" key gives a plain xmlns="uri" and any other
    // key gives xmlns:prefix="uri".
    Enumeration localEnumeration = this.namespaces.keys();
    while (localEnumeration.hasMoreElements())
    {
      String prefix = (String)localEnumeration.nextElement();
      localStringBuffer.append(" xmlns");
      if (!StringUtil.isEmpty(prefix))
      {
        localStringBuffer.append(":");
        localStringBuffer.append(prefix);
      }
      localStringBuffer.append("=\"");
      localStringBuffer.append((String)this.namespaces.get(prefix));
      localStringBuffer.append("\"");
    }
    localStringBuffer.append(">");
    // The header text is inserted without encoding, so it must already be well-formed XML.
    if (!StringUtil.isEmpty(this.soapHeader))
    {
      localStringBuffer.append("  <soap:Header>\r\n");
      localStringBuffer.append(this.soapHeader);
      localStringBuffer.append("  </soap:Header>\r\n");
    }
    localStringBuffer.append("  <soap:Body>\r\n");
    Enumeration entries;
    // A non-empty preset body wins outright, and every collected parameter, namespace-free method
    // element and enclosing element is then ignored.
    if (!StringUtil.isEmpty(getSoapBody())) {
      localStringBuffer.append(getSoapBody());
    } else {
      // No explicit body: build the method element from the collected parameters
      localStringBuffer.append("<");
      localStringBuffer.append(this.method);
      localStringBuffer.append(" xmlns=\"");
      localStringBuffer.append(this.methodUri);
      localStringBuffer.append("\">");
      
      // These elements sit directly inside the method element, ahead of any enclosing elements.
      entries = this.parametersAfterMethod.elements();
      Hashtable localHashtable;
      while (entries.hasMoreElements())
      {
        localHashtable = (Hashtable)entries.nextElement();
        String name = (String)localHashtable.keys().nextElement();
        String value = (String)localHashtable.get(name);
        // Empty values produce no element, and values are XML-encoded while names are not. For
        // example, method "get", method URI "urn:x" and addParameter("id","5") give <get
        // xmlns="urn:x"><id>5</id></get>.
        if ((value != null) && (!value.equals("")))
        {
          localStringBuffer.append("<");
          localStringBuffer.append(name);
          localStringBuffer.append(">");
          localStringBuffer.append(StringUtil.xmlEncode(value));
          localStringBuffer.append("</");
          localStringBuffer.append(name);
          localStringBuffer.append(">");
        }
      }
      // Opening tags of the enclosing elements, closed again after the parameters
      entries = this.enclosingParameters.elements();
      while (entries.hasMoreElements())
      {
        localHashtable = (Hashtable)entries.nextElement();
        String name = (String)localHashtable.keys().nextElement();
        String attributes = (String)localHashtable.get(name);
        localStringBuffer.append("<");
        localStringBuffer.append(name);
        if (!StringUtil.isEmpty(attributes))
        {
          localStringBuffer.append(" ");
          localStringBuffer.append(attributes);
        }
        localStringBuffer.append(">");
      }
      entries = this.parameters.elements();
      while (entries.hasMoreElements())
      {
        localHashtable = (Hashtable)entries.nextElement();
        String name = (String)localHashtable.keys().nextElement();
        String value = (String)localHashtable.get(name);
        if ((value != null) && (!value.equals("")))
        {
          localStringBuffer.append("<");
          localStringBuffer.append(name);
          localStringBuffer.append(">");
          localStringBuffer.append(StringUtil.xmlEncode(value));
          localStringBuffer.append("</");
          localStringBuffer.append(name);
          localStringBuffer.append(">");
        }
      }
      // Raw strings are appended unencoded after the named parameters, inside the enclosing
      // elements.
      entries = this.rawParameters.elements();
      while (entries.hasMoreElements())
      {
        String rawParameter = (String)entries.nextElement();
        localStringBuffer.append(rawParameter);
      }
      entries = this.enclosingParameters.elements();
      while (entries.hasMoreElements())
      {
        localHashtable = (Hashtable)entries.nextElement();
        String name = (String)localHashtable.keys().nextElement();
        localStringBuffer.append("</");
        localStringBuffer.append(name);
        localStringBuffer.append(">");
      }
      localStringBuffer.append("</");
      localStringBuffer.append(this.method);
      localStringBuffer.append(">");
    }
    localStringBuffer.append("  </soap:Body>\r\n");
    localStringBuffer.append("</soap:Envelope>");
    
    // SOAPAction carries the method name, for example updateList, rather than actionUri.
    localConnection.addHeader("SOAPAction", this.method);
    
    // Cookies go out in Hashtable key order, which is unspecified.
    entries = this.requestCookies.keys();
    while (entries.hasMoreElements())
    {
      String name = (String)entries.nextElement();
      localConnection.addCookie(name, (String)this.requestCookies.get(name));
    }
    localConnection.setHttpVersion("1.0");
    localConnection.setContentType("text/xml; charset=utf-8");
    localConnection.setPostData(localStringBuffer.toString());
    try
    {
      localConnection.post(getUrl());
    }
    catch (Exception localException)
    {
      // Prefer the SOAP fault from the response over the transport error
      String fault = "";
      // If the response text is empty or yields no fault string, the exception's own message is
      // wrapped instead.
      if (!StringUtil.isEmpty(localConnection.getResponseText())) {
        fault = getFaultString(localConnection.getResponseText());
      }
      if (!StringUtil.isEmpty(fault)) {
        throw new OperationException(fault);
      }
      throw new OperationException(StringUtil.getMessage(localException));
    }
    byte[] responseBytes = localConnection.getResponseBytes();
    String response = "";
    // The body is decoded with the declared charset, or as utf-8 when none is declared or
    // ignoreResponseCharset is set. responseCharset is filled by fireHeader while post() runs.
    if ((this.ignoreResponseCharset) || (StringUtil.isEmpty(this.responseCharset))) {
      response = StringUtil.decode(responseBytes, this.defaultCharset);
    } else {
      try
      {
        response = StringUtil.decode(responseBytes, this.responseCharset);
      }
      catch (Exception localException)
      {
        // After a failed decode with the advertised charset, the flag is set. Every later call
        // on this instance then uses the default charset.
        this.ignoreResponseCharset = true;
        response = StringUtil.decode(responseBytes, this.defaultCharset);
      }
    }
    return response;
  }
  
  /**
   * Clears cookies, parameter lists and namespaces, and sets the action URI, header, method,
   * method URI and URL to "". The preset body, response charset, certificate and SSL statuses are
   * not touched.
   */
  public void reset()
  {
    this.responseCookies = new Vector();
    this.requestCookies = new Hashtable();
    setActionUri("");
    setSoapHeader("");
    setMethod("");
    setMethodUri("");
    this.parameters = new Vector();
    this.parametersAfterMethod = new Vector();
    this.rawParameters = new Vector();
    this.enclosingParameters = new Vector();
    setUrl("");
    this.namespaces = new Hashtable();
  }
  
  /**
   * Hashtable rejects null keys and values, so a null name or value throws NullPointerException
   * here rather than when the envelope is built.
   */
  public void addParameter(String paramString1, String paramString2)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put(paramString1, paramString2);
    this.parameters.add(localHashtable);
  }
  
  public void addParameterAfterMethod(String paramString1, String paramString2)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put(paramString1, paramString2);
    this.parametersAfterMethod.add(localHashtable);
  }
  
  /**
   * The string is appended verbatim inside the method element, so it must be complete XML.
   */
  public void addParameter(String paramString)
  {
    this.rawParameters.add(paramString);
  }
  
  /**
   * The second argument is written raw as attribute text after the element name. For example,
   * ("rec","a=\"1\"") opens <rec a="1">.
   */
  public void addEnclosingParameter(String paramString1, String paramString2)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put(paramString1, paramString2);
    this.enclosingParameters.add(localHashtable);
  }
  
  /**
   * An empty prefix is stored under "", the default-namespace key, which avoids a null Hashtable
   * key.
   */
  public void addNamespace(String paramString1, String paramString2)
  {
    if (!StringUtil.isEmpty(paramString1)) {
      this.namespaces.put(paramString1, paramString2);
    } else {
      this.namespaces.put("", paramString2);
    }
  }
  
  public void addNamespace(String paramString)
  {
    this.namespaces.put("", paramString);
  }
  
  public String getSoapHeader()
  {
    return this.soapHeader;
  }
  
  public void setSoapHeader(String paramString)
  {
    this.soapHeader = paramString;
  }
  
  public String getSoapBody()
  {
    return this.soapBody;
  }
  
  public void setSoapBody(String paramString)
  {
    this.soapBody = paramString;
  }
  
  public String getMethod()
  {
    return this.method;
  }
  
  public void setMethod(String paramString)
  {
    this.method = paramString;
  }
  
  public String getMethodUri()
  {
    return this.methodUri;
  }
  
  public void setMethodUri(String paramString)
  {
    this.methodUri = paramString;
  }
  
  public String getActionUri()
  {
    return this.actionUri;
  }
  
  public void setActionUri(String paramString)
  {
    this.actionUri = paramString;
  }
  
  public String getUrl()
  {
    return this.url;
  }
  
  public void setUrl(String paramString)
  {
    this.url = paramString;
  }
  
  public Vector getSslStatus()
  {
    return this.sslStatuses;
  }
  
  public byte[] getCertificate()
  {
    return this.certificate;
  }
  
  public String getResponseCharset()
  {
    return this.responseCharset;
  }
  
  public Vector getResponseCookies()
  {
    return this.responseCookies;
  }
  
  /**
   * A repeated cookie name replaces the earlier value.
   */
  public void addRequestCookies(String paramString1, String paramString2)
  {
    this.requestCookies.put(paramString1, paramString2);
  }
  
  /**
   * These callbacks do nothing; only fireHeader, fireSSLServerAuthentication and fireSSLStatus
   * change state.
   */
  @Override
  public void fireConnectionStatus(String paramString1, int paramInt, String paramString2) {}
  
  public void fireConnected(int paramInt, String paramString) {}
  
  public void fireDisconnected(int paramInt, String paramString) {}
  
  @Override
  public void fireError(int paramInt, String paramString) {}
  
  @Override
  public void fireHeader(String name, String value)
  {
    // For "text/xml; charset=UTF-8", the parts "text/xml" and "charset=UTF-8" are trimmed, and the
    // second splits into exactly two pieces, so responseCharset becomes "UTF-8". Only the first
    // such part is used.
    if ((name.equalsIgnoreCase("content-type")) && (value != null))
    {
      String[] parts = StringUtil.split(value, ";");
      for (int i = 0; i < parts.length; i++)
      {
        String part = parts[i].trim();
        if (part.toLowerCase().startsWith("charset"))
        {
          String[] pair = StringUtil.split(part, "=");
          if (pair.length == 2)
          {
            this.responseCharset = pair[1].trim();
            break;
          }
        }
      }
    }
    else if ((name.equalsIgnoreCase("set-cookie")) && (value != null))
    {
      // Raw Set-Cookie values accumulate across requests until reset.
      this.responseCookies.add(value);
    }
  }
  
  public void fireRedirect(String paramString, boolean[] paramArrayOfBoolean) {}
  
  @Override
  public void fireSSLServerAuthentication(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean)
  {
    // Only the certificate is kept; the boolean array is left untouched.
    this.certificate = paramArrayOfByte;
  }
  
  @Override
  public void fireSSLStatus(String paramString)
  {
    this.sslStatuses.add(paramString);
  }
  
  public void fireSetCookie(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, boolean paramBoolean) {}
  
  @Override
  public void fireStartTransfer(int paramInt) {}
  
  @Override
  public void fireEndTransfer(int paramInt) {}
  
  public void fireStatus(String paramString1, int paramInt, String paramString2) {}
  
  public void fireTransfer(int paramInt, long paramLong, int paramInt1, byte[] paramArrayOfByte) {}
}
