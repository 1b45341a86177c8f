package netsuitecore;

import belvomex.netsuite.RSBException;

/**
 * An XPathReader under the name the SOAP operations use: paths go by local names, so
 * "/Envelope/Body/Fault/faultstring" finds "soapenv:Envelope/soapenv:Body/soapenv:Fault/faultstring".
 */
public class XmlReader extends CyleLia.XPathReader {
    public void parse(String xml) throws RSBException {
        setXml(xml);
    }
}
