package netsuitestub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in serves a login through a CONNECT tunnel, with TLS trusted by its PEM file. */
class NetSuiteStubTest {
  @TempDir
  File dir;

  @Test
  void loginThroughTheProxyTunnel() throws Exception {
    NetSuiteStub stub = NetSuiteStub.start(0, dir);
    try {
      KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
      trust.load(null, null);
      try (InputStream in = new FileInputStream(stub.pem)) {
        trust.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(in));
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trust);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, tmf.getTrustManagers(), null);

      HttpsURLConnection ok = login(stub, ssl, NetSuiteStub.PASSWORD);
      assertEquals(200, ok.getResponseCode());
      assertTrue(ok.getHeaderFields().get("Set-Cookie").toString().contains("JSESSIONID="));
      assertTrue(new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("isSuccess=\"true\""));

      HttpsURLConnection bad = login(stub, ssl, "wrong");
      assertEquals(500, bad.getResponseCode());
      assertTrue(new String(bad.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("<faultstring>You have entered an invalid email address or password"));
    } finally {
      stub.stop();
    }
  }

  private static HttpsURLConnection login(NetSuiteStub stub, SSLContext ssl, String password) throws Exception {
    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", stub.port));
    HttpsURLConnection c = (HttpsURLConnection) new URL("https://webservices.netsuite.com/services/NetSuitePort_2013_1").openConnection(proxy);
    c.setSSLSocketFactory(ssl.getSocketFactory());
    c.setDoOutput(true);
    c.setRequestProperty("SOAPAction", "login");
    c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:platformMsgs=\"urn:messages_2013_1.platform.webservices.netsuite.com\""
      + " xmlns:platformCore=\"urn:core_2013_1.platform.webservices.netsuite.com\"><soap:Body><login><platformMsgs:passport>"
      + "<platformCore:email>" + NetSuiteStub.EMAIL + "</platformCore:email><platformCore:password>" + password + "</platformCore:password>"
      + "<platformCore:account>" + NetSuiteStub.ACCOUNT + "</platformCore:account></platformMsgs:passport></login></soap:Body></soap:Envelope>";
    c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    return c;
  }
}
