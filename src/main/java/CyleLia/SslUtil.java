/*
 * Holds the byte and text helpers of the TLS engine: the fixed ASCII labels of TLS 1.0 key
 * derivation, array concatenation, readable alert names and the check of a certificate subject
 * against a host name. matchesHost splits the subject DN with rdns and tests each CN through
 * cnMatches. No method keeps state, so calls need no order.
 */
package CyleLia;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * TLS 1.0 labels, record and alert names and the host check of the TLS engine.
 */
final class SslUtil {
    /**
     * Each label is built once and shared by every caller; since arrays are mutable, writing into
     * one would change it for all later uses.
     */
    static final byte[] MASTER_SECRET_LABEL = ascii("master secret");
    static final byte[] KEY_EXPANSION_LABEL = ascii("key expansion");
    static final byte[] CLIENT_WRITE_KEY_LABEL = ascii("client write key");
    static final byte[] SERVER_WRITE_KEY_LABEL = ascii("server write key");
    static final byte[] IV_BLOCK_LABEL = ascii("IV block");

    private SslUtil() {
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Neither input is changed and a null argument throws NullPointerException; {1,2} and {3} give
     * {1,2,3}.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Builds a+b first and then appends c, so two new arrays are made.
     */
    static byte[] concat3(byte[] a, byte[] b, byte[] c) {
        return concat(concat(a, b), c);
    }

    /** True for the record types change_cipher_spec, alert, handshake and application_data. */
    static boolean isContentType(byte type) {
        return type >= 20 && type <= 23;
    }

    /**
     * Codes without a name fall to the default, which prints the byte as unsigned: byte -1 gives
     * "alert 255".
     */
    static String alertName(byte type) {
        switch (type) {
            case 0: return "close_notify";
            case 10: return "unexpected_message";
            case 20: return "bad_record_mac";
            case 21: return "decryption_failed";
            case 22: return "record_overflow";
            case 30: return "decompression_failure";
            case 40: return "handshake_failure";
            case 41: return "no_certificate";
            case 42: return "bad_certificate";
            case 43: return "unsupported_certificate";
            case 44: return "certificate_revoked";
            case 45: return "certificate_expired";
            case 46: return "certificate_unknown";
            case 47: return "illegal_parameter";
            case 48: return "unknown_ca";
            case 49: return "access_denied";
            case 50: return "decode_error";
            case 51: return "decrypt_error";
            case 60: return "export_restriction";
            case 70: return "protocol_version";
            case 71: return "insufficient_security";
            case 80: return "internal_error";
            case 90: return "user_canceled";
            case 100: return "no_renegotiation";
            default: return "alert " + (type & 0xFF);
        }
    }

    /**
     * True when host is empty or a CN of the subject names it; a CN "*.x" stands for one label in front of x.
     */
    static boolean matchesHost(String subjectDn, String host) {
        // With no host to compare, every certificate passes this check.
        if (host == null || host.length() == 0) {
            return true;
        }
        for (String part : rdns(subjectDn)) {
            // An RDN counts when it begins with "CN=" in any case; its value loses every double
            // quote and the surrounding spaces. Any one matching CN is enough.
            if (part.regionMatches(true, 0, "CN=", 0, 3) && cnMatches(part.substring(3).replace("\"", "").trim(), host)) {
                return true;
            }
        }
        return false;
    }

    /** The parts of a DN split at the commas outside quotes, trimmed. */
    static List<String> rdns(String dn) {
        List<String> parts = new ArrayList<>();
        boolean inQuotes = false;
        int start = 0;
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            // A backslash skips the next character, so an escaped comma or quote neither splits
            // nor toggles quoting: "CN=a\,b,O=c" gives "CN=a\,b" and "O=c", escapes kept.
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                parts.add(dn.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The text after the last comma is always added, so "" gives one empty part and "a," gives
        // "a" and "".
        parts.add(dn.substring(start).trim());
        return parts;
    }

    private static boolean cnMatches(String cn, String host) {
        if (cn.startsWith("*.")) {
            // The wildcard covers exactly one label: "*.x.y" matches "a.x.y" but not "x.y" or
            // "b.a.x.y"; dot > 0 rejects a host that starts with '.'.
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot + 1).equalsIgnoreCase(cn.substring(2));
        }
        return cn.equalsIgnoreCase(host);
    }
}
