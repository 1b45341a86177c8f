/*
 * Sends SoapRequest calls to a local HTTPS server that can only be reached through a local CONNECT
 * proxy. It checks what the request sends, which cookies and log lines it keeps, which certificate
 * it trusts and how it fails. keytool makes a new key pair; the server presents that key, and its
 * PEM certificate is passed in sslcert, so a request succeeds only when sslcert is given. The
 * proxy records the head of each CONNECT in connects and tunnels the connection to the server's
 * port whatever host it names. The server echoes the request's headers and body, or returns a SOAP
 * fault with status 500 for paths ending in /fault.
 */
package belvomex.netsuiteops;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.ScriptContext;
import belvomex.netsuite.ScriptItem;

/** SoapRequest through HttpConnection: a CONNECT proxy, a server certificate given in sslcert, a fault with status 500. */
class HttpConnectionTest {
	/**
	 * Filled by proxy threads and read by the test thread, so it is a synchronized Vector. Each
	 * CONNECT adds one entry: the request line and the third head line, joined by |.
	 */
	private final List<String> connects = new Vector<String>();

	@Test
	void postsThroughTheProxyToTheTrustedServer(@TempDir Path dir) throws Exception {
		// Uses the keytool of the JDK that is running the test.
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		String store = dir.resolve("server.p12").toString();
		run(keytool, "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "secret", "-alias", "s",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=stand-in", "-validity", "2");
		// -rfc exports the certificate as PEM text, and run returns it from stdout.
		String pem = run(keytool, "-exportcert", "-rfc", "-keystore", store, "-storepass", "secret", "-alias", "s");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The server needs only its own key; the trust managers and random source stay at their
		// defaults.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes any free loopback port, which is read back later from server.getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			boolean fault = exchange.getRequestURI().getPath().endsWith("/fault");
			// The echo joins SOAPAction, Cookie, Content-Type and the body with |, so one string
			// shows each header and the body.
			String body = fault ? "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
					+ "<faultcode>soapenv:Server</faultcode><faultstring>Invalid login attempt.</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>"
					: exchange.getRequestHeaders().getFirst("SOAPAction") + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|"
							+ exchange.getRequestHeaders().getFirst("Content-Type") + "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Every response, the fault included, carries these two cookies in this order.
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "NS_ROUTING=r2; Path=/");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(fault ? 500 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Accepts connections until proxy.close makes accept throw; that exception ends the loop
		// and is swallowed. Each accepted connection is then served by its own pipe threads.
		Thread accept = new Thread(() -> {
			try {
				while (true)
					tunnel(proxy.accept(), server.getAddress().getPort());
			} catch (Exception e) {
			}
		});
		// A daemon thread, so it cannot keep the JVM alive after the test.
		accept.setDaemon(true);
		accept.start();
		try {
			ScriptItem input = new ScriptItem();
			// Turns off proxy auto-detection and points the request at the local proxy, with
			// credentials.
			input.setAttr("proxy_auto", "FALSE");
			input.setAttr("proxy_server", "127.0.0.1");
			input.setAttr("proxy_port", proxy.getLocalPort() + "");
			input.setAttr("proxy_user", "u");
			input.setAttr("proxy_password", "p");
			input.setAttr("sslcert", pem);
			input.setAttr("logfile", dir.resolve("http.log").toString());
			// The log gets the request line and the response headers, and, as checked below, not
			// the SOAP body.
			input.setAttr("verbosity", "2");
			SoapRequest soap = new SoapRequest(new ScriptContext(new LanguageService(), null, input, null));
			soap.setMethod("getDataCenterUrls");
			soap.setSoapBody("<getDataCenterUrls/>");
			// This cookie must come back as the Cookie header, the second field of the echo.
			soap.addRequestCookies("JSESSIONID", "abc");
			soap.setUrl("https://webservices.netsuite.com/services/NetSuitePort_2013_1");
			String response = soap.executeSoapRequest();

			assertTrue(response.startsWith("getDataCenterUrls|JSESSIONID=abc|text/xml; charset=utf-8|<?xml"), response);
			assertTrue(response.contains("<getDataCenterUrls/>"));
			// The CONNECT names the URL's host on port 443, and its third head line carries Basic
			// proxy authorization.
			assertEquals("CONNECT webservices.netsuite.com:443 HTTP/1.1|Proxy-Authorization: Basic dTpw", connects.get(0));
			assertEquals("[JSESSIONID=s1; Path=/, NS_ROUTING=r2; Path=/]", soap.getResponseCookies().toString());
			String log = Files.readString(dir.resolve("http.log"));
			assertTrue(log.startsWith("POST https://webservices.netsuite.com/services/NetSuitePort_2013_1\r\n") && log.toLowerCase().contains("\r\nset-cookie: ns_routing=r2; path=/\r\n")
					&& !log.contains("<getDataCenterUrls/>"), log);
			// getCertificate returns the same DER bytes as parsing the PEM that was passed in
			// sslcert.
			assertArrayEquals(CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))).getEncoded(), soap.getCertificate());

			soap.setUrl("https://webservices.netsuite.com/fault");
			// On status 500, the faultstring of the SOAP fault becomes the exception message.
			assertEquals("Invalid login attempt.", assertThrows(RSBException.class, soap::executeSoapRequest).getMessage());

			// Without sslcert, the server's self-signed certificate fails path validation, and the
			// message says so.
			input.setAttr("sslcert", null);
			SoapRequest untrusted = new SoapRequest(new ScriptContext(new LanguageService(), null, input, null));
			untrusted.setMethod("getDataCenterUrls");
			untrusted.setSoapBody("<getDataCenterUrls/>");
			untrusted.setUrl("https://webservices.netsuite.com/services/NetSuitePort_2013_1");
			assertTrue(assertThrows(RSBException.class, untrusted::executeSoapRequest).getMessage().contains("certification path"));
		} finally {
			// Closing the proxy ends the accept loop.
			proxy.close();
			server.stop(0);
		}
	}

	/** Answers one CONNECT by joining the client to the local server. */
	private void tunnel(Socket client, int port) throws Exception {
		// Reads the head one byte at a time up to the blank line, so none of the TLS bytes that
		// follow are taken from the stream.
		InputStream in = client.getInputStream();
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") == -1)
			head.append((char) in.read());
		String[] lines = head.toString().split("\r\n");
		// Keeps the request line and the third line, or an empty string when the head has fewer
		// lines.
		connects.add(lines[0] + "|" + (lines.length > 2 ? lines[2] : ""));
		Socket up = new Socket(InetAddress.getLoopbackAddress(), port);
		// Answers 200 before starting the pipes, so the client begins TLS through the tunnel.
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// One pipe for each direction; each pipe half-closes its target when its source ends.
		pipe(in, up.getOutputStream(), up);
		pipe(up.getInputStream(), client.getOutputStream(), client);
	}

	/**
	 * Copies from into to on a daemon thread until the end of the stream, then shuts down the
	 * output of close so the far side also sees an end of stream. Any exception just ends the
	 * copy.
	 */
	private static void pipe(InputStream from, OutputStream to, Socket close) {
		Thread t = new Thread(() -> {
			try {
				from.transferTo(to);
				close.shutdownOutput();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static String run(String... command) throws Exception {
		// Reads all of stdout before waiting for the process, and fails the test with that output
		// if the exit code is not 0.
		Process p = new ProcessBuilder(command).redirectErrorStream(false).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
