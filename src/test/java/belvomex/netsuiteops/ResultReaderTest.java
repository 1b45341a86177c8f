/*
 * Passes SOAP envelopes to ResultReader and checks the items it pushes through the context's
 * callback into items, and also checks two Core fault-string cases. Record paths are
 * slash-separated, lowercased local names from the envelope down. Output names join the nesting
 * under the record with underscores and number repeated values as #n. All readers share items, so
 * each later reader's rows come after the earlier ones.
 */
package belvomex.netsuiteops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptContext;

class ResultReaderTest {
	/**
	 * %s takes the Body content. The envelope declares only soapenv and xsi, so each body declares
	 * any other prefixes it uses.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	private final List<RSBItem> items = new ArrayList<RSBItem>();
	/**
	 * Every item pushed through this context is added to items.
	 */
	private final ScriptContext context = new ScriptContext(new LanguageService(), null, null, items::add);

	/**
	 * Wraps one path in a Vector, the form that readData and the setters take.
	 */
	private static Vector<String> paths(String path) {
		Vector<String> v = new Vector<String>();
		v.add(path);
		return v;
	}

	@Test
	void pushesOneItemPerRecordWithFlattenedNames() throws RSBException {
		// The two %s slots are the internal id and then the entity id.
		String record = "<platformCore:record internalId=\"%s\" xsi:type=\"listRel:Customer\">"
				+ "<listRel:entityId>%s</listRel:entityId>"
				+ "<listRel:addressbookList><listRel:addressbook><listRel:label>Home</listRel:label></listRel:addressbook>"
				+ "<listRel:addressbook><listRel:label>Work</listRel:label></listRel:addressbook></listRel:addressbookList>"
				+ "<listRel:subsidiary internalId=\"1\"><platformCore:name>Main &amp; Co</platformCore:name></listRel:subsidiary>"
				+ "</platformCore:record>";
		String body = "<searchResponse xmlns=\"urn:messages_2013_1.platform.webservices.netsuite.com\">"
				+ "<platformCore:searchResult xmlns:platformCore=\"urn:core_2013_1.platform.webservices.netsuite.com\" xmlns:listRel=\"urn:relationships_2013_1.lists.webservices.netsuite.com\">"
				+ "<platformCore:status isSuccess=\"true\"/><platformCore:totalRecords>2</platformCore:totalRecords>"
				+ "<platformCore:recordList>" + String.format(record, "5", "Acme") + String.format(record, "6", "Bolt")
				+ "</platformCore:recordList></platformCore:searchResult></searchResponse>";

		// The path matches each record by lowercase local name, whatever its prefix.
		new ResultReader(context).readData(String.format(ENVELOPE, body), paths("/envelope/body/searchresponse/searchresult/recordlist/record"));

		assertEquals(2, items.size());
		RSBItem first = items.get(0);
		// Attributes of the record itself get a record_ prefix and keep their case. Element values
		// are lowercased and numbered, so the internalId attribute on subsidiary becomes
		// subsidiary_internalid#1.
		assertEquals("5", first.getAttr("record_internalId"));
		assertEquals("listRel:Customer", first.getAttr("record_type"));
		assertEquals("Acme", first.getAttr("entityid#1"));
		assertEquals("Home", first.getAttr("addressbooklist_addressbook_label#1"));
		assertEquals("Work", first.getAttr("addressbooklist_addressbook_label#2"));
		assertEquals("Main & Co", first.getAttr("subsidiary_name#1"));
		assertEquals("1", first.getAttr("subsidiary_internalid#1"));
		// totalRecords sits outside the record but still appears on each item, without a number.
		assertEquals("2", first.getAttr("totalrecords"));
		assertEquals("Bolt", items.get(1).getAttr("entityid#1"));
	}

	@Test
	void listsArePushedAsAggregates() throws RSBException {
		String body = String.format(ENVELOPE, "<searchResponse><searchResult><recordList><record><addressbookList><addressbook><label>Home</label><addr2></addr2>"
				+ "</addressbook><addressbook><label>Work</label></addressbook></addressbookList></record></recordList></searchResult></searchResponse>");
		Vector<String> record = paths("/envelope/body/searchresponse/searchresult/recordlist/record");
		ResultReader reader = newReader();
		// Aggregates are named by their element path joined with underscores; here both the list
		// and its nested entry are named.
		reader.setPushAggregates(new Vector<String>(List.of("addressbookList", "addressbookList_addressbook")));
		reader.readData(body, record);
		// A nested push aggregate is also its own numbered output.
		assertEquals("<AddressbookAggregate>\r\n  <Label>Work</Label>\r\n</AddressbookAggregate>", items.get(0).getAttr("addressbooklist_addressbook#2"));

		// Each case uses a new reader, but items keeps growing, so this reader's record is
		// items.get(1).
		reader = newReader();
		reader.setPushAggregates(paths("addressbookList"));
		reader.readData(body, record);
		// When only the list is named, its aggregate names children with the list's prefix, and
		// the empty addr2 is still kept as an empty element.
		assertTrue(items.get(1).getAttr("addressbooklist#1").contains("<AddressbookList_Addr2></AddressbookList_Addr2>"));

		reader = newReader();
		reader.setPushAggregates(paths("addressbookList"));
		// Exact mode keeps the element names as NetSuite sent them, in lowercase camel form.
		reader.setPushExactNetsuiteAggregates(true);
		reader.readData(body, record);
		assertTrue(items.get(2).getAttr("addressbooklist#1").contains("<label>Home</label>"));
	}

	@Test
	void errorStatusAndMalformedXmlThrow() {
		String body = "<addListResponse><writeResponseList><writeResponse><platformCore:status xmlns:platformCore=\"urn:core\" isSuccess=\"false\">"
				+ "<platformCore:statusDetail type=\"ERROR\"><platformCore:code>INVALID_KEY</platformCore:code>"
				+ "<platformCore:message>Invalid key.</platformCore:message></platformCore:statusDetail></platformCore:status>"
				+ "</writeResponse></writeResponseList></addListResponse>";
		ResultReader reader = newReader();
		// A statusdetail at this path is turned into an exception that carries its message text.
		reader.setExceptionXPaths(paths("/envelope/body/addlistresponse/writeresponselist/writeresponse/status/statusdetail"));
		RSBException e = assertThrows(RSBException.class, () -> reader.readData(String.format(ENVELOPE, body),
				paths("/envelope/body/addlistresponse/writeresponselist/writeresponse/baseref")));
		assertEquals("Invalid key.", e.getMessage());

		// For malformed XML, the exception message includes the parser's line position.
		RSBException bad = assertThrows(RSBException.class, () -> newReader().readData("<a><b></a>", paths("/a/b")));
		assertTrue(bad.getMessage().contains("line 1"));
	}

	/**
	 * Turns the constructor's checked RSBException into an AssertionError, so a reader can be made
	 * inline.
	 */
	private ResultReader newReader() {
		try {
			return new ResultReader(context);
		} catch (RSBException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void faultStringIsFoundByLocalNames() {
		String fault = "<soapenv:Fault><faultcode>soapenv:Server.userException</faultcode>"
				+ "<faultstring>You have entered an invalid email address or account number.</faultstring></soapenv:Fault>";
		// The fault text is found by local names whatever the prefixes; input that is not XML
		// gives an empty string instead of an exception.
		assertEquals("You have entered an invalid email address or account number.", new Core().getFaultString(String.format(ENVELOPE, fault)));
		assertEquals("", new Core().getFaultString("not xml"));
	}
}
