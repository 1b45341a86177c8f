package netsuitestub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A stand-in for the NetSuite web service, for tests and tries on this machine. It listens on a
 * loopback port as an HTTP proxy: a client sends "CONNECT webservices.netsuite.com:443" (any
 * NetSuite host), the stand-in answers the tunnel itself with TLS under its own certificate (made
 * with keytool, given to the client as a PEM file through SSLCert) and then serves HTTP/1.1: the
 * SOAP operations at /services/NetSuitePort_&lt;version&gt;, the WSDL and XSD files, and
 * GET /rest/roles, over records kept in memory. Plain requests sent straight to it are served too.
 *
 * <p>From a test: {@code NetSuiteStub s = NetSuiteStub.start(0, dir);} then connect with
 * {@code ProxyServer=127.0.0.1;ProxyPort=<s.port>;ProxyAutoDetect=false;SSLCert=<s.pem>}, and
 * log in as {@link #EMAIL} / {@link #PASSWORD} on account {@link #ACCOUNT}.
 */
public final class NetSuiteStub {
  public static final String EMAIL = "admin@example.com";
  public static final String PASSWORD = "Passw0rd";
  public static final String ACCOUNT = "TSTDRV1234";
  /** The internalId of the user's first role (Administrator); 1033 is Sales Manager. */
  public static final String ROLE = "3";
  private static final String STOREPASS = "netsuitestub";

  /** One HTTP answer. */
  static final class Resp {
    int status;
    final String type;
    String body;
    final List<String> cookies = new ArrayList<>();

    Resp(int status, String type, String body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  /** The port it listens on (127.0.0.1). */
  public final int port;
  /** The server certificate as a PEM file, for the SSLCert setting. */
  public final File pem;
  private final RecordStore store = new RecordStore();
  private final SoapService soap = new SoapService(store);
  private final ServerSocket server;
  private final SSLSocketFactory tls;

  private NetSuiteStub(int port, File workDir) throws Exception {
    workDir.mkdirs();
    File keys = new File(workDir, "netsuitestub.p12");
    pem = new File(workDir, "netsuitestub.pem");
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    if (!keys.exists())
      keytool(keytool, "-genkeypair", "-alias", "netsuitestub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=webservices.netsuite.com, O=NetSuite stand-in", "-ext", "SAN=dns:webservices.netsuite.com,dns:*.netsuite.com,"
        + "dns:*.na1.netsuite.com,dns:*.na2.netsuite.com,dns:*.sandbox.netsuite.com,dns:localhost,ip:127.0.0.1",
        "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", STOREPASS, "-keypass", STOREPASS);
    if (!pem.exists())
      keytool(keytool, "-exportcert", "-rfc", "-alias", "netsuitestub", "-keystore", keys.getPath(), "-storepass", STOREPASS, "-file", pem.getPath());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys)) {
      ks.load(in, STOREPASS.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, STOREPASS.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    tls = ctx.getSocketFactory();
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.port = server.getLocalPort();
    Thread t = new Thread(this::accept, "netsuitestub-" + this.port);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Starts a stand-in on port (0 picks a free one), keeping its keystore and PEM file in workDir
   * (made with keytool when missing), with the seed data loaded.
   */
  public static synchronized NetSuiteStub start(int port, File workDir) throws Exception {
    return new NetSuiteStub(port, workDir);
  }

  public void stop() throws IOException {
    server.close();
  }

  /** Back to the seed data; sessions, searches and async jobs are dropped. */
  public void reset() {
    synchronized (store) {
      store.seed();
      soap.reset();
    }
  }

  /**
   * Adds a record given as NetSuite XML, e.g. {@code <record xsi:type="Customer" internalId="7">
   * <companyName>X</companyName></record>} (prefixes optional, xsi declared for you); its
   * internalId and dates are kept when given. Returns its internalId.
   */
  public String addRecord(String xml) {
    synchronized (store) {
      return store.seedRecord(xml);
    }
  }

  /** Changes the user that login, passports and the roles call accept. */
  public void setLogin(String email, String password, String account) {
    synchronized (store) {
      store.email = email;
      store.password = password;
      store.account = account;
    }
  }

  private static void keytool(String... cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "netsuitestub-conn");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // closed by stop()
      }
    }
  }

  private void serve(Socket s) {
    try (s) {
      s.setSoTimeout(60000);
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      Map<String, String> req = read(in);
      if (req == null) return;
      boolean secure = false;
      String host = req.get("host");
      if (req.get(":method").equals("CONNECT")) {
        host = req.get(":target");
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, true);
        ssl.startHandshake();
        in = new BufferedInputStream(ssl.getInputStream());
        out = ssl.getOutputStream();
        secure = true;
        req = read(in);
        if (req == null) return;
      }
      Resp r = route(req, host, secure);
      byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
      StringBuilder h = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : r.status == 500 ? " Internal Server Error" : " Error"));
      h.append("\r\nContent-Type: ").append(r.type).append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n");
      for (String c : r.cookies) h.append("Set-Cookie: ").append(c).append("\r\n");
      out.write(h.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
      out.write(body);
      out.flush();
    } catch (Exception e) {
      // the client went away or spoke no TLS; nothing to answer
    }
  }

  /** Reads one request: ":method", ":target", lower-cased headers and ":body"; null at end of stream. */
  private static Map<String, String> read(InputStream in) throws IOException {
    String line = line(in);
    if (line == null || line.isEmpty()) return null;
    String[] p = line.split(" ");
    Map<String, String> m = new HashMap<>();
    m.put(":method", p[0]);
    m.put(":target", p.length > 1 ? p[1] : "/");
    for (String h; (h = line(in)) != null && !h.isEmpty(); )
      if (h.indexOf(':') > 0) m.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if ("chunked".equalsIgnoreCase(m.get("transfer-encoding"))) {
      for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) body.write(in.readNBytes(n));
      line(in);
    } else if (m.containsKey("content-length")) {
      body.write(in.readNBytes(Integer.parseInt(m.get("content-length"))));
    }
    m.put(":body", body.toString(StandardCharsets.UTF_8));
    return m;
  }

  private static String line(InputStream in) throws IOException {
    StringBuilder b = new StringBuilder();
    int c;
    while ((c = in.read()) != -1 && c != '\n') b.append((char) c);
    if (c == -1 && b.length() == 0) return null;
    return b.toString().replace("\r", "");
  }

  private Resp route(Map<String, String> req, String host, boolean secure) {
    String path = req.get(":target"), method = req.get(":method");
    if (path.matches("https?://.*")) {
      host = path.replaceFirst("https?://", "").replaceFirst("/.*", "");
      path = path.replaceFirst("https?://[^/]*", "");
    }
    path = path.replaceFirst("\\?.*", "");
    host = host == null ? "localhost" : secure ? host.replaceFirst(":443$", "") : host;
    if (method.equals("GET") && path.matches("/wsdl/v\\d+_\\d+_0/netsuite.wsdl"))
      return new Resp(200, "text/xml; charset=utf-8", Schemas.wsdl(path.substring(7, path.indexOf("_0/")), host));
    if (method.equals("GET") && path.startsWith("/xsd/") && Schemas.xsd(path.substring(5), host) != null)
      return new Resp(200, "text/xml; charset=utf-8", Schemas.xsd(path.substring(5), host));
    if (method.equals("GET") && path.equals("/rest/roles")) return soap.roles(req.get("authorization"), host);
    if (method.equals("POST") && path.matches("/services/NetSuitePort_\\d+_\\d+"))
      return soap.handle(path.substring(path.indexOf('_') + 1), req.get("soapaction"), req.get("cookie"), req.get(":body"), host);
    return new Resp(404, "text/plain; charset=utf-8", "The NetSuite stand-in has nothing at " + method + " " + path + "\n");
  }

  /** Runs the stand-in: arguments [port [work dir]]; prints the port and the certificate's PEM file. */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    File dir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/netsuitestub");
    NetSuiteStub s = start(port, dir);
    System.out.println("NetSuite stand-in on 127.0.0.1:" + s.port);
    System.out.println("port=" + s.port);
    System.out.println("pem=" + s.pem.getAbsolutePath());
    System.out.println("Connect with ProxyServer=127.0.0.1;ProxyPort=" + s.port + ";ProxyAutoDetect=false;SSLCert=" + s.pem.getAbsolutePath()
      + " as " + EMAIL + " / " + PASSWORD + ", account " + ACCOUNT);
    Thread.currentThread().join();
  }
}
