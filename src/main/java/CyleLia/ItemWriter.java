/*
 * fromContext collects the matching attributes of the input item into an ordered map, then write
 * picks one serializer by format: writeXml for XML, RSS and Atom, writeJson, or writeCard.
 * Attribute order and value order follow the input item. first and element serve the XML forms,
 * and json escapes each JSON string.
 */
package CyleLia;

import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;

/**
 * Writes the item of rsbWriteItem's inputs as an XML, JSON, RSS 2.0, Atom or vCard 3.0 document: its
 * attributes whose name has the given prefix ("*" for all), without rsbWriteItem's own inputs. RSS and
 * Atom take the attributes of their own element names (title, link, ...) as those elements and the rest
 * as rsb:attr elements; vCard writes the others as X- properties unless cardpropertyonly is set.
 */
public class ItemWriter {
	/**
	 * Namespace of the rsb prefix, used for plain XML items and for rsb:attr elements inside
	 * feeds.
	 */
	private static final String NS = "http://www.belvomex.com/ns?RsbOps/v2/";
	private static final List<String> FORMATS = Arrays.asList("XML", "JSON", "RSS", "ATOM", "VCARD");
	/**
	 * Compared with lowercased names, so FILE or Format are left out as well.
	 */
	private static final List<String> OWN_INPUTS = Arrays.asList("file", "overwrite", "format", "prefix", "cardpropertyonly");
	/**
	 * Attribute names that match one of these, ignoring case, become that element and are written
	 * in this spelling.
	 */
	private static final List<String> RSS = Arrays.asList("title", "link", "description", "author", "category", "comments", "guid", "pubDate", "source");
	private static final List<String> ATOM = Arrays.asList("title", "id", "updated", "summary", "content", "published", "rights", "author", "link", "category");
	private static final List<String> CARD = Arrays.asList("FN", "N", "NICKNAME", "PHOTO", "BDAY", "ADR", "LABEL", "TEL", "EMAIL", "MAILER", "TZ",
			"GEO", "TITLE", "ROLE", "LOGO", "AGENT", "ORG", "CATEGORIES", "NOTE", "PRODID", "REV", "SORT-STRING", "SOUND", "UID", "URL", "CLASS", "KEY");
	/**
	 * In these values commas and semicolons separate components, so writeCard leaves them
	 * unescaped.
	 */
	private static final List<String> CARD_STRUCTURED = Arrays.asList("N", "ADR", "ORG", "GEO", "CATEGORIES");

	private final String format;
	private final boolean cardPropertyOnly;
	/**
	 * Maps each attribute name to its values, in the input item's attribute order.
	 */
	private final Map<String, List<String>> attrs = new LinkedHashMap<String, List<String>>();

	private ItemWriter(String format, boolean cardPropertyOnly) {
		this.format = format;
		this.cardPropertyOnly = cardPropertyOnly;
	}

	/** The writer of the context's input item, by its inputs format, prefix and cardpropertyonly. */
	public static ItemWriter fromContext(RSBContext context) throws RSBException {
		// A missing format means XML; " rss " becomes RSS.
		String format = Util.isEmpty(context.getInput("format")) ? "XML" : context.getInput("format").trim().toUpperCase(Locale.ROOT);
		if (!FORMATS.contains(format)) {
			throw new RSBException("500", "The format " + format + " is not one of " + String.join(", ", FORMATS) + ".");
		}
		String prefix = Util.isEmpty(context.getInput("prefix")) ? "" : context.getInput("prefix").trim();
		// Normalizes to a trailing colon: "ns*" and "ns" both give "ns:", while "*" and an empty
		// prefix stay empty.
		prefix = prefix.endsWith("*") ? prefix.substring(0, prefix.length() - 1) : prefix;
		prefix = prefix.isEmpty() || prefix.endsWith(":") ? prefix : prefix + ":";
		ItemWriter writer = new ItemWriter(format, Util.toBoolean(context.getInput("cardpropertyonly"), false));
		RSBItem item = context.getInputItem();
		for (String name : item.listAttrs()) {
			// Case-insensitive test at the start of the name; an empty prefix matches every name.
			if (!OWN_INPUTS.contains(name.toLowerCase(Locale.ROOT)) && name.regionMatches(true, 0, prefix, 0, prefix.length())) {
				List<String> values = new ArrayList<String>();
				for (int i = 0; i < item.getAttrCount(name); i++) {
					// Null values are stored as empty strings, so no serializer sees null.
					values.add(item.getAttr(name, i) == null ? "" : item.getAttr(name, i));
				}
				writer.attrs.put(name, values);
			}
		}
		return writer;
	}

	public void write(Writer out) throws IOException {
		// RSS and ATOM take the default branch, because writeXml handles all three XML forms.
		switch (format) {
			case "JSON": writeJson(out); break;
			case "VCARD": writeCard(out); break;
			default: writeXml(out);
		}
	}

	private void writeXml(Writer out) throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// Plain XML has no element names of its own, so every attribute becomes rsb:attr.
		List<String> own = format.equals("RSS") ? RSS : format.equals("ATOM") ? ATOM : new ArrayList<String>();
		if (format.equals("RSS")) {
			out.write("<rss version=\"2.0\" xmlns:rsb=\"" + NS + "\">\n<channel>\n");
			for (String name : Arrays.asList("title", "link", "description")) {
				// The channel takes the first value of the exact lowercase attribute, or an empty
				// one; the item below repeats these as its own elements.
				element(out, name, first(name));
			}
			out.write("<item>\n");
		}
		else if (format.equals("ATOM")) {
			out.write("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:rsb=\"" + NS + "\">\n");
			// The entry keeps a given id or gets a random urn:uuid, while the feed always gets a
			// fresh one; updated defaults to the current instant in ISO-8601 form and is shared by
			// feed and entry.
			String id = first("id").isEmpty() ? "urn:uuid:" + UUID.randomUUID() : first("id");
			String updated = first("updated").isEmpty() ? Instant.now().toString() : first("updated");
			element(out, "title", first("title"));
			element(out, "id", "urn:uuid:" + UUID.randomUUID());
			element(out, "updated", updated);
			out.write("<entry>\n");
			element(out, "id", id);
			element(out, "updated", updated);
			// The entry always has a title, empty when there is no attribute named exactly title.
			if (!attrs.containsKey("title")) {
				element(out, "title", "");
			}
		}
		else {
			out.write("<rsb:item xmlns:rsb=\"" + NS + "\">\n");
		}
		for (Map.Entry<String, List<String>> e : attrs.entrySet()) {
			String known = null;
			for (String name : own) {
				// The last case-insensitive match wins and supplies the listed spelling, so
				// PUBDATE maps to pubDate.
				known = name.equalsIgnoreCase(e.getKey()) ? name : known;
			}
			for (String value : e.getValue()) {
				if (known == null) {
					out.write("<rsb:attr name=\"" + Util.xmlEncode(e.getKey()) + "\">" + Util.xmlEncode(value) + "</rsb:attr>\n");
				}
				else if (format.equals("ATOM") && known.equals("author")) {
					// Each Atom author value becomes a name inside its own author element.
					out.write("<author><name>" + Util.xmlEncode(value) + "</name></author>\n");
				}
				else if (format.equals("ATOM") && (known.equals("link") || known.equals("category"))) {
					// Atom link and category carry the value in an href or term attribute, not as
					// text.
					out.write("<" + known + (known.equals("link") ? " href=\"" : " term=\"") + Util.xmlEncode(value) + "\"/>\n");
				}
				else if (!format.equals("ATOM") || !(known.equals("id") || known.equals("updated"))) {
					element(out, known, value);
				}
			}
		}
		// Closes whatever the branch above opened.
		out.write(format.equals("RSS") ? "</item>\n</channel>\n</rss>\n" : format.equals("ATOM") ? "</entry>\n</feed>\n" : "</rsb:item>\n");
	}

	private void writeJson(Writer out) throws IOException {
		out.write("{");
		String sep = "\n";
		for (Map.Entry<String, List<String>> e : attrs.entrySet()) {
			out.write(sep + "  " + json(e.getKey()) + ": ");
			// One value is written as a string and any other count as an array, so zero values
			// give [].
			if (e.getValue().size() == 1) {
				out.write(json(e.getValue().get(0)));
			}
			else {
				List<String> values = new ArrayList<String>();
				for (String value : e.getValue()) {
					values.add(json(value));
				}
				out.write("[" + String.join(", ", values) + "]");
			}
			// The separator changes after the first pair, so no comma is left trailing; an empty
			// item gives { and } on two lines.
			sep = ",\n";
		}
		out.write("\n}\n");
	}

	private void writeCard(Writer out) throws IOException {
		out.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		boolean fn = false;
		boolean n = false;
		for (Map.Entry<String, List<String>> e : attrs.entrySet()) {
			// The property name is the part after the first colon, uppercased, so card:tel gives
			// TEL.
			String name = e.getKey().substring(e.getKey().indexOf(':') + 1).toUpperCase(Locale.ROOT);
			boolean card = CARD.contains(name);
			// With cardpropertyonly, names outside CARD are dropped; VERSION, BEGIN and END are
			// always dropped because they would break the card's framing.
			if (!card && (cardPropertyOnly || name.equals("VERSION") || name.equals("BEGIN") || name.equals("END"))) {
				continue;
			}
			fn |= name.equals("FN");
			n |= name.equals("N");
			for (String value : e.getValue()) {
				// Backslashes are doubled first so the escapes added next are not doubled again;
				// CRLF and LF both become \n.
				String text = value.replace("\\", "\\\\").replace("\r\n", "\\n").replace("\n", "\\n");
				if (!CARD_STRUCTURED.contains(name)) {
					text = text.replace(",", "\\,").replace(";", "\\;");
				}
				// An unlisted name uses the whole key, uppercased, with each character outside
				// A-Z, 0-9 and - turned into -; for example, my:shoe size becomes X-MY-SHOE-SIZE.
				out.write((card ? name : "X-" + e.getKey().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9-]", "-")) + ":" + text + "\r\n");
			}
		}
		// FN and N are required
		out.write((fn ? "" : "FN:\r\n") + (n ? "" : "N:;;;;\r\n") + "END:VCARD\r\n");
	}

	private String first(String name) {
		List<String> values = attrs.get(name);
		// Empty when the attribute is absent; the lookup is case-sensitive.
		return values == null ? "" : values.get(0);
	}

	private static void element(Writer out, String name, String value) throws IOException {
		// Only the value is XML-escaped; every caller passes a fixed element name.
		out.write("<" + name + ">" + Util.xmlEncode(value) + "</" + name + ">\n");
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return sb.append('"').toString();
	}
}
