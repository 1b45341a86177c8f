package CyleLia;

import belvomex.netsuite.RSBException;

/**
 * An {@link XPathReader} set up by option, value and appended path, as an aggregate's XML is
 * handed to the request builders.
 */
public class XmlBuilder extends XPathReader {
    public void setOption(String setting) {
        config(setting);
    }

    public void setValue(String xml) throws RSBException {
        setXml(xml);
    }

    /** Extends the current path by the given steps, e.g. "/[1]". */
    public void appendPath(String path) {
        setXPath(getXPath() + path);
    }
}
