/*
 * Lists the roles, accounts and data center domains available to a user by calling the NetSuite
 * REST roles endpoint instead of SOAP. exec authenticates with an NLAuth header built from the
 * user and password inputs, parses the JSON reply and pushes one output item per array element. On
 * failure, it tries to read an error message out of the response body and appends it to the thrown
 * exception. getJsonText is the shared helper that reads one value by path and returns an empty
 * string when the value cannot be read.
 */
package belvomex.netsuiteops;

import CyleLia.JsonReader;
import CyleLia.OperationException;
import CyleLia.TextUtil;

import java.util.Hashtable;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBOperation;

public class GetRoles extends Core implements RSBOperation 
{
    public String info() 
    {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<rsb:info desc='Gets the user roles and associated accounts and web service urls for a given user and password.'>");
        sbInfo.append("<ns prefix='netsuite' name='http://www.connector.example/ns?NetsuiteOps/v1/'/>");
        sbInfo.append(commonInputs);
        sbInfo.append("<output name='account_internalid'   desc='The internal id of the account.'/>");
        sbInfo.append("<output name='account_name'         desc='The NetSuite name of the account.'/>");
        sbInfo.append("<output name='role_internalid'      desc='The internal id of the role.'/>");
        sbInfo.append("<output name='role_name'            desc='The NetSuite name for the role.'/>");
        sbInfo.append("<output name='restdomain'           desc='The rest domain on NetSuite.'/>");
        sbInfo.append("<output name='systemdomain'         desc='The system domain on NetSuite.'/>");
        sbInfo.append("<output name='webservicesdomain'    desc='The web services domain on NetSuite.'/>");
        sbInfo.append("</rsb:info>");

        return sbInfo.toString();
    }

    public void exec(RSBContext context) throws RSBException 
    {
        this.context = context;
        checkInput("user");
        checkInput("password");
        checkInput("resturl");
        
        setupHttp();
        // The auth scheme NONE leaves authentication to the NLAuth Authorization header set below.
        this.httpClient.setAuthScheme("NONE");

        JsonReader jsonReader = new JsonReader();
        String emailAddress = context.getInput("user");
        String password = context.getInput("password");
        Hashtable<String,String> headers = new Hashtable<String,String>();
        // The email and signature are placed in the header exactly as given, without any encoding.
        headers.put("Authorization", "NLAuth nlauth_email=" + emailAddress + ", nlauth_signature=" + password);
        this.httpClient.setHeaders(headers);
        
        try
        {
            String response = "";
            response = this.httpClient.get(context.getInput("resturl") + "/rest/roles");
            jsonReader.parse(response);
        }
        catch (Exception ex)
        {
            String errorSubject = "";
            try
            {
                // The body is parsed only when it is non-empty. Any failure while extracting the
                // message is ignored, so the original exception is still the one reported.
                if (!TextUtil.isNullOrEmpty(this.httpClient.getResponseBody()))
                {
                    jsonReader.parse(this.httpClient.getResponseBody());
                    errorSubject = getJsonText(jsonReader, "/json/error/message");
                }
            }
            catch (Exception e) { }
            
            // With no extractable message, the original error text is thrown alone. Otherwise the
            // JSON message follows it after an Inner Exception label.
            if (TextUtil.isNullOrEmpty(errorSubject))
                throw new OperationException(TextUtil.getMessage(ex));
            else
                throw new OperationException(TextUtil.getMessage(ex) + "\r\n Inner Exception: " + errorSubject);
        }
        
        jsonReader.setXPath("/json");
        // getChildCount on /json gives the number of array entries, so a count of zero pushes no
        // items.
        int count = jsonReader.getChildCount();
        for (int i=0; i<count; i++)
        {
            // The JSON paths index from 1, so loop index i maps to [i+1]; for example, the first
            // entry is /json/[1].
            this.context.setOutput("account_internalId", getJsonText(jsonReader, "/json/[" + (i+1) + "]/account/internalId"));
            this.context.setOutput("account_name", getJsonText(jsonReader, "/json/[" + (i+1) + "]/account/name"));
            this.context.setOutput("role_internalId", getJsonText(jsonReader, "/json/[" + (i+1) + "]/role/internalId"));
            this.context.setOutput("role_name", getJsonText(jsonReader, "/json/[" + (i+1) + "]/role/name"));
            this.context.setOutput("restDomain", getJsonText(jsonReader, "/json/[" + (i+1) + "]/dataCenterURLs/restDomain"));
            this.context.setOutput("systemDomain", getJsonText(jsonReader, "/json/[" + (i+1) + "]/dataCenterURLs/systemDomain"));
            this.context.setOutput("webservicesDomain", getJsonText(jsonReader, "/json/[" + (i+1) + "]/dataCenterURLs/webservicesDomain"));
            // Calling pushItem after the seven setOutput calls emits one row per role entry.
            this.context.pushItem();
        }
    }
    
    /**
     * Returns an empty string when the path cannot be read, because any exception is swallowed. A
     * value wrapped in double quotes has the quotes stripped before JSON unescaping; for example,
     * "Admin" in quotes becomes Admin. Unquoted text is only unescaped.
     */
    private String getJsonText(JsonReader sc, String path)
    {
        String text = "";
        try
        {
            sc.setXPath(path);
            text = sc.getText();
            // indexOf returns -1 on empty text, so the short-circuit stops before charAt(-1) is
            // reached.
            if ((text.indexOf("\"")==0) && (text.charAt(text.length()-1)=='"'))
                text = text.substring(1,text.length()-1);
            
            text = TextUtil.unescapeJson(text);
        }
        catch (Exception ex) { }
        
        return text;
    }
}
