package CyleLia;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import belvomex.netsuite.RSBException;

/**
 * Reads an XML document (a JDK DOM) at a path of steps: "[n]" is the n-th child element
 * (1-based), a name is the first child element of that name, its prefix aside. So "/[1]" is the
 * root, "/[1]/[2]/name" the child "name" of the root's second child element.
 */
public class XPathReader {
    private Document document;
    private String xpath = "";
    private Element node;
    private boolean resolveOnSet = true;

    /**
     * Takes "ResolveXPathOnSet=true|false": when false, a path is resolved when it is read rather
     * than when it is set.
     */
    public void config(String setting) {
        int eq = setting.indexOf('=');
        String name = eq == -1 ? setting : setting.substring(0, eq).trim();
        if (!name.equalsIgnoreCase("ResolveXPathOnSet"))
            throw new IllegalArgumentException("Unknown setting: " + name);
        resolveOnSet = eq == -1 || Boolean.parseBoolean(setting.substring(eq + 1).trim());
    }

    public void setXml(String xml) throws RSBException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | ParserConfigurationException | IOException e) {
            throw new CoreException("XML error: " + e.getMessage());
        }
        xpath = "";
        node = null;
    }

    public void setXPath(String path) {
        xpath = path;
        node = null;
        if (resolveOnSet)
            current();
    }

    public String getXPath() {
        return xpath;
    }

    /** The name of the current element as written. */
    public String getElementName() {
        return current().getTagName();
    }

    public int getChildCount() {
        return children(current()).size();
    }

    /** The name of the child element at index (0-based). */
    public String getChildName(int index) {
        return children(current()).get(index).getTagName();
    }

    /** All text inside the current element. */
    public String getText() {
        return current().getTextContent();
    }

    /** Attributes without the namespace declarations. */
    public int getAttrCount() {
        return attributes().size();
    }

    /** The local name of the attribute at index (0-based). */
    public String getAttrName(int index) {
        String name = attributes().get(index).getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    public String getAttrValue(int index) {
        return attributes().get(index).getNodeValue();
    }

    private Element current() {
        if (node == null)
            node = resolve(xpath);
        return node;
    }

    private Element resolve(String path) {
        if (document == null)
            throw new IllegalStateException("No XML is set.");
        Node at = document;
        for (String step : path.split("/")) {
            if (step.isEmpty())
                continue;
            ArrayList<Element> list = children(at);
            at = null;
            if (step.startsWith("[") && step.endsWith("]")) {
                int n = Integer.parseInt(step.substring(1, step.length() - 1));
                if (n >= 1 && n <= list.size())
                    at = list.get(n - 1);
            } else {
                for (Element child : list) {
                    String name = child.getTagName();
                    if (name.equals(step) || step.indexOf(':') == -1 && name.substring(name.indexOf(':') + 1).equals(step)) {
                        at = child;
                        break;
                    }
                }
            }
            if (at == null)
                throw new IllegalArgumentException("No element at " + path);
        }
        if (!(at instanceof Element))
            throw new IllegalArgumentException("No element at " + path);
        return (Element) at;
    }

    private static ArrayList<Element> children(Node parent) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                list.add((Element) child);
        }
        return list;
    }

    private ArrayList<Node> attributes() {
        ArrayList<Node> list = new ArrayList<Node>();
        NamedNodeMap map = current().getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            String name = map.item(i).getNodeName();
            if (!name.equals("xmlns") && !name.startsWith("xmlns:"))
                list.add(map.item(i));
        }
        return list;
    }
}
