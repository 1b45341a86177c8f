package belvomex.netsuite.formatters;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import belvomex.netsuite.RSBException;

/**
 * FLATTENXML(xml [, separator]): the text of every element of an XML value that holds no element,
 * in document order, joined by the separator (a comma by default); blank texts are left out.
 */
public class flattenxml2 extends SqlFunction {
	public flattenxml2() {
		super(1, 2);
	}

	@Override
	protected String apply(String[] a) throws RSBException {
		Node root;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			root = db.parse(new InputSource(new StringReader(a[0]))).getDocumentElement();
		}
		catch (Exception e) {
			throw badArg(a, 0, "well-formed XML");
		}
		StringBuilder b = new StringBuilder();
		flatten(root, a.length > 1 ? a[1] : ",", b);
		return b.toString();
	}

	private static void flatten(Node n, String separator, StringBuilder b) {
		boolean leaf = true;
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				leaf = false;
				flatten(c, separator, b);
			}
		}
		String text = n.getTextContent().trim();
		if (leaf && !text.isEmpty()) {
			b.append(b.length() > 0 ? separator : "").append(text);
		}
	}
}
