/*
 * Drives NtlmAuthenticator.generateToken with fixed challenge messages and reads the returned
 * tokens through their little-endian length/offset descriptors. An empty challenge yields a type 1
 * negotiate message. A type 2 challenge yields a type 3 authenticate message whose domain, user,
 * flags and LM/NT responses are compared with expected bytes. The helpers at the end parse
 * descriptors, integers, strings and hex text.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** NTLM tokens against the sample values of the MS-NLMP specification (section 4.2). */
class NtlmAuthenticatorTest {

	// CHALLENGE_MESSAGE of 4.2.2.3 (NTLMv1): flags 0xe2028233, target name "Server", no target info
	static final String CHALLENGE_V1 = "4e544c4d53535000 02000000 0c000c0038000000 338202e2 0123456789abcdef"
			+ "0000000000000000 0000000000000000 060070170000000f 530065007200760065007200";
	// CHALLENGE_MESSAGE of 4.2.4.3: flags 0xe28a8233 (extended session security), with target info
	static final String CHALLENGE_ESS = "4e544c4d53535000 02000000 0c000c0038000000 33828ae2 0123456789abcdef"
			+ "0000000000000000 2400240044000000 060070170000000f 530065007200760065007200"
			+ "02000c0044006f006d00610069006e00 01000c00530065007200760065007200 00000000";

	@Test
	void negotiateThenAuthenticateWithSessionSecurity() throws Exception {
		NtlmAuthenticator ntlm = new NtlmAuthenticator(false);
		// An empty challenge array makes this the first message, which carries type 1 at offset 8.
		byte[] negotiate = ntlm.generateToken("proxy", "User", "Domain", "Password", "", new byte[0]);
		assertEquals("NTLMSSP\0", ascii(negotiate, 0, 8));
		assertEquals(1, int32(negotiate, 8));
		// the workstation bit depends on this machine's name
		assertEquals(0xa2089207, int32(negotiate, 12) & ~0x2000);
		// The negotiate message carries the domain in one-byte characters: length at offset 16,
		// offset at 20.
		assertEquals("Domain", ascii(negotiate, int32(negotiate, 20), int16(negotiate, 16)));

		byte[] auth = ntlm.generateToken("proxy", "User", "Domain", "Password", "", hex(CHALLENGE_ESS));
		assertEquals(3, int32(auth, 8));
		assertEquals(0xa2088205, int32(auth, 60));
		// Descriptors in the authenticate message sit at 12 (LM), 20 (NT), 28 (domain) and 36
		// (user); names are UTF-16LE.
		assertEquals("Domain", utf16(field(auth, 28)));
		assertEquals("User", utf16(field(auth, 36)));
		byte[] lm = field(auth, 12);
		byte[] clientChallenge = Arrays.copyOf(lm, 8);
		// With extended session security the LM field holds an 8-byte client challenge followed by
		// 16 zero bytes.
		assertArrayEquals(new byte[16], Arrays.copyOfRange(lm, 8, 24));
		// NTLM2 session response: the v1 response to MD5(server challenge + client challenge)[0..8]
		byte[] md5 = MessageDigest.getInstance("MD5").digest(cat(hex("0123456789abcdef"), clientChallenge));
		byte[] challenge = hex(CHALLENGE_V1);
		// Bytes 24..31 of a challenge message hold the server challenge, so the v1 response
		// computed from the patched copy must equal the session response.
		System.arraycopy(md5, 0, challenge, 24, 8);
		byte[] v1 = new NtlmAuthenticator(false).generateToken("proxy", "User", "Domain", "Password", "", challenge);
		assertArrayEquals(field(v1, 20), field(auth, 20));
	}

	@Test
	void authenticateV1MatchesSampleValues() {
		// A backslash in the user name, with an empty domain argument, is split into domain
		// "Domain" and user "User".
		byte[] auth = new NtlmAuthenticator(false).generateToken("proxy", "Domain\\User", "", "Password", "", hex(CHALLENGE_V1));
		assertEquals("NTLMSSP\0", ascii(auth, 0, 8));
		assertEquals("Domain", utf16(field(auth, 28)));
		assertEquals("User", utf16(field(auth, 36)));
		assertArrayEquals(hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"), field(auth, 12));
		assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"), field(auth, 20));
	}

	@Test
	void emptyPasswordUsesTheEmptyHashes() {
		// responses of the empty password's LM hash (AAD3B435B51404EE twice, made with the weak DES key
		// of seven zero bytes) and NT hash (31d6cfe0d16ae931b73c59d7e0c089c0) to 0123456789abcdef
		byte[] auth = new NtlmAuthenticator(false).generateToken("proxy", "User", "Domain", "", "", hex(CHALLENGE_V1));
		assertArrayEquals(hex("bada4716c630d691180e163fbdd87cde5f3231384d879388"), field(auth, 12));
		assertArrayEquals(hex("3a2eb2b1b13b01b8491ab00c070dd7e1da0b98040b02c03f"), field(auth, 20));
	}

	@Test
	void rejectsBadChallenges() {
		byte[] badSignature = hex(CHALLENGE_V1);
		badSignature[0] = 'X';
		byte[] badType = hex(CHALLENGE_V1);
		// Offset 8 holds the message type; 1 is a negotiate, not a challenge.
		badType[8] = 1;
		byte[] targetNameOutside = hex(CHALLENGE_V1);
		targetNameOutside[20] |= 0x04; // target name read, moved to 60..72 of 68 bytes
		targetNameOutside[16] = 60;
		// Every malformed challenge must be refused with AdapterException rather than producing a
		// token.
		for (byte[] token : new byte[][] { badSignature, badType, targetNameOutside })
			assertThrows(AdapterException.class,
					() -> new NtlmAuthenticator(false).generateToken("proxy", "User", "Domain", "Password", "", token));
	}

	/**
	 * A descriptor holds a 16-bit length at desc and a 32-bit offset at desc + 4; for example,
	 * desc 12 gives the LM response.
	 */
	static byte[] field(byte[] msg, int desc) {
		int off = int32(msg, desc + 4);
		return Arrays.copyOfRange(msg, off, off + int16(msg, desc));
	}

	static int int16(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
	}

	/**
	 * Bit 31 lands in the int's sign, so flag values such as 0xa2088205 compare equal to the
	 * negative int literals.
	 */
	static int int32(byte[] b, int p) {
		return int16(b, p) | int16(b, p + 2) << 16;
	}

	static String ascii(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.US_ASCII);
	}

	static String utf16(byte[] b) {
		return new String(b, StandardCharsets.UTF_16LE);
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Spaces are removed first, so grouped hex text parses as one run of byte pairs.
	 */
	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
