package belvomex.netsuiteops;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptContext;
import belvomex.netsuite.ScriptItem;
import netsuitestub.NetSuiteStub;

/** The NetSuite stand-in the operation tests share, the inputs Connection.setupConnection gives an operation, and calls through the runtime. */
final class StandIn {
	private static NetSuiteStub stub;

	/** The running stand-in (started on first use), back at its seed data. */
	static synchronized NetSuiteStub reset() throws Exception {
		if (stub == null)
			stub = NetSuiteStub.start(0, Files.createTempDirectory("netsuitestub").toFile());
		stub.reset();
		return stub;
	}

	/** The connection's inputs, then the given name/value pairs (a value replaces, null removes, a name ending in '#' appends). */
	static ScriptItem inputs(String... pairs) {
		String[] connection = { "webservicesurl", "https://webservices.na1.netsuite.com", "resturl", "https://rest.na1.netsuite.com",
				"systemurl", "https://system.na1.netsuite.com", "user", NetSuiteStub.EMAIL, "password", NetSuiteStub.PASSWORD,
				"accountid", NetSuiteStub.ACCOUNT, "roleid", NetSuiteStub.ROLE, "version", "2013_1", "Verbosity", "1", "proxy_auto", "FALSE",
				"proxy_server", "127.0.0.1", "proxy_port", stub.port + "", "SSLCert", stub.pem.getPath(), "timeout", "0" };
		ScriptItem in = new ScriptItem();
		for (String[] p : new String[][] { connection, pairs })
			for (int i = 0; i < p.length; i += 2)
				in.setAttr(p[i], p[i + 1]);
		return in;
	}

	/** Runs the operation by name through the runtime; the items it pushes. */
	static List<RSBItem> call(String op, RSBItem input) throws RSBException {
		List<RSBItem> items = new ArrayList<RSBItem>();
		new ScriptContext(new LanguageService(), null, null, null).call(op, input, items::add);
		return items;
	}

	/** The value of name in each item. */
	static List<String> values(List<RSBItem> items, String name) {
		List<String> values = new ArrayList<String>();
		for (RSBItem item : items)
			values.add(item.getAttr(name));
		return values;
	}
}
