package CyleLia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte array helpers of the TLS engine: slices, hex text, string bytes.
 */
final class ByteUtils {

    private ByteUtils() {
    }

    static byte[] slice(byte[] b, int offset, int length) {
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    /** value as 2 * bytes hex digits, zero-padded, upper case. */
    static String toHex(long value, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes * 2 - 1; i >= 0; i--) {
            sb.append(Character.toUpperCase(Character.forDigit((int) (value >>> (i * 4)) & 15, 16)));
        }
        return sb.toString();
    }

    /** A code such as 0x800B0109: bytes wide, with "0x" when prefix is set. */
    static String formatHex(int value, int bytes, boolean prefix) {
        return (prefix ? "0x" : "") + toHex(value & 0xFFFFFFFFL, bytes);
    }

    /** The UTF-8 bytes of s. */
    static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The name a CertificateVerifier takes for a certificate store ("Root": the trusted roots). */
    static String toStoreName(String name) {
        return name.trim().toUpperCase();
    }
}
