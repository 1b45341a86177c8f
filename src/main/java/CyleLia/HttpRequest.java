package CyleLia;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;

/**
 * An HttpConnection that posts XML: its content type is "text/xml; charset=utf-8".
 */
public class HttpRequest extends HttpConnection {
    public HttpRequest(RSBContext context) throws RSBException {
        super(context);
        setContentType("text/xml; charset=utf-8");
    }
}
