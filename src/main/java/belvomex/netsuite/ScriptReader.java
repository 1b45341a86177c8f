package belvomex.netsuite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads script and info texts as they are written: attribute values may be unquoted, prefixes
 * need no declaration, and elements left open at the end are closed there.
 */
public class ScriptReader {

	/** An element: its name as written, its attributes (names lower-cased) and its child elements. */
	public static class Node {
		public final String name;
		public final Map<String, String> attrs = new LinkedHashMap<String, String>();
		public final List<Node> children = new ArrayList<Node>();

		Node(String name) {
			this.name = name;
		}

		/** The name without its prefix, lower-cased. */
		public String localName() {
			return name.substring(name.indexOf(':') + 1).toLowerCase();
		}

		/** The attribute (name in any case), or null. */
		public String attr(String name) {
			return attrs.get(name.toLowerCase());
		}
	}

	private final String text;
	private int pos;

	private ScriptReader(String text) {
		this.text = text;
	}

	/** The elements of the text under a nameless root. */
	public static Node parse(String text) {
		return new ScriptReader(text == null ? "" : text).read();
	}

	private Node read() {
		List<Node> open = new ArrayList<Node>();
		open.add(new Node(""));
		while (true) {
			int lt = text.indexOf('<', pos);
			if (lt < 0) {
				break;
			}
			pos = lt;
			if (text.startsWith("<!--", pos)) {
				pos = end("-->");
			} else if (text.startsWith("<![CDATA[", pos)) {
				pos = end("]]>");
			} else if (text.startsWith("<?", pos) || text.startsWith("<!", pos)) {
				pos = end(">");
			} else if (text.startsWith("</", pos)) {
				pos += 2;
				String name = name();
				pos = end(">");
				// Closes the nearest open element of that name; a stray end tag is ignored.
				for (int i = open.size() - 1; i > 0; i--) {
					if (open.get(i).name.equalsIgnoreCase(name)) {
						while (open.size() > i) {
							open.remove(open.size() - 1);
						}
						break;
					}
				}
			} else {
				pos++;
				Node node = new Node(name());
				boolean empty = attributes(node);
				open.get(open.size() - 1).children.add(node);
				if (!empty) {
					open.add(node);
				}
			}
		}
		return open.get(0);
	}

	private int end(String mark) {
		int at = text.indexOf(mark, pos);
		return at < 0 ? text.length() : at + mark.length();
	}

	private String name() {
		int start = pos;
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != '>'
				&& !text.startsWith("/>", pos) && text.charAt(pos) != '=') {
			pos++;
		}
		return text.substring(start, pos);
	}

	/** Reads the attributes up to the end of the tag; true when the tag ends with "/>". */
	private boolean attributes(Node node) {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '>') {
				pos++;
				return false;
			} else if (text.startsWith("/>", pos)) {
				pos += 2;
				return true;
			} else {
				String name = name();
				if (name.isEmpty()) {
					pos++;
					continue;
				}
				String value = "";
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == '=') {
					pos++;
					skipSpace();
					value = value();
				}
				node.attrs.put(name.toLowerCase(), CyleLia.Util.unescape(value));
			}
		}
		return false;
	}

	private String value() {
		if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
			char quote = text.charAt(pos);
			int close = text.indexOf(quote, pos + 1);
			if (close < 0) {
				close = text.length();
			}
			String value = text.substring(pos + 1, close);
			pos = Math.min(close + 1, text.length());
			return value;
		}
		int start = pos;
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != '>'
				&& !text.startsWith("/>", pos)) {
			pos++;
		}
		return text.substring(start, pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}
}
