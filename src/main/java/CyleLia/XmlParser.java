/*
 * Parses a complete XML text with a non-namespace-aware JDK SAX parser and turns its events into
 * calls on an XmlParserListener through the inner Handler. Handler also fills the outer attribute
 * arrays for each start tag, so the attribute getters are meant to be called from inside
 * fireStartElement and describe the element just started. Set the listener and validation before
 * calling parse or input. A parse error is first reported to the listener, if there is one, and
 * then thrown as CoreException.
 */
package CyleLia;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

import belvomex.netsuite.RSBException;

/**
 * A push parser: reads a whole XML document (JDK SAX underneath) and hands its events to an
 * {@link XmlParserListener}. Names come as written, prefix included; namespace declarations are
 * reported as attributes too; malformed XML throws.
 */
public class XmlParser {
    /**
     * May stay null: every event call checks for it, so the text is still parsed and errors still
     * throw.
     */
    private XmlParserListener listener;
    private boolean validate = false;

    /**
     * These three parallel arrays share an index. They are replaced at each start tag, keep the
     * last start tag's attributes until the next one, and are emptied at endDocument.
     */
    private String[] attrPrefixes = new String[0];
    private String[] attrNames = new String[0];
    private String[] attrValues = new String[0];

    public void setListener(XmlParserListener listener) {
        this.listener = listener;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * This parser keeps no DOM (XPathReader is the DOM reader), so only false is accepted.
     */
    public void setBuildDom(boolean buildDom) {
        if (buildDom)
            throw new IllegalArgumentException("XmlParser builds no DOM.");
    }

    public void input(String xml) throws RSBException {
        parse(xml);
    }

    /**
     * Parses the whole text, firing the listener's events; exceptions of the listener pass through.
     */
    public void parse(String xml) throws RSBException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespaces off, each qName keeps its prefix and xmlns attributes stay in
            // Attributes, so Handler has to resolve URIs itself from its scope list.
            factory.setNamespaceAware(false);
            factory.setValidating(validate);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = factory.newSAXParser();
            Handler handler = new Handler();
            // Without registering the handler as lexical handler, SAX never calls comment(), and
            // comments would silently disappear.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            parser.parse(new InputSource(new StringReader(xml)), handler);
        } catch (SAXParseException e) {
            String message = "XML error at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
            if (listener != null)
                listener.fireError(e.getLineNumber(), message);
            throw new CoreException(message);
        } catch (SAXException | ParserConfigurationException | IOException e) {
            throw new CoreException("XML error: " + e.getMessage());
        }
    }

    public int getAttributeCount() {
        return attrNames.length;
    }

    /** The local name; for a declaration "xmlns:p" it is "p", for "xmlns" it is "xmlns". */
    public String getAttributeName(int index) {
        return attrNames[index];
    }

    /** The prefix, or "" when there is none. */
    public String getAttributePrefix(int index) {
        return attrPrefixes[index];
    }

    public String getAttributeValue(int index) {
        return attrValues[index];
    }

    /** The value of the attribute of that local name on the current element, or null. */
    public String getAttribute(String name) {
        for (int i = 0; i < attrNames.length; i++) {
            if (attrNames[i].equals(name))
                return attrValues[i];
        }
        return null;
    }

    private static String prefixOf(String qName) {
        // "ns:item" gives "ns"; "item" gives "".
        int colon = qName.indexOf(':');
        return colon == -1 ? "" : qName.substring(0, colon);
    }

    private static String localOf(String qName) {
        // indexOf returns -1 when there is no colon, so "item" stays "item" and "ns:item" gives
        // "item".
        return qName.substring(qName.indexOf(':') + 1);
    }

    /**
     * Turns SAX events into listener events. Text is gathered and fired once before the next
     * event; namespace URIs are resolved from the declarations in scope.
     */
    private class Handler extends DefaultHandler2 {
        private final StringBuilder text = new StringBuilder();
        /** Declarations in scope as prefix, uri pairs; declared counts how many each open element added. */
        private final ArrayList<String[]> scope = new ArrayList<String[]>();
        private final ArrayList<Integer> declared = new ArrayList<Integer>();
        /**
         * Reset at each start tag, then set by text or by a child's end tag, so "<a/>" and
         * "<a></a>" end with isEmpty true while "<a><b/></a>" does not. Comments and processing
         * instructions do not set it.
         */
        private boolean hasContent = false;

        private void flush() {
            // SAX may split one run of text across several characters() calls; they are joined
            // here and fired once.
            if (text.length() > 0) {
                String value = text.toString();
                text.setLength(0);
                if (listener != null)
                    listener.fireCharacters(value.getBytes(StandardCharsets.UTF_8));
            }
        }

        private String uriOf(String qName) {
            String prefix = prefixOf(qName);
            // The search runs from the newest entry so the innermost declaration wins: with outer
            // xmlns:p="u1" and inner xmlns:p="u2", "p:x" inside resolves to u2. An undeclared
            // prefix gives "".
            for (int i = scope.size() - 1; i >= 0; i--) {
                if (scope.get(i)[0].equals(prefix))
                    return scope.get(i)[1];
            }
            return "";
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            flush();
            int count = attributes.getLength();
            attrPrefixes = new String[count];
            attrNames = new String[count];
            attrValues = new String[count];
            int added = 0;
            for (int i = 0; i < count; i++) {
                String name = attributes.getQName(i);
                attrPrefixes[i] = prefixOf(name);
                attrNames[i] = localOf(name);
                attrValues[i] = attributes.getValue(i);
                // For "xmlns", prefixOf returns "" and localOf returns "xmlns", so the name itself
                // is tested to recognise a default declaration, which is stored under prefix "".
                if (name.equals("xmlns") || attrPrefixes[i].equals("xmlns")) {
                    String prefix = name.equals("xmlns") ? "" : attrNames[i];
                    scope.add(new String[] { prefix, attrValues[i] });
                    added++;
                    if (listener != null)
                        listener.fireStartPrefixMapping(prefix, attrValues[i]);
                }
            }
            // A count is pushed for every element, zero included, so endElement always pops its
            // own element's count.
            declared.add(added);
            hasContent = false;
            if (listener != null)
                listener.fireStartElement(uriOf(qName), localOf(qName), qName, false);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            flush();
            if (listener != null)
                listener.fireEndElement(uriOf(qName), localOf(qName), qName, !hasContent);
            hasContent = true;
            int added = declared.remove(declared.size() - 1);
            // Mappings are removed newest first, the reverse of the order in which they were
            // added.
            for (int i = 0; i < added; i++) {
                String[] mapping = scope.remove(scope.size() - 1);
                if (listener != null)
                    listener.fireEndPrefixMapping(mapping[0]);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
            hasContent = true;
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            flush();
            if (listener != null)
                listener.fireIgnorableWhitespace(new String(ch, start, length));
        }

        @Override
        public void processingInstruction(String target, String data) {
            flush();
            if (listener != null)
                listener.firePI(data == null || data.isEmpty() ? target : target + " " + data);
        }

        @Override
        public void comment(char[] ch, int start, int length) {
            flush();
            if (listener != null)
                listener.fireComment(new String(ch, start, length));
        }

        @Override
        public void endDocument() {
            flush();
            attrPrefixes = attrNames = attrValues = new String[0];
        }

        /** External DTDs and entities are not fetched. */
        @Override
        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
            // Every external entity or DTD reads as empty text, so nothing is loaded from outside
            // the given string.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            // When not validating, recoverable errors such as validity errors are ignored. Fatal
            // errors still end the parse through DefaultHandler's fatalError.
            if (validate)
                throw e;
        }
    }
}
