/*
 * Runs the search operations through the runtime against one shared NetSuiteStub server. Twelve
 * customers are added whose names match QUERY, so a search with pagesize 10 gives one full page
 * and a second page of two. That second page is reached through netsuiteSearchMoreWithId, by hand
 * in one test and through allPages in the other. The server is reset once for the whole class, and
 * no test here writes records, so the order of the tests does not matter. getAll, getList,
 * getSavedSearch and getDeleted are then checked against the values the server returns.
 */
package belvomex.netsuiteops;

import static belvomex.netsuiteops.StandIn.call;
import static belvomex.netsuiteops.StandIn.inputs;
import static belvomex.netsuiteops.StandIn.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import netsuitestub.NetSuiteStub;

/** Searches page by page, getAll, getList, getSavedSearch and getDeleted against the NetSuite stand-in. */
class SearchOpsTest {
	/** A basic customer search as Select builds it: companies whose name starts with "Paged". */
	private static final String QUERY = "<search xmlns=\"urn:messages_2013_1.platform.webservices.netsuite.com\"><searchRecord"
			+ " xmlns:platformSearch=\"urn:relationships_2013_1.lists.webservices.netsuite.com\" xsi:type=\"platformSearch:CustomerSearch\">"
			+ "<basic><companyName operator=\"startsWith\" xmlns=\"urn:core_2013_1.platform.webservices.netsuite.com\"><searchValue>Paged</searchValue>"
			+ "</companyName></basic></searchRecord></search>";

	/**
	 * Runs once for the class. The loop adds Paged 10 through Paged 21, the twelve matches that
	 * the totalrecords, limit and page-size assertions below count on.
	 */
	@BeforeAll
	static void start() throws Exception {
		NetSuiteStub stub = StandIn.reset();
		for (int i = 10; i < 22; i++)
			stub.addRecord("<record xsi:type=\"Customer\"><companyName>Paged " + i + "</companyName></record>");
	}

	/** The items of a search and of the further pages its last items point to. */
	private static List<RSBItem> allPages(RSBItem request) throws Exception {
		// The last item of each page carries searchId and pageIndex when another page exists. The
		// loop copies them into the request as searchid and pageindex and fetches that page with
		// netsuiteSearchMoreWithId.
		List<RSBItem> all = new ArrayList<RSBItem>(), page = call("netsuiteSearch", request);
		// The loop ends on an empty page or on a page whose last item has no searchId. Each page
		// is appended in the update step, so the first page is added once before the loop starts.
		for (all.addAll(page); page.size() > 0 && page.get(page.size() - 1).getAttr("searchId") != null; all.addAll(page)) {
			// The request item is changed in place, so after the call the caller's inputs still
			// hold the last searchid and pageindex that were used.
			request.setAttr("searchid", page.get(page.size() - 1).getAttr("searchId"));
			request.setAttr("pageindex", page.get(page.size() - 1).getAttr("pageIndex"));
			page = call("netsuiteSearchMoreWithId", request);
		}
		return all;
	}

	@Test
	void searchGivesTheMatchingRecordsPageByPage() throws Exception {
		// The first page holds ten of the twelve matches. totalrecords gives the full count, and
		// the tenth item's pageIndex of 2 names the page to ask for next.
		List<RSBItem> first = call("netsuiteSearch", inputs("query", QUERY, "pagesize", "10"));
		assertEquals(10, first.size());
		assertEquals("Paged 10", first.get(0).getAttr("companyname"));
		assertEquals("12", first.get(0).getAttr("totalrecords"));
		assertEquals("2", first.get(9).getAttr("pageIndex"));

		// The follow-up call needs only the search id and the page index, not the query. It
		// returns the remaining two records.
		List<RSBItem> second = call("netsuiteSearchMoreWithId", inputs("searchid", first.get(9).getAttr("searchId"), "pageindex", "2", "pagesize", "10"));
		assertEquals(List.of("Paged 20", "Paged 21"), values(second, "companyname"));
		// The last item of the final page has no searchId, and this is what stops allPages.
		assertNull(second.get(1).getAttr("searchId"));
	}

	@Test
	void limitsAndPagingFaults() throws Exception {
		// limit caps the items across all pages. With 12 all twelve come back, with 11 the second
		// page is cut to one item, and with -1 all twelve still come back.
		assertEquals(12, allPages(inputs("query", QUERY, "pagesize", "10", "limit", "12")).size());
		assertEquals(11, allPages(inputs("query", QUERY, "pagesize", "10", "limit", "11")).size());
		assertEquals(12, allPages(inputs("query", QUERY, "pagesize", "10", "limit", "-1")).size());

		// Each fault throws an RSBException whose message is matched exactly: a pagesize below 10,
		// an unknown search id, and a field swapped for one that the customer basic search does
		// not take.
		assertEquals("The pagesize for searches must be at least 10 and can be no greater than 1000.",
				assertThrows(RSBException.class, () -> call("netsuiteSearch", inputs("query", QUERY, "pagesize", "5"))).getMessage());
		assertEquals("The search nope does not exist or has expired.",
				assertThrows(RSBException.class, () -> call("netsuiteSearchMoreWithId", inputs("searchid", "nope", "pageindex", "2"))).getMessage());
		assertEquals("The field phoneNumber is not a search field of CustomerSearchBasic.", assertThrows(RSBException.class,
				() -> call("netsuiteSearch", inputs("query", QUERY.replace("companyName", "phoneNumber")))).getMessage());
	}

	@Test
	void getAllGivesEveryRecordOfAType() throws Exception {
		// getAll needs only the record type, and it returns every currency in internal-id order, 1
		// then 2.
		List<RSBItem> currencies = call("netsuiteGetAll", inputs("recordtype", "currency"));
		assertEquals(List.of("1", "2"), values(currencies, "record_internalid"));
		assertEquals(List.of("US Dollar", "Euro"), values(currencies, "name"));
	}

	@Test
	void getListReadsRecordsByReference() throws Exception {
		// The repeated type#, basereftype# and internalid# values line up by position into two
		// references, one customer and then one sales order. The records come back in that same
		// order.
		List<RSBItem> records = call("netsuiteGetList", inputs("type#", "customer", "basereftype#", "RecordRef", "internalid#", "1003",
				"type#", "salesOrder", "basereftype#", "RecordRef", "internalid#", "2001"));
		assertEquals(List.of("1003", "2001"), values(records, "record_internalid"));
		assertEquals("Initech", records.get(0).getAttr("companyname"));
		assertEquals("SO2001", records.get(1).getAttr("tranid"));
	}

	@Test
	void savedSearchesOfAType() throws Exception {
		// Only the first saved search of the customer type is checked. Its reference gives both an
		// internal id and a script id.
		RSBItem search = call("netsuiteGetSavedSearch", inputs("searchtype", "customer")).get(0);
		assertEquals("401", search.getAttr("recordref_internalid"));
		assertEquals("customsearch_key_customers", search.getAttr("recordref_scriptid"));
		assertEquals("Key customers", search.getAttr("name"));
	}

	@Test
	void deletedRecordsInTheFilter() throws Exception {
		// The filter is passed as raw getDeleted XML: a deletedDate within a range and a type of
		// customer. One deleted record falls inside it.
		String filter = "<getDeletedFilter><deletedDate operator=\"within\" xmlns=\"urn:core_2013_1.platform.webservices.netsuite.com\">"
				+ "<searchValue>2013-01-01T00:00:00</searchValue><searchValue2>2013-03-01T00:00:00</searchValue2></deletedDate>"
				+ "<type operator=\"anyOf\"><searchValue>customer</searchValue></type></getDeletedFilter>";
		List<RSBItem> deleted = call("netsuiteGetDeleted", inputs("filter", filter));
		assertEquals(List.of("999"), values(deleted, "record_internalid"));
		assertEquals("Old Customer Co", deleted.get(0).getAttr("record_name"));
		assertEquals("2013-02-01T12:00:00.000-08:00", deleted.get(0).getAttr("deleteddate"));
	}
}
