package netsuitecore;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;

/**
 * CyleLia.HttpConnection under the name the SOAP operations import.
 */
public class HttpConnection extends CyleLia.HttpConnection {
    public HttpConnection() {
    }

    public HttpConnection(RSBContext context) throws RSBException {
        super(context);
    }
}
