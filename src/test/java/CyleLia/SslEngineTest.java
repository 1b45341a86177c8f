/*
 * Connects a client SslEngine and a server SslEngine in memory. Each Peer collects its engine's
 * outgoing records in an outbox, and pump hands them across until neither side has more to send.
 * connect configures both ends, runs the handshake to completion and returns them. Tests then
 * exchange data, resume a cached session and write before the handshake ends. Others check that an
 * untrusted certificate, an early change cipher spec or a tampered record fails with an error code
 * and an alert. The shared identity loaded once supplies every certificate.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SslEngineTest {
    /**
     * Used as the server certificate, as the client certificate when client auth is on, and as the
     * only certificate a pinning Peer accepts.
     */
    static X509Cert identity;

    @BeforeAll
    static void loadIdentity() throws Exception {
        // Loads the PKCS12 test resource and takes the key and chain stored under alias "tls".
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = SslEngineTest.class.getResourceAsStream("tls-test.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        identity = new X509Cert((PrivateKey) ks.getKey("tls", "changeit".toCharArray()), ks.getCertificateChain("tls"));
    }

    /** One end of an in-memory connection: records for the peer wait in outbox; it accepts the pinned certificate. */
    static class Peer implements TransportListener, SslEventListener {
        final SslEngine engine;
        final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final List<String> errors = new ArrayList<>();
        boolean closed;
        Peer peer; // pumped while a write waits for the handshake

        /**
         * With pin set the Peer becomes the alert listener, so validateCertificate decides
         * acceptance. Only the client is given a host name.
         */
        Peer(boolean client, String suites, int protocolMask, boolean pin) {
            engine = new SslEngine(client); // true makes the client
            engine.setCipherSuiteFilter(suites);
            engine.setProtocolMask(protocolMask);
            engine.setHostName(client ? "localhost" : null);
            if (pin) {
                engine.setAlertListener(this);
            }
        }

        /**
         * Hint and total are ignored; records simply wait in outbox until pump or take drains
         * them.
         */
        public void writeOutput(byte[] b, int off, int len, int hint, int total) {
            outbox.write(b, off, len);
        }

        public int onDataReceived(byte[] b, int off, int len) {
            received.write(b, off, len);
            // Returning len reports every delivered byte as consumed.
            return len;
        }

        public void onError(SslException e) {
            errors.add(e.getMessage());
        }

        public void onClosed(boolean notified) {
            // Stores the flag passed in, so closed is true only when the engine reports a notified
            // close.
            closed = notified;
        }

        public void validateCertificate(byte[] der, String subject, String issuer, String status, boolean[] accept) {
            // The answer goes back through accept[0]; only the exact DER encoding of identity is
            // accepted.
            accept[0] = Arrays.equals(der, identity.getEncoded());
        }

        public void onHandshakeComplete() {
        }

        public void onDataWritten(byte[] data) {
        }

        /**
         * When peer is set, records are pumped both ways inside this call so the handshake can
         * finish while a write waits. Without a peer it returns at once.
         */
        public void waitForHandshake() {
            if (peer != null) {
                assertNull(pump(this, peer));
            }
        }

        public void log(String message) {
        }

        byte[] take() {
            byte[] b = outbox.toByteArray();
            outbox.reset();
            return b;
        }
    }

    /** Delivers each side's records to the other until both are quiet; the first failure stops it. */
    static SslException pump(Peer a, Peer b) {
        try {
            // Each round sends a's pending records to b, then b's, including replies just
            // produced, to a. It stops once both outboxes are empty.
            while (a.outbox.size() + b.outbox.size() > 0) {
                byte[] toB = a.take();
                b.engine.receiveData(toB, 0, toB.length);
                byte[] toA = b.take();
                a.engine.receiveData(toA, 0, toA.length);
            }
            return null;
        }
        catch (SslException e) {
            return e;
        }
    }

    /**
     * The client pins identity and uses the given suite and mask. The server accepts any suite,
     * holds the session cache and requires client auth when asked. A non-null session lets the
     * client try to resume it.
     */
    static Peer[] connect(String suite, int mask, boolean clientAuth, SessionCache cache, Object session) {
        Peer client = new Peer(true, suite, mask, true);
        Peer server = new Peer(false, "*", 65535, true);
        server.engine.setCertificate(identity);
        server.engine.setRequireClientAuth(clientAuth);
        server.engine.setSessionCallback(cache);
        if (clientAuth) {
            client.engine.setCertificate(identity);
        }
        client.engine.setSession(session);
        // Listeners are attached after all settings; attaching the client's listener is what
        // writes its hello, as the refusal test takes it right after.
        server.engine.attachListener(server);
        client.engine.attachListener(client);
        assertNull(pump(client, server));
        assertFalse(client.engine.isHandshakeInProgress());
        assertFalse(server.engine.isHandshakeInProgress());
        return new Peer[] { client, server };
    }

    @ParameterizedTest
    @CsvSource({
        "TLS_RSA_WITH_AES_128_CBC_SHA, 65535, false",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA, 65535, true",
        "TLS_RSA_WITH_3DES_EDE_CBC_SHA, 48, true",
        "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA, 65535, false",
        "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, 48, false",
        "TLS_DH_anon_WITH_AES_128_CBC_SHA, 65535, false",
    })
    void handshakeThenDataBothWaysThenClose(String suite, int mask, boolean clientAuth) {
        Peer[] p = connect(suite, mask, clientAuth, null, null);
        byte[] big = new byte[20000]; // two records
        Arrays.fill(big, (byte) 'x');
        p[0].engine.writeData(big, 0, big.length, 1);
        p[1].engine.writeData("pong".getBytes(), 0, 4, 1);
        assertNull(pump(p[0], p[1]));
        assertArrayEquals(big, p[1].received.toByteArray());
        assertEquals("pong", p[0].received.toString());
        // Closing sends the close notification, which after pumping sets the server peer's closed
        // flag.
        p[0].engine.close();
        assertNull(pump(p[0], p[1]));
        assertTrue(p[1].closed);
    }

    @Test
    void serverResumesACachedSession() {
        // Keys are Arrays.toString of the id because byte arrays have no value equality in a
        // HashMap.
        Map<String, SslSession> sessions = new HashMap<>();
        SessionCache cache = new SessionCache() {
            public void store(SslSession s) {
                sessions.put(Arrays.toString(s.getId()), s);
            }

            public SslSession lookup(byte[] id) {
                return sessions.get(Arrays.toString(id));
            }
        };
        Peer[] first = connect("*", 65535, false, cache, null);
        assertFalse(first[0].engine.isResumed());
        // Passing the first client's session and the same server cache makes both ends report a
        // resumed handshake.
        Peer[] second = connect("*", 65535, false, cache, first[0].engine.getSession());
        assertTrue(second[0].engine.isResumed() && second[1].engine.isResumed());
        second[1].engine.writeData("again".getBytes(), 0, 5, 1);
        assertNull(pump(second[0], second[1]));
        assertEquals("again", second[0].received.toString());
    }

    @Test
    void writeDuringTheHandshakeWaitsThroughTheListener() {
        Peer server = new Peer(false, "*", 65535, false);
        Peer client = new Peer(true, "TLS_DH_anon_WITH_AES_128_CBC_SHA", 65535, false); // no certificate to accept
        // Setting peer lets waitForHandshake pump the handshake from inside writeData; the
        // preemptive timeout fails the test if the write blocks instead.
        client.peer = server;
        server.engine.attachListener(server);
        client.engine.attachListener(client);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> client.engine.writeData("early".getBytes(), 0, 5, 1));
        assertNull(pump(client, server));
        assertEquals("early", server.received.toString());
    }

    @Test
    void untrustedServerCertificateStopsTheHandshake() {
        Peer client = new Peer(true, "*", 65535, false); // no listener: only a trusted chain passes
        Peer server = new Peer(false, "*", 65535, false);
        server.engine.setCertificate(identity);
        server.engine.attachListener(server);
        client.engine.attachListener(client);
        SslException e = pump(client, server);
        assertEquals(280, e.getErrorCode());
        byte[] alert = client.take(); // a fatal alert is reported, not thrown
        server.engine.receiveData(alert, 0, alert.length);
        assertTrue(server.errors.contains("Received fatal alert: certificate_unknown"), server.errors.toString());
        // After the failure neither engine leaves the handshake state.
        assertTrue(client.engine.isHandshakeInProgress() && server.engine.isHandshakeInProgress());
    }

    @Test
    void changeCipherSpecBeforeTheKeyExchangeIsRefused() {
        Peer client = new Peer(true, "*", 65535, true);
        Peer server = new Peer(false, "*", 65535, true);
        server.engine.setCertificate(identity);
        server.engine.attachListener(server);
        client.engine.attachListener(client);
        byte[] hello = client.take();
        server.engine.receiveData(hello, 0, hello.length);
        // A raw record: content type 20 (change_cipher_spec), version bytes 3,1, length 0,1 and a
        // single payload byte 1, sent before any key exchange.
        byte[] changeCipherSpec = { 20, 3, 1, 0, 1, 1 };
        assertEquals(276, assertThrows(SslException.class, () -> server.engine.receiveData(changeCipherSpec, 0, 6)).getErrorCode());
    }

    @Test
    void tamperedRecordFailsItsMac() {
        Peer[] p = connect("TLS_RSA_WITH_AES_128_CBC_SHA", 65535, false, null, null);
        p[0].engine.writeData("secret".getBytes(), 0, 6, 1);
        byte[] record = p[0].take();
        // Offset 6 lies past the 5-byte record header, so the flip corrupts the protected body and
        // not the framing.
        record[6] ^= 1;
        SslException e = assertThrows(SslException.class, () -> p[1].engine.receiveData(record, 0, record.length));
        assertEquals(286, e.getErrorCode());
        // Nothing from the rejected record reaches the receiver; its fatal alert waits in its
        // outbox for the sender.
        assertEquals(0, p[1].received.size());
        byte[] alert = p[1].take();
        p[0].engine.receiveData(alert, 0, alert.length);
        assertTrue(p[0].errors.contains("Received fatal alert: bad_record_mac"), p[0].errors.toString());
    }
}
