/*
 * Runs the list writes and their async forms against the NetSuiteStub server, which is reset
 * before every test because every test changes records. Records are passed as XML strings in
 * repeated record# inputs. Each record gives one output item holding either its baseref fields or
 * an errormessage. Changes are confirmed by reading the record back through netsuiteGetList with
 * read. An async call returns a pending job, and the job's status and results are then fetched by
 * its jobid.
 */
package belvomex.netsuiteops;

import static belvomex.netsuiteops.StandIn.call;
import static belvomex.netsuiteops.StandIn.inputs;
import static belvomex.netsuiteops.StandIn.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;

/** The list writes, their async forms, job status and job results against the NetSuite stand-in. */
class WriteOpsTest {
	/**
	 * The reset runs before each test, so the adds, updates and deletes of one test do not leak
	 * into the next.
	 */
	@BeforeEach
	void seed() throws Exception {
		StandIn.reset();
	}

	/** A customer record as the driver writes it. */
	private static String customer(String attrs, String fields) {
		// replaceAll adds a listRel: prefix to every opening and closing tag, so
		// <companyName>x</companyName> becomes <listRel:companyName>x</listRel:companyName>. attrs
		// go onto the record element, for example internalId or externalId.
		return "<platformMsgs:record " + attrs + " xsi:type=\"listRel:Customer\" xmlns:listRel=\"urn:relationships_2013_1.lists.webservices.netsuite.com\">"
				+ fields.replaceAll("<(/?)", "<$1listRel:") + "</platformMsgs:record>";
	}

	private static String ref(String id) {
		// A delete names its record by reference only, always typed as customer here.
		return "<platformMsgs:baseRef internalId=\"" + id + "\" type=\"customer\" xsi:type=\"platformCore:RecordRef\"/>";
	}

	/** The inputs with each record as a value of record#. */
	private static RSBItem records(String... records) {
		// With pusherrors set to true, a refused record comes back as an item with errormessage
		// instead of ending the call with an exception.
		RSBItem in = inputs("pusherrors", "true");
		for (String r : records)
			in.setAttr("record#", r);
		return in;
	}

	/** The field of the customer read back with getList; null when it is gone. */
	private static String read(String id, String field) throws Exception {
		// An empty getList result is read as "the record no longer exists", and this is what the
		// delete assertions rely on.
		List<RSBItem> r = call("netsuiteGetList", inputs("type#", "customer", "basereftype#", "RecordRef", "internalid#", id));
		return r.isEmpty() ? null : r.get(0).getAttr(field);
	}

	@Test
	void addListAddsAndGivesRefusalsAsErrorMessages() throws Exception {
		// The second company name already exists, so that record is refused while the first is
		// added. The items come back in the same order as the records.
		List<RSBItem> written = call("netsuiteAddList", records(customer("", "<companyName>New Co</companyName>"), customer("", "<companyName>Acme Corp</companyName>")));
		assertEquals("New Co", read(written.get(0).getAttr("baseref_internalid"), "entityid"));
		assertEquals("customer", written.get(0).getAttr("baseref_type"));
		assertNull(written.get(1).getAttr("baseref_internalid"));
		assertEquals("This entity already exists.", written.get(1).getAttr("errormessage"));

		// Removing pusherrors turns the same refusal into an RSBException that carries the error
		// text.
		RSBItem refused = records(customer("", "<companyName>Acme Corp</companyName>"));
		refused.setAttr("pusherrors", null);
		assertEquals("This entity already exists.", assertThrows(RSBException.class, () -> call("netsuiteAddList", refused)).getMessage());
	}

	@Test
	void updateListChangesRecords() throws Exception {
		// Updates match records by internalId. 1003 is changed, while 9999 matches no record and
		// gives an error item.
		List<RSBItem> written = call("netsuiteUpdateList", records(customer("internalId=\"1003\"", "<email>it@initech.example</email>"),
				customer("internalId=\"9999\"", "<email>x@y.example</email>")));
		assertEquals("1003", written.get(0).getAttr("baseref_internalid"));
		assertEquals("it@initech.example", read("1003", "email"));
		assertEquals("That record does not exist.", written.get(1).getAttr("errormessage"));
	}

	@Test
	void upsertListUpdatesOrAddsByExternalId() throws Exception {
		// Upsert matches by externalId. EXT-STARK already belongs to internal id 1005 and is
		// updated, while EXT-NEW matches nothing and is added under a new internal id.
		List<RSBItem> written = call("netsuiteUpsertList", records(customer("externalId=\"EXT-STARK\"", "<phone>555-0000</phone>"),
				customer("externalId=\"EXT-NEW\"", "<companyName>Upserted Co</companyName>")));
		assertEquals(List.of("1005", "EXT-STARK"), Arrays.asList(written.get(0).getAttr("baseref_internalid"), written.get(0).getAttr("baseref_externalid")));
		assertEquals("555-0000", read("1005", "phone"));
		assertEquals("Upserted Co", read(written.get(1).getAttr("baseref_internalid"), "companyname"));
	}

	@Test
	void deleteListDeletesRecords() throws Exception {
		// The two deletes succeed or fail independently. 1002 is removed, while 1001 is refused
		// because other records depend on it, and it can still be read afterwards.
		List<RSBItem> written = call("netsuiteDeleteList", records(ref("1002"), ref("1001")));
		assertEquals("1002", written.get(0).getAttr("baseref_internalid"));
		assertNull(read("1002", "entityid"));
		assertEquals("This record cannot be deleted because it has dependent records.", written.get(1).getAttr("errormessage"));
		assertEquals("Acme Corp", read("1001", "entityid"));
	}

	@Test
	void asyncJobsRunAndGiveTheirResults() throws Exception {
		// Each row holds the operation, its record and the internal id its result should carry.
		// null marks the add, whose new id is not known in advance; that case is checked by
		// reading the company name back instead.
		String[][] jobs = { { "netsuiteAddListAsync", customer("", "<companyName>Async Co</companyName>"), null },
				{ "netsuiteUpdateListAsync", customer("internalId=\"1003\"", "<phone>555-0101</phone>"), "1003" },
				{ "netsuiteUpsertListAsync", customer("externalId=\"EXT-STARK\"", "<phone>555-0102</phone>"), "1005" },
				{ "netsuiteDeleteListAsync", ref("1004"), "1004" } };
		for (String[] job : jobs) {
			RSBItem started = call(job[0], records(job[1])).get(0);
			assertEquals("pending", started.getAttr("status"));
			// The job is checked once, right after it starts, and must already report finished at
			// 100.0 percent. There is no polling.
			RSBItem status = call("netsuiteCheckAsyncStatus", inputs("jobid", started.getAttr("jobid"))).get(0);
			assertEquals(List.of("finished", "100.0"), Arrays.asList(status.getAttr("status"), status.getAttr("percentcompleted")));
			RSBItem result = call("netsuiteGetAsyncResults", inputs("jobid", started.getAttr("jobid"))).get(0);
			assertEquals("true", result.getAttr("status_issuccess"));
			if (job[2] != null)
				assertEquals(job[2], result.getAttr("baseref_internalid"));
			else
				assertEquals("Async Co", read(result.getAttr("baseref_internalid"), "companyname"));
		}
		// After the loop, the effects of all four jobs are confirmed: the two phone changes are
		// read back, and 1004 is gone.
		assertEquals("555-0101", read("1003", "phone"));
		assertEquals("555-0102", read("1005", "phone"));
		assertNull(read("1004", "entityid"));
	}

	@Test
	void asyncFaults() throws Exception {
		// A refused add still starts a job. The refusal shows up as finishedWithErrors and in the
		// status detail message of the result, not as an exception.
		String job = call("netsuiteAddListAsync", records(customer("", "<companyName>Acme Corp</companyName>"))).get(0).getAttr("jobid");
		assertEquals("finishedWithErrors", call("netsuiteCheckAsyncStatus", inputs("jobid", job)).get(0).getAttr("status"));
		assertEquals("This entity already exists.", call("netsuiteGetAsyncResults", inputs("jobid", job)).get(0).getAttr("status_statusdetail_message"));

		// Asking for page 2 of a one-page result throws, and so does checking a job id that does
		// not exist.
		assertEquals("The job " + job + " has one page of results.", assertThrows(RSBException.class,
				() -> call("netsuiteGetAsyncResults", inputs("jobid", job, "pageindex", "2"))).getMessage());
		assertEquals("The job nope does not exist.",
				assertThrows(RSBException.class, () -> call("netsuiteCheckAsyncStatus", inputs("jobid", "nope"))).getMessage());
	}
}
