/*
 * Sends one GET or POST per call through HttpURLConnection and keeps the response for later
 * reading. The constructor fills the route, trust and logging settings from inputs. transfer then
 * calls open, which picks the route (direct, through the JDK's proxy support, or through a
 * TunnelSocket for https via a hop) and installs the TLS factory built by sslFactory. Listeners
 * hear each stage of the exchange. The response fields are shared by transfer and the getters, so
 * the getters describe the latest call.
 */
package CyleLia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBException;

/**
 * An HTTP client on java.net.HttpURLConnection, set up from an operation's inputs: proxy, firewall
 * (a CONNECT tunnel or SOCKS), the server certificate to trust (sslcert), timeout and log file.
 * Every response header and the server certificate go to the listeners. A status of 400 or more
 * throws, and the body stays readable.
 */
public class HttpConnection {
    /**
     * Raw Vector of HttpEventListener; each fire loop casts its entries.
     */
    private final Vector listeners = new Vector();
    /**
     * Request headers sent by every transfer; setHeaders swaps the whole table and getHeaders
     * hands out this same object.
     */
    private Hashtable headers = new Hashtable();
    private final LinkedHashMap<String, String> cookies = new LinkedHashMap<String, String>();
    /** No credentials are ever set on this client, so no scheme sends any; the callers set NONE. */
    private String authScheme = "BASIC";
    private String httpVersion = "1.1";
    private String contentType = null;
    private byte[] postData = null;
    /**
     * Body of the latest transfer, reset to empty when it starts.
     */
    private byte[] responseBytes = new byte[0];
    /**
     * Charset parsed from the latest response's Content-Type; getResponseText reads it.
     */
    private String responseCharset = "UTF-8";

    /**
     * When true, the system proxy settings choose the route and proxy_server is ignored; a
     * configured firewall still takes precedence.
     */
    private boolean proxyAutoDetect = false;
    private String proxyServer = "";
    private int proxyPort = 80;
    private String proxyUser = "";
    private String proxyPassword = "";
    /**
     * Uppercased input: NONE drops the proxy user and password, and DIGEST or NTLM hands proxy
     * authentication to the JDK.
     */
    private String proxyAuthScheme = "BASIC";
    /**
     * One of NONE, TUNNEL, SOCKS4 or SOCKS5 once the constructor has checked it.
     */
    private String firewallType = "NONE";
    private String firewallServer = "";
    private int firewallPort = 0;
    private String firewallUser = "";
    private String firewallPassword = "";
    /**
     * Pinned certificate from sslcert; when it is set, only a server leaf certificate equal to it
     * passes the trust check.
     */
    private X509Certificate serverCert = null;
    /**
     * Seconds, used for both the connect and the read timeout; 0 leaves both unlimited.
     */
    private int timeout = 0;
    private String logfile = "";
    /**
     * Log detail: 1 logs the request line and the status line, 2 adds headers, and 3 adds request
     * and response bodies.
     */
    private int verbosity = 1;

    public HttpConnection() {
    }

    /** Reads the proxy_*, firewall_*, sslcert, timeout, logfile and verbosity inputs. */
    public HttpConnection(RSBContext context) throws RSBException {
        // An input that is missing or empty keeps the default shown on its field.
        proxyAutoDetect = Util.toBoolean(context.getInput("proxy_auto"), false);
        proxyServer = text(context.getInput("proxy_server"));
        proxyPort = number(context.getInput("proxy_port"), 80);
        proxyUser = text(context.getInput("proxy_user"));
        proxyPassword = text(context.getInput("proxy_password"));
        if (!Util.isNullOrEmpty(context.getInput("proxy_authscheme")))
            proxyAuthScheme = context.getInput("proxy_authscheme").toUpperCase();
        firewallServer = text(context.getInput("firewall_server"));
        if (!Util.isNullOrEmpty(context.getInput("firewall_type")))
            firewallType = context.getInput("firewall_type").toUpperCase();
        if (!firewallType.equals("NONE") && !firewallType.equals("TUNNEL") && !firewallType.equals("SOCKS4") && !firewallType.equals("SOCKS5"))
            throw new OperationException("Unknown firewall type: " + firewallType);
        // The type is validated before this line because the port default depends on it: 80 for
        // TUNNEL, 1080 for the SOCKS types.
        firewallPort = number(context.getInput("firewall_port"), firewallType.equals("TUNNEL") ? 80 : 1080);
        firewallUser = text(context.getInput("firewall_user"));
        firewallPassword = text(context.getInput("firewall_password"));
        // The certificate is parsed here, so a bad sslcert fails construction rather than the
        // first request.
        if (!Util.isNullOrEmpty(context.getInput("sslcert")))
            serverCert = readCertificate(context.getInput("sslcert"));
        timeout = number(context.getInput("timeout"), 0);
        logfile = text(context.getInput("logfile"));
        verbosity = number(context.getInput("verbosity"), 1);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static int number(String value, int def) {
        // Trims before parsing, so " 30 " gives 30; null or empty gives def.
        return Util.isNullOrEmpty(value) ? def : Util.toInt(value.trim());
    }

    /** A PEM file, the PEM text itself, or a DER file. */
    private static X509Certificate readCertificate(String value) throws RSBException {
        try {
            // Text containing a PEM begin marker is parsed as it is; anything else is read as a
            // file path, and CertificateFactory accepts PEM or DER content from that file.
            byte[] data = value.contains("-----BEGIN") ? value.getBytes(StandardCharsets.US_ASCII) : Files.readAllBytes(Path.of(value));
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (IOException | CertificateException e) {
            throw new CoreException("The SSL certificate cannot be read: " + e.getMessage());
        }
    }

    public void addEventListener(HttpEventListener listener) {
        listeners.add(listener);
    }

    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The live table of request headers. */
    public Hashtable getHeaders() {
        return headers;
    }

    public void setHeaders(Hashtable headers) {
        this.headers = headers;
    }

    /** Sent as one "Cookie: a=1; b=2" header. */
    public void addCookie(String name, String value) {
        // The name is trimmed; a repeated name replaces the earlier value but keeps its first
        // position, as LinkedHashMap does.
        cookies.put(name.trim(), value);
    }

    /**
     * HttpURLConnection always writes HTTP/1.1; with "1.0" the connection is closed after the
     * exchange instead of being kept for reuse.
     */
    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Sent as UTF-8. */
    public void setPostData(String postData) {
        // Converted once here; null clears the body, and a POST is then sent without one.
        this.postData = postData == null ? null : postData.getBytes(StandardCharsets.UTF_8);
    }

    /** Returns the response body as text. */
    public String get(String url) throws RSBException {
        return transfer("GET", url);
    }

    /** Posts the post data and returns the response body as text. */
    public String post(String url) throws RSBException {
        return transfer("POST", url);
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    /** The body in the charset of its Content-Type, UTF-8 when none is given. */
    public String getResponseText() {
        // A legal charset name that this JVM does not support falls back to UTF-8 instead of
        // throwing.
        return new String(responseBytes, Charset.isSupported(responseCharset) ? Charset.forName(responseCharset) : StandardCharsets.UTF_8);
    }

    public String getResponseBody() {
        return getResponseText();
    }

    private String transfer(String method, String url) throws RSBException {
        // Resets the response state first, so a call that fails before reading leaves no earlier
        // body behind.
        responseBytes = new byte[0];
        responseCharset = "UTF-8";
        HttpURLConnection conn = null;
        try {
            conn = open(new URL(url));
            conn.setRequestMethod(method);
            // Converts seconds to milliseconds; the default 0 means no limit for either timeout.
            conn.setConnectTimeout(timeout * 1000);
            conn.setReadTimeout(timeout * 1000);
            conn.setUseCaches(false);
            // Headers are set before Cookie and Content-Type, so those two replace any header of
            // the same name given through addHeader.
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                conn.setRequestProperty(name, (String) headers.get(name));
            }
            if (!cookies.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> c : cookies.entrySet())
                    cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
                conn.setRequestProperty("Cookie", cookie.toString());
            }
            if (contentType != null)
                conn.setRequestProperty("Content-Type", contentType);
            log(1, method + " " + url);
            for (Map.Entry<String, java.util.List<String>> h : conn.getRequestProperties().entrySet())
                log(2, h.getKey() + ": " + String.join(", ", h.getValue()));
            // Direction 0 marks the request; its end event fires only after getResponseCode, when
            // the request has gone out.
            for (int i = 0; i < listeners.size(); i++)
                ((HttpEventListener) listeners.get(i)).fireStartTransfer(0);
            if (method.equals("POST") && postData != null) {
                log(3, new String(postData, StandardCharsets.UTF_8));
                conn.setDoOutput(true);
                // Fixed-length streaming sends Content-Length and writes the body straight out
                // instead of buffering it.
                conn.setFixedLengthStreamingMode(postData.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(postData);
                }
            }
            // getResponseCode sends the request and reads the status and headers; it returns 4xx
            // and 5xx codes without throwing, which is why the error stream is chosen below.
            int status = conn.getResponseCode();
            for (int i = 0; i < listeners.size(); i++) {
                HttpEventListener listener = (HttpEventListener) listeners.get(i);
                listener.fireEndTransfer(0);
                // Reported after the handshake, with the cipher suite the connection negotiated.
                if (conn instanceof HttpsURLConnection)
                    listener.fireSSLStatus("Secured with " + ((HttpsURLConnection) conn).getCipherSuite());
            }
            // Header 0 is the status line and has no key; the loop starts at 1 and stops at the
            // first missing value.
            log(1, conn.getHeaderField(0));
            for (int n = 1; conn.getHeaderField(n) != null; n++) {
                String name = conn.getHeaderFieldKey(n);
                String value = conn.getHeaderField(n);
                log(2, name + ": " + value);
                if (name != null && name.equalsIgnoreCase("Content-Type") && value.toLowerCase().contains("charset="))
                    responseCharset = value.substring(value.toLowerCase().indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim();
                for (int i = 0; i < listeners.size(); i++)
                    ((HttpEventListener) listeners.get(i)).fireHeader(name, value);
            }
            for (int i = 0; i < listeners.size(); i++)
                ((HttpEventListener) listeners.get(i)).fireStartTransfer(1);
            // From 400 up the body is in the error stream, which is null when the server sent
            // none; responseBytes then stays empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try (InputStream body = in) {
                    responseBytes = body.readAllBytes();
                }
            }
            for (int i = 0; i < listeners.size(); i++)
                ((HttpEventListener) listeners.get(i)).fireEndTransfer(1);
            log(3, getResponseText());
            // The numeric status becomes the RSBException code, for example "404", with the
            // server's reason phrase in the message.
            if (status >= 400)
                throw new RSBException(status + "", "HTTP protocol error. " + status + " " + conn.getResponseMessage());
            return getResponseText();
        } catch (IOException e) {
            // Any I/O failure becomes a CoreException, including a failed log write or a refused
            // tunnel.
            throw new CoreException(Util.getMessage(e));
        } finally {
            // Runs even when reading the body or the status check threw.
            if (conn != null && httpVersion.equals("1.0"))
                conn.disconnect();
        }
    }

    /**
     * A firewall, else the system's proxy settings (proxy_auto), else proxy_server. https through a
     * firewall or proxy goes through a tunnel of this class (CONNECT with Basic credentials, or
     * SOCKS); a DIGEST or NTLM proxy and plain http go through the JDK's own proxy support.
     */
    private HttpURLConnection open(URL url) throws IOException, RSBException {
        boolean https = url.getProtocol().equalsIgnoreCase("https");
        String type = "NONE", host = "", user = "", password = "";
        int port = 0;
        // Firewall settings apply only when both a type and a server are given; proxy_server
        // counts only without proxy_auto, and it is always treated as an HTTP (TUNNEL) hop.
        if (!firewallType.equals("NONE") && !firewallServer.isEmpty()) {
            type = firewallType;
            host = firewallServer;
            port = firewallPort;
            user = firewallUser;
            password = firewallPassword;
        } else if (!proxyAutoDetect && !proxyServer.isEmpty()) {
            type = "TUNNEL";
            host = proxyServer;
            port = proxyPort;
            // With proxy_authscheme NONE the hop gets no user, so neither CONNECT nor
            // Proxy-Authorization carries credentials.
            if (!proxyAuthScheme.equals("NONE")) {
                user = proxyUser;
                password = proxyPassword;
            }
        }
        // DIGEST and NTLM need a challenge and response exchange, so these cases use the JDK's
        // proxy support with an Authenticator instead of the hand-built tunnel; for example,
        // proxy_server with user u and DIGEST takes the Proxy.Type.HTTP branch even for https.
        boolean jdkAuth = type.equals("TUNNEL") && !user.isEmpty() && (proxyAuthScheme.equals("DIGEST") || proxyAuthScheme.equals("NTLM"));
        HttpURLConnection conn;
        if (type.equals("NONE")) {
            // With no hop, proxy_auto lets the default ProxySelector choose; otherwise NO_PROXY
            // keeps any system proxy out.
            conn = (HttpURLConnection) (proxyAutoDetect ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
        } else if (https && !jdkAuth) {
            // https through a hop opens without a proxy; the TunnelFactory installed below makes
            // its socket reach the target through the hop.
            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        } else {
            Proxy.Type kind = type.equals("TUNNEL") ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
            conn = (HttpURLConnection) url.openConnection(new Proxy(kind, InetSocketAddress.createUnresolved(host, port)));
            if (jdkAuth) {
                final PasswordAuthentication credentials = new PasswordAuthentication(user, password.toCharArray());
                conn.setAuthenticator(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Answers only proxy challenges, so the target server never receives the
                        // proxy credentials.
                        return getRequestorType() == RequestorType.PROXY ? credentials : null;
                    }
                });
            } else if (kind == Proxy.Type.HTTP && !user.isEmpty()) {
                // Plain http through an HTTP proxy sends Basic credentials up front on every
                // request.
                conn.setRequestProperty("Proxy-Authorization", basic(user, password));
            }
        }
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection secure = (HttpsURLConnection) conn;
            SSLSocketFactory factory = sslFactory();
            // Same condition as the NO_PROXY branch above, so the tunnel is used exactly when the
            // connection was opened without a proxy but a hop is configured.
            if (https && !type.equals("NONE") && !jdkAuth)
                factory = new TunnelFactory(factory, type, host, port, user, password);
            secure.setSSLSocketFactory(factory);
            // With a pinned certificate the host name is not checked, because the trust manager
            // requires that exact certificate.
            if (serverCert != null)
                secure.setHostnameVerifier((name, session) -> true);
        }
        return conn;
    }

    private static String basic(String user, String password) {
        // For example, user a and password b give "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Trusts exactly serverCert when it is set, else what the JDK trusts; either way the
     * listeners see the certificate and may change the decision.
     */
    private SSLSocketFactory sslFactory() throws RSBException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JDK's default trust store.
            tmf.init((KeyStore) null);
            // The first trust manager of the default algorithm is taken as the X509 one, and it
            // answers every case that the pinned certificate does not decide.
            final X509TrustManager defaults = (X509TrustManager) tmf.getTrustManagers()[0];
            X509TrustManager trust = new X509TrustManager() {
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    String status = "OK";
                    if (serverCert != null) {
                        // Only the leaf, chain[0], is compared; the rest of the chain and the
                        // default trust store are not consulted in this case.
                        if (!chain[0].equals(serverCert))
                            status = "The server certificate is not the one given in sslcert.";
                    } else {
                        try {
                            defaults.checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                            // The JDK's reason text becomes the status the listeners see and the
                            // message of the final CertificateException.
                            status = e.getMessage();
                        }
                    }
                    // A one-element array so listeners can overwrite the decision: a failed check
                    // is accepted if one sets accept[0] to true, and an OK one is refused if one
                    // sets it to false.
                    boolean[] accept = { status.equals("OK") };
                    for (int i = 0; i < listeners.size(); i++)
                        ((HttpEventListener) listeners.get(i)).fireSSLServerAuthentication(chain[0].getEncoded(),
                            chain[0].getSubjectX500Principal().getName(), chain[0].getIssuerX500Principal().getName(), status, accept);
                    if (!accept[0])
                        throw new CertificateException(status);
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaults.checkClientTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return serverCert != null ? new X509Certificate[] { serverCert } : defaults.getAcceptedIssuers();
                }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; null randomness means the
            // default source.
            ssl.init(null, new TrustManager[] { trust }, null);
            return ssl.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new CoreException("SSL cannot be set up: " + e.getMessage());
        }
    }

    private void log(int level, String text) throws IOException {
        // Opens, appends to and closes the file for each line, creating it on first use; lines end
        // in CRLF.
        if (!logfile.isEmpty() && verbosity >= level)
            Files.writeString(Path.of(logfile), text + "\r\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Hands HttpsURLConnection a socket that reaches the server through the firewall or proxy;
     * TLS is then layered on it.
     */
    private static class TunnelFactory extends SSLSocketFactory {
        private final SSLSocketFactory ssl;
        private final String type, host, user, password;
        private final int port;

        TunnelFactory(SSLSocketFactory ssl, String type, String host, int port, String user, String password) {
            this.ssl = ssl;
            this.type = type;
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
        }

        /**
         * The unconnected socket requested here is a TunnelSocket, so its later connect to the
         * target goes through the hop.
         */
        public Socket createSocket() {
            return new TunnelSocket(this);
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over the tunneled socket, naming the target host rather than the hop.
            return ssl.createSocket(s, host, port, autoClose);
        }

        public Socket createSocket(String host, int port) throws IOException {
            Socket s = createSocket();
            // Left unresolved so the target name goes to the hop, which resolves it (through
            // CONNECT, SOCKS4a, or the SOCKS5 domain form).
            s.connect(InetSocketAddress.createUnresolved(host, port));
            return createSocket(s, host, port, true);
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            // The local address and port are ignored.
            return createSocket(host, port);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            // An InetAddress target is passed on as its literal address text.
            return createSocket(host.getHostAddress(), port);
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(address.getHostAddress(), port);
        }

        public String[] getDefaultCipherSuites() {
            return ssl.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return ssl.getSupportedCipherSuites();
        }
    }

    /** Connects to the firewall or proxy, then asks it for the target: CONNECT, SOCKS4a or SOCKS5. */
    private static class TunnelSocket extends Socket {
        private final TunnelFactory hop;

        TunnelSocket(TunnelFactory hop) {
            this.hop = hop;
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            // getHostString returns the name without a DNS lookup; the endpoint must be an
            // InetSocketAddress or the cast fails.
            InetSocketAddress target = (InetSocketAddress) endpoint;
            String name = target.getHostString();
            int port = target.getPort();
            // Connects to the hop, not the target; the connect timeout also limits the handshake
            // reads below until they finish.
            super.connect(new InetSocketAddress(hop.host, hop.port), timeout);
            setSoTimeout(timeout);
            OutputStream out = getOutputStream();
            InputStream in = getInputStream();
            byte[] host = name.getBytes(StandardCharsets.US_ASCII);
            if (hop.type.equals("TUNNEL")) {
                // For example, target h port 443 with a user gives "CONNECT h:443 HTTP/1.1", a
                // Host line, a Proxy-Authorization line and a blank line.
                String request = "CONNECT " + name + ":" + port + " HTTP/1.1\r\nHost: " + name + ":" + port + "\r\n"
                    + (hop.user.isEmpty() ? "" : "Proxy-Authorization: " + basic(hop.user, hop.password) + "\r\n") + "\r\n";
                out.write(request.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                StringBuilder head = new StringBuilder();
                // Reads one byte at a time up to the blank line, so no byte after the proxy's
                // reply is consumed before TLS starts on this stream.
                while (head.indexOf("\r\n\r\n") == -1) {
                    int b = in.read();
                    if (b == -1)
                        throw new IOException("The proxy closed the connection.");
                    head.append((char) b);
                }
                String status = head.substring(0, head.indexOf("\r\n"));
                String[] parts = status.split(" ");
                // Only the status code is checked: "HTTP/1.1 200 Connection established" passes
                // and any other code fails.
                if (parts.length < 2 || !parts[1].equals("200"))
                    throw new IOException("The proxy refused the tunnel: " + status);
            } else if (hop.type.equals("SOCKS4")) {
                byte[] userId = hop.user.getBytes(StandardCharsets.US_ASCII);
                out.write(new byte[] { 4, 1, (byte) (port >> 8), (byte) port, 0, 0, 0, 1 });
                out.write(userId);
                out.write(0);
                out.write(host);
                out.write(0);
                out.flush();
                byte[] reply = in.readNBytes(8);
                // Reply byte 1 is 90 when the request is granted.
                if (reply.length < 8 || reply[1] != 90)
                    throw new IOException("The SOCKS4 firewall refused the connection.");
            } else {
                // The greeting offers no-auth only, or no-auth plus user/password (method 2) when
                // a user is set.
                out.write(hop.user.isEmpty() ? new byte[] { 5, 1, 0 } : new byte[] { 5, 2, 0, 2 });
                out.flush();
                byte[] method = in.readNBytes(2);
                if (method.length < 2 || method[0] != 5 || (method[1] != 0 && method[1] != 2))
                    throw new IOException("The SOCKS5 firewall accepts none of the offered methods.");
                // Method 2 runs the user/password exchange: version 1, then the length-prefixed
                // user and password; reply status 0 means accepted.
                if (method[1] == 2) {
                    byte[] u = hop.user.getBytes(StandardCharsets.UTF_8);
                    byte[] p = hop.password.getBytes(StandardCharsets.UTF_8);
                    out.write(1);
                    out.write(u.length);
                    out.write(u);
                    out.write(p.length);
                    out.write(p);
                    out.flush();
                    byte[] auth = in.readNBytes(2);
                    if (auth.length < 2 || auth[1] != 0)
                        throw new IOException("The SOCKS5 firewall refused the user and password.");
                }
                // Connect request with address type 3, a length-prefixed host name, so the
                // firewall resolves the target.
                out.write(new byte[] { 5, 1, 0, 3, (byte) host.length });
                out.write(host);
                out.write(new byte[] { (byte) (port >> 8), (byte) port });
                out.flush();
                byte[] reply = in.readNBytes(4);
                if (reply.length < 4 || reply[1] != 0)
                    throw new IOException("The SOCKS5 firewall refused the connection.");
                // The length of the bound address depends on the reply type: 1 is IPv4 (4 bytes),
                // 4 is IPv6 (16 bytes), and otherwise a length byte precedes a name; the extra 2
                // bytes are the bound port, so type 1 reads 6 more bytes.
                int skip = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.read();
                in.readNBytes(skip + 2);
            }
            // 0 removes the read limit that applied during the handshake.
            setSoTimeout(0);
        }
    }
}
