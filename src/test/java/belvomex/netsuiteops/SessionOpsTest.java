/*
 * Runs the session operations against the NetSuiteStub server. Login returns a cookie string that
 * later calls can present in place of user and password, and logout makes those cookies stop
 * working. The data-center and role lookups and a raw SOAP request each return the server's fixed
 * values. The server is reset once before the class, and each test that needs a session logs in on
 * its own, so no test depends on another.
 */
package belvomex.netsuiteops;

import static belvomex.netsuiteops.StandIn.call;
import static belvomex.netsuiteops.StandIn.inputs;
import static belvomex.netsuiteops.StandIn.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;

/** Login, logout, data centers, roles and raw SOAP requests against the NetSuite stand-in. */
class SessionOpsTest {
	@BeforeAll
	static void start() throws Exception {
		StandIn.reset();
	}

	@Test
	void loginGivesTheSessionCookies() throws Exception {
		// Login is given only the default connection inputs, so it uses the server's own email,
		// password, account and role.
		String cookies = call("netsuiteLogin", inputs()).get(0).getAttr("cookies");
		// The cookie string must be a hex session id followed by the routing value, each ending in
		// '; '. The second argument makes a failure print the string itself.
		assertTrue(cookies.matches("JSESSIONID=\\p{XDigit}+; NS_ROUTING_VERSION=LAGGING; "), cookies);
		// Setting user and password to null removes them, so the cookies are the only credential.
		// The getAll succeeding and finding EUR shows that the session works.
		assertEquals(1, call("netsuiteGetAll", inputs("user", null, "password", null, "cookies", cookies, "recordtype", "currency"))
				.stream().filter(i -> "EUR".equals(i.getAttr("symbol"))).count());

		// A wrong password makes login throw the server's login error as the exception message.
		assertEquals("You have entered an invalid email address or password. Please try again.",
				assertThrows(RSBException.class, () -> call("netsuiteLogin", inputs("password", "wrong"))).getMessage());
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		String cookies = call("netsuiteLogin", inputs()).get(0).getAttr("cookies");
		// One inputs item serves both the logout and the getAll that follows it, so the second
		// call presents the cookies of a session that has just ended.
		RSBItem session = inputs("user", null, "password", null, "cookies", cookies, "recordtype", "currency");
		assertEquals("true", call("netsuiteLogout", session).get(0).getAttr("status_issuccess"));
		assertEquals("Your connection has timed out. Please log in again.",
				assertThrows(RSBException.class, () -> call("netsuiteGetAll", session)).getMessage());
	}

	@Test
	void dataCenterUrlsOfTheAccount() throws Exception {
		// webservicesurl is removed from the inputs, and all three domains are still returned
		// without a path.
		RSBItem urls = call("netsuiteGetDataCenterUrls", inputs("webservicesurl", null)).get(0);
		assertEquals("https://webservices.na1.netsuite.com", urls.getAttr("webservicesdomain"));
		assertEquals("https://rest.na1.netsuite.com", urls.getAttr("restdomain"));
		assertEquals("https://system.na1.netsuite.com", urls.getAttr("systemdomain"));
	}

	@Test
	void rolesOfTheUser() throws Exception {
		// Both roles are returned in the order 3 then 1033. Each role item also carries the
		// account name and the web-services domain.
		List<RSBItem> roles = call("netsuiteGetRoles", inputs());
		assertEquals(List.of("3", "1033"), values(roles, "role_internalid"));
		assertEquals(List.of("Administrator", "Sales Manager"), values(roles, "role_name"));
		assertEquals("Stand-in Test Account", roles.get(1).getAttr("account_name"));
		assertEquals("https://webservices.na1.netsuite.com", roles.get(1).getAttr("webservicesdomain"));

		// A login failure inside getRoles is wrapped: the message ends with the inner login error
		// after 'Inner Exception: '.
		String error = assertThrows(RSBException.class, () -> call("netsuiteGetRoles", inputs("password", "wrong"))).getMessage();
		assertTrue(error.endsWith("Inner Exception: You have entered an invalid email address or password. Please try again."), error);
	}

	@Test
	void soapRequestGivesTheResponseOrItsValues() throws Exception {
		// The envelope carries its own passport header, built from the server's credentials. The
		// body is a getAll of currencies.
		String envelope = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:c='urn:core_2013_1.platform.webservices.netsuite.com'>"
				+ "<soap:Header><passport><c:email>" + netsuitestub.NetSuiteStub.EMAIL + "</c:email><c:password>" + netsuitestub.NetSuiteStub.PASSWORD
				+ "</c:password><c:account>" + netsuitestub.NetSuiteStub.ACCOUNT + "</c:account></passport></soap:Header>"
				+ "<soap:Body><getAll xmlns='urn:messages_2013_1.platform.webservices.netsuite.com'><record recordType='currency'/></getAll></soap:Body></soap:Envelope>";
		RSBItem request = inputs("soaprequest", envelope, "soapaction", "getAll");
		// Without entityxpath, the whole response comes back as text in the responsesoap
		// attribute.
		String response = call("netsuiteExecuteSoapRequest", request).get(0).getAttr("responsesoap");
		assertTrue(response.contains("<getAllResponse") && response.contains("US Dollar"), response);

		// With entityxpath# set, each record node that the lower-case path reaches becomes one
		// item, and its child values become attributes such as symbol.
		request.setAttr("entityxpath#", "/envelope/body/getallresponse/getallresult/recordlist/record");
		assertEquals(List.of("USD", "EUR"), values(call("netsuiteExecuteSoapRequest", request), "symbol"));
	}
}
