/*
 * Runs a one-call script that hands rsbWriteItem an item carrying fixed attributes plus each
 * test's inputs, then checks the written file in each output format. write builds the item, runs
 * the script and reads the file back. parse turns XML text into a DOM root element. rows collects
 * whatever items the script emits. The fixed attribute values carry XML specials, quotes, a
 * semicolon, a prefixed name and a repeated name, so every format's escaping and grouping is
 * exercised.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptItem;
import belvomex.netsuite.ScriptRunner;

/** rsbWriteItem, called from a script, writing its input item through ItemWriter. */
class ItemWriterTest {
	/**
	 * JUnit injects a fresh directory for each test, so every file a test names starts out absent.
	 */
	@TempDir
	Path dir;

	/**
	 * Filled through rows::add with the items the runner returns; the first test reads the written
	 * file's path back from it.
	 */
	final List<RSBItem> rows = new ArrayList<RSBItem>();

	/** Runs a script that calls rsbWriteItem on an item holding the given inputs and a few attributes; gives the file's text. */
	String write(String file, String... inputs) throws Exception {
		ScriptItem item = new ScriptItem();
		item.setAttr("file", file);
		// Inputs come as name/value pairs, so an odd count would index past the end of the array.
		for (int i = 0; i < inputs.length; i += 2) {
			item.setAttr(inputs[i], inputs[i + 1]);
		}
		item.setAttr("title", "Acme & <Co>");
		item.setAttr("email", "a@b.c");
		item.setAttr("netsuite:phone", "555;1");
		// Setting "tags#" twice produces a repeated value; JSON shows it as an array under the key
		// "tags".
		item.setAttr("tags#", "x");
		item.setAttr("tags#", "y \"q\"");
		// Request method "GET" and rows::add go to the runner; the write happens inside runText,
		// so the file exists once it returns.
		new ScriptRunner(new LanguageService()).runText("<rsb:script xmlns:rsb='urn:rsb'><rsb:call op='rsbWriteItem'><rsb:push/></rsb:call></rsb:script>",
				"GET", item, rows::add);
		return Files.readString(new File(file).toPath());
	}

	Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null and the getElementsByTagNameNS
		// lookups below would find nothing.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
	}

	@Test
	void xmlByDefaultHoldsEveryAttributeButTheOpsInputs() throws Exception {
		Element root = parse(write(dir.resolve("a.xml").toString()));
		assertEquals("item", root.getLocalName());
		String text = root.getTextContent();
		assertTrue(text.contains("Acme & <Co>") && text.contains("555;1") && text.contains("y \"q\""), text);
		// Five attr elements: title, email, the prefixed phone and both tags values; the "file"
		// input is not among them.
		assertEquals(5, root.getElementsByTagNameNS("*", "attr").getLength());
		assertFalse(text.contains(dir.toString()));
		assertEquals(dir.resolve("a.xml").toString(), rows.get(0).getAttr("file"));
	}

	@Test
	void prefixFiltersTheAttributes() throws Exception {
		Element root = parse(write(dir.resolve("p.xml").toString(), "prefix", "netsuite"));
		// With prefix "netsuite" only the attribute named with that prefix is written.
		assertEquals(1, root.getElementsByTagNameNS("*", "attr").getLength());
		assertEquals("netsuite:phone", ((Element)root.getElementsByTagNameNS("*", "attr").item(0)).getAttribute("name"));
	}

	@Test
	void rssAndAtomMapTheirOwnElements() throws Exception {
		Element rss = parse(write(dir.resolve("r.xml").toString(), "format", "rss"));
		assertEquals("rss", rss.getTagName());
		Element item = (Element)rss.getElementsByTagName("item").item(0);
		assertEquals("Acme & <Co>", item.getElementsByTagName("title").item(0).getTextContent());
		// Title goes into the RSS item's own title element, leaving four attr elements: email,
		// phone and the two tags values.
		assertEquals(4, item.getElementsByTagNameNS("*", "attr").getLength());
		// Format names are matched regardless of case ("ATOM", "JSON", "VCARD").
		Element atom = parse(write(dir.resolve("t.xml").toString(), "format", "ATOM"));
		assertEquals("http://www.w3.org/2005/Atom", atom.getNamespaceURI());
		Element entry = (Element)atom.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry").item(0);
		for (String required : new String[] { "id", "title", "updated" }) {
			assertEquals(1, entry.getElementsByTagNameNS("http://www.w3.org/2005/Atom", required).getLength(), required);
		}
	}

	@Test
	void jsonKeepsRepeatedValuesAsArrays() throws Exception {
		// The op's own inputs (file, format) are absent, and quotes inside values are escaped with
		// a backslash.
		assertEquals("{\n  \"title\": \"Acme & <Co>\",\n  \"email\": \"a@b.c\",\n  \"netsuite:phone\": \"555;1\",\n"
				+ "  \"tags\": [\"x\", \"y \\\"q\\\"\"]\n}\n", write(dir.resolve("j.json").toString(), "format", "JSON"));
	}

	@Test
	void vcardEscapesAndKeepsCardPropertiesOnlyWhenAsked() throws Exception {
		String card = write(dir.resolve("c.vcf").toString(), "format", "VCARD");
		// Lines end in CRLF, and the card still closes with empty FN and N properties when no name
		// is given.
		assertTrue(card.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\n") && card.endsWith("FN:\r\nN:;;;;\r\nEND:VCARD\r\n"), card);
		// Unknown names become X- properties in upper case with ':' turned into '-', and the
		// semicolon is escaped as "\;".
		assertTrue(card.contains("TITLE:Acme & <Co>\r\nEMAIL:a@b.c\r\nX-NETSUITE-PHONE:555\\;1\r\nX-TAGS:x\r\n"), card);
		String only = write(dir.resolve("c.vcf").toString(), "format", "VCARD", "cardpropertyonly", "true");
		assertFalse(only.contains("X-"), only);
	}

	@Test
	void refusesAnExistingFileWithoutOverwriteAndAnEmptyName() throws Exception {
		Path file = dir.resolve("kept.xml");
		Files.writeString(file, "old");
		// The existing file keeps its "old" content when overwrite is false.
		RSBException e = assertThrows(RSBException.class, () -> write(file.toString(), "overwrite", "false"));
		assertEquals("File exists and overwrite is set to false.", e.getMessage());
		assertEquals("old", Files.readString(file));
		// Without the overwrite input the same existing file is replaced.
		assertTrue(write(file.toString()).contains("<rsb:item"));
		e = assertThrows(RSBException.class, () -> write(""));
		assertEquals("The file name cannot be null.", e.getMessage());
		// An unsupported format fails before any file is created.
		assertThrows(RSBException.class, () -> write(dir.resolve("f.x").toString(), "format", "CSV"));
		assertFalse(Files.exists(dir.resolve("f.x")));
	}
}
