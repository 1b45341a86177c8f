package netsuitestub;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The stand-in's small XML reader: namespace-aware DOM parsing and lookups by local name, so the
 * prefixes a request uses do not matter.
 */
final class Xml {
  static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  private Xml() {}

  static Element parse(String text) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
      return d.getDocumentElement();
    } catch (Exception e) {
      throw new NsError("INVALID_XML", "The request is not well-formed XML: " + e.getMessage());
    }
  }

  static String local(Node n) {
    String s = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    return s.substring(s.indexOf(':') + 1);
  }

  static List<Element> kids(Element e) {
    List<Element> l = new ArrayList<>();
    if (e != null)
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) l.add((Element) n);
    return l;
  }

  /** The first child element with this local name, compared without case, or null. */
  static Element kid(Element e, String name) {
    for (Element k : kids(e))
      if (local(k).equalsIgnoreCase(name)) return k;
    return null;
  }

  static List<Element> kids(Element e, String name) {
    List<Element> l = new ArrayList<>();
    for (Element k : kids(e))
      if (local(k).equalsIgnoreCase(name)) l.add(k);
    return l;
  }

  static String text(Element e) {
    return e == null ? null : e.getTextContent().trim();
  }

  /** An attribute by local name, not xsi:type nor a namespace declaration; null when absent. */
  static String attr(Element e, String name) {
    if (e == null) return null;
    NamedNodeMap m = e.getAttributes();
    for (int i = 0; i < m.getLength(); i++) {
      Attr a = (Attr) m.item(i);
      if (local(a).equals(name) && !XSI.equals(a.getNamespaceURI()) && !isXmlns(a)) return a.getValue();
    }
    return null;
  }

  static boolean isXmlns(Attr a) {
    return XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) || a.getName().equals("xmlns");
  }

  /** The local part of xsi:type, e.g. "Customer" for "listRel:Customer"; null when absent. */
  static String xsiType(Element e) {
    String t = e == null ? null : e.getAttributeNS(XSI, "type");
    return t == null || t.isEmpty() ? null : t.substring(t.indexOf(':') + 1);
  }

  static String esc(String s) {
    if (s == null) return "";
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&apos;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  /** An element with text, e.g. el("platformCore:code", "X") gives &lt;platformCore:code&gt;X&lt;/...&gt;. */
  static String el(String name, Object text) {
    return "<" + name + ">" + esc(String.valueOf(text)) + "</" + name + ">";
  }
}
