/*
 * Produces the client side of an NTLM exchange of negotiate, challenge and authenticate messages.
 * generateToken stores the credentials on the instance, then either builds the negotiate message
 * or parses the challenge and builds the reply. The negotiate step sets negotiatedFlags and resets
 * charset; the challenge step edits both and writes them into the reply, so without a prior
 * negotiate on the same instance the reply flags start from zero. Messages reserve zeroed
 * descriptor slots that are patched as each variable field is appended. Responses DES-encrypt the
 * challenge under keys cut from MD4 or LM password hashes.
 */
package CyleLia;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Builds NTLM tokens for a token exchange. Only an instance created with server false produces
 * messages: a negotiate token when the input token is empty, otherwise an authenticate token
 * answering the challenge.
 */
class NtlmAuthenticator extends TokenAuthenticator {

	private static final String SIGNATURE = "NTLMSSP";

	private static final int TYPE_NEGOTIATE = 1;
	private static final int TYPE_CHALLENGE = 2;
	private static final int TYPE_AUTHENTICATE = 3;

	/**
	 * Each constant is one bit of the 32-bit flag word, and the trailing number is its bit index.
	 */
	private static final int NEGOTIATE_56 = 0x80000000; // 31
	private static final int NEGOTIATE_KEY_EXCH = 0x40000000; // 30
	private static final int NEGOTIATE_128 = 0x20000000; // 29
	private static final int NEGOTIATE_0x10000000 = 0x10000000; // 28
	private static final int NEGOTIATE_0x8000000 = 0x08000000; // 27
	private static final int NEGOTIATE_0x4000000 = 0x04000000; // 26
	private static final int NEGOTIATE_VERSION = 0x02000000; // 25
	private static final int NEGOTIATE_0x1000000 = 0x01000000; // 24
	private static final int NEGOTIATE_TARGET_INFO = 0x00800000; // 23
	private static final int REQUEST_NON_NT_SESSION_KEY = 0x00400000; // 22
	private static final int NEGOTIATE_0x200000 = 0x00200000; // 21
	private static final int NEGOTIATE_IDENTIFY = 0x00100000; // 20
	private static final int NEGOTIATE_EXTENDED_SESSION_SECURITY = 0x00080000; // 19
	private static final int TARGET_TYPE_SHARE = 0x00040000; // 18
	private static final int TARGET_TYPE_SERVER = 0x00020000; // 17
	private static final int TARGET_TYPE_DOMAIN = 0x00010000; // 16
	private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000; // 15
	private static final int NEGOTIATE_0x4000 = 0x00004000; // 14
	private static final int WORKSTATION_SUPPLIED = 0x00002000; // 13
	private static final int DOMAIN_SUPPLIED = 0x00001000; // 12
	private static final int NEGOTIATE_ANONYMOUS = 0x00000800; // 11
	private static final int NEGOTIATE_NT_ONLY = 0x00000400; // 10
	private static final int NEGOTIATE_NTLM = 0x00000200; // 9
	private static final int NEGOTIATE_0x100 = 0x00000100; // 8
	private static final int NEGOTIATE_LM_KEY = 0x00000080; // 7
	private static final int NEGOTIATE_DATAGRAM = 0x00000040; // 6
	private static final int NEGOTIATE_SEAL = 0x00000020; // 5
	private static final int NEGOTIATE_SIGN = 0x00000010; // 4
	private static final int NEGOTIATE_0x8 = 0x00000008; // 3
	private static final int REQUEST_TARGET = 0x00000004; // 2
	private static final int NEGOTIATE_OEM = 0x00000002; // 1
	private static final int NEGOTIATE_UNICODE = 0x00000001; // 0

	/**
	 * Written by writeVersion into every outgoing message; being static and non-final, any change
	 * would apply to all instances.
	 */
	private static byte MAJOR_VERSION = 0;
	private static byte MINOR_VERSION = 0;
	private static int BUILD_NUMBER = 0;
	private static int NTLM_REVISION = 15;

	private static final String ASCII_CHARSET = "ASCII";
	private static final String UNICODE_CHARSET = "UTF-16LE";

	private static final byte[] LM_MAGIC = new byte[] { (byte) 0x4b, (byte) 0x47, (byte) 0x53, (byte) 0x21, (byte) 0x40,
			(byte) 0x23, (byte) 0x24, (byte) 0x25 };

	/**
	 * Flag word of the authenticate message: set while building the negotiate message, adjusted by
	 * the challenge, and its EXTENDED_SESSION_SECURITY bit selects how the responses are computed.
	 */
	private int negotiatedFlags = 0;
	private boolean server = false;

	/**
	 * Encoding of name fields; reset to ASCII by the negotiate step and switched to UTF-16LE when
	 * the challenge announces Unicode.
	 */
	private String charset = ASCII_CHARSET;
	private String userName = "";
	private String domainName = "";
	private String password = "";
	private String workstationName = "";
	private String hostName = "";
	private boolean useNtlmV2 = false;

	public NtlmAuthenticator(boolean server) {
		this.server = server;
	}

	public NtlmAuthenticator(boolean server, boolean ntlmV2) {
		this.server = server;
		this.useNtlmV2 = ntlmV2;
	}

	public byte[] generateToken(String proxyHost, String dbserUser, String dbserDomain, String dbserPwd, String localHost, byte[] inToken) {
		String domain = dbserDomain;
		String user = dbserUser;
		if (domain.length() == 0) {
			int index = user.indexOf("\\");

			if (index > -1) {
				domain = user.substring(0, index);
				user = user.substring(index + 1);
			}
		}

		// The values are kept in fields because the message builders read the fields, not these
		// parameters.
		if (!user.equals(userName) || !domain.equals(domainName) || !dbserPwd.equals(password)
				|| !localHost.equals(hostName)) {
			userName = user;
			domainName = domain;
			password = dbserPwd;
			hostName = localHost;
		}

		// A server instance never builds a message and always returns EMPTY_TOKEN.
		if (!server) {
			if (inToken.length == 0)
				return buildNegotiateMessage();
			return buildChallengeResponse(inToken);
		}

		return EMPTY_TOKEN;
	}

	public byte[] readBytes(byte[] b, int expectedLength, boolean hasBinaryData) {
		return new byte[0];
	}

	public byte[] readBytesFlagged(byte[] b, int expectedLength, boolean[] flags) {
		return new byte[0];
	}

	// //////////////////////////
	// Reading/Writing Methods
	// //////////////////////////

	private static void writeVersion(PacketBuffer pb) {
		// Version block: major, minor, 16-bit build number, three zero bytes, then the revision
		// byte.
		pb.writeByte(NtlmAuthenticator.MAJOR_VERSION);
		pb.writeByte(NtlmAuthenticator.MINOR_VERSION);
		pb.writeInt16(NtlmAuthenticator.BUILD_NUMBER);
		pb.writeBytes(new byte[3]);
		pb.writeInt8(NtlmAuthenticator.NTLM_REVISION);
	}

	private static void writeStringWithFlag(PacketBuffer pb, String data, String charset, int fieldDesc, int[] mainFlags,
			int mainMask) {
		writeBytesWithFlag(pb, toBytes(data, charset), fieldDesc, mainFlags, mainMask);
	}

	/**
	 * Appends the field and ORs mainMask into mainFlags[0] only when there are bytes; the
	 * one-element array lets the caller see the updated flags.
	 */
	private static void writeBytesWithFlag(PacketBuffer pb, byte[] data, int fieldDesc, int[] mainFlags, int mainMask) {
		if (data.length > 0) {
			writeBytesField(pb, data, fieldDesc);
			mainFlags[0] |= mainMask;
		}
	}

	private static void writeStringField(PacketBuffer pb, String data, String charset, int fieldDesc) {
		writeBytesField(pb, toBytes(data, charset), fieldDesc);
	}

	private static void writeBytesField(PacketBuffer pb, byte[] data, int fieldDesc) {
		// fieldDesc is the position of the length/length/offset descriptor
		if (data.length > 0) {
			// Length and maximum length get the same value, and the offset is the buffer size
			// before the append, so the descriptor points at the bytes written next; empty data
			// leaves the zero placeholder untouched.
			pb.putInt16(0 + fieldDesc, data.length);
			pb.putInt16(2 + fieldDesc, data.length);
			pb.putInt32(4 + fieldDesc, pb.size());
			pb.writeBytes(data);
		}
	}

	// //////////////////////////
	// Token Creating Methods
	// //////////////////////////

	private byte[] buildNegotiateMessage() {
		PacketBuffer pb = new ArrayPacketBuffer();

		// signature
		pb.writeString(SIGNATURE);

		// type
		pb.writeInt32(TYPE_NEGOTIATE);

		// negotiate flags
		int[] mainFlags = { 0xA2088207 };

		// negotiate flags placeholder, patched in at the end
		pb.writeInt32(0);

		// domain and workstation field descriptors
		pb.writeInt64(0);
		pb.writeInt64(0);

		// Captured before DOMAIN_SUPPLIED and WORKSTATION_SUPPLIED are added below, so those bits
		// appear only in this message and not in the authenticate reply.
		this.negotiatedFlags = mainFlags[0];

		charset = ASCII_CHARSET;

		String localHost = "";
		// A failed host lookup is ignored and leaves the name empty, so no workstation field is
		// written and WORKSTATION_SUPPLIED stays clear.
		try {
			localHost = HostInfo.localHostName();
		} catch (Exception ex) {
		}

		if (server)
			hostName = localHost;
		else
			workstationName = upperCase(localHost);

		// The version block sits after the descriptors, so every payload offset recorded by
		// writeBytesField lies past it.
		writeVersion(pb);

		// domain and workstation, flagged when present
		writeStringWithFlag(pb, domainName, charset, 16, mainFlags, DOMAIN_SUPPLIED);
		writeStringWithFlag(pb, workstationName, charset, 24, mainFlags, WORKSTATION_SUPPLIED);

		// write negotiate flags
		pb.putInt32(12, mainFlags[0]);

		return pb.toByteArray();
	}

	private byte[] buildChallengeResponse(byte[] inToken) {
		PacketBuffer pb = new ArrayPacketBuffer(inToken);

		// The challenge is read in sequence: signature, type, target name descriptor, flags,
		// 8-byte challenge, 8 reserved bytes, target info descriptor and version; a wrong
		// signature, type, charset or NTLM bit throws AdapterException.
		String signature = pb.readString();
		if (!signature.equals(NtlmAuthenticator.SIGNATURE))
			throw new AdapterException(0, "Could not process server's NTLM authentication token: invalid signature.");

		int messageType = pb.readInt32();
		if (messageType != NtlmAuthenticator.TYPE_CHALLENGE)
			throw new AdapterException(0, "Could not process server's NTLM authentication token: invalid message type.");

		int targetNameLength = pb.readInt16();
		int targetNameMaxLength = pb.readInt16();
		int targetNameOffset = pb.readInt32();
		String targetName = "";

		int mainFlags = pb.readInt32();
		// If both charset bits are set, Unicode wins and OEM is cleared from the reply flags; if
		// neither is set, processing stops.
		if ((mainFlags & NEGOTIATE_UNICODE) == NEGOTIATE_UNICODE) {
			negotiatedFlags &= ~NEGOTIATE_OEM;
			charset = UNICODE_CHARSET;
		} else if ((mainFlags & NEGOTIATE_OEM) == NEGOTIATE_OEM) {
			// OEM charset: keep ASCII.
		} else
			throw new AdapterException(0, "Could not process server's NTLM authentication token: no charset negotiated.");

		if ((mainFlags & NEGOTIATE_EXTENDED_SESSION_SECURITY) != NEGOTIATE_EXTENDED_SESSION_SECURITY
				&& (mainFlags & NEGOTIATE_NTLM) != NEGOTIATE_NTLM)
			throw new AdapterException(0, "Could not process server's NTLM authentication token: no NTLM version negotiated.");

		// Requesting the target also sets TARGET_INFO in the reply flags, and the server-supplied
		// bounds are checked before the name is read.
		if ((mainFlags & REQUEST_TARGET) == REQUEST_TARGET) {
			checkFieldBounds(inToken, targetNameOffset, targetNameLength);
			targetName = fromBytes(pb.getBytes(targetNameOffset, targetNameLength), charset);
			negotiatedFlags |= NEGOTIATE_TARGET_INFO;
		}

		// extract server challenge
		byte[] serverChallenge = pb.readBytes(8);

		// reserved 8
		pb.readBytes(8);

		// extract attrs data, this field does not always exist.
		int targetInfoLength = pb.readInt16();
		int targetInfoMaxLength = pb.readInt16();
		int targetInfoOffset = pb.readInt32();

		Vector terDefinitions = new Vector();

		// Entries are read only when the challenge announces target info, and reading stops at the
		// first entry of type 0.
		if ((mainFlags & NEGOTIATE_TARGET_INFO) == NEGOTIATE_TARGET_INFO) {
			checkFieldBounds(inToken, targetInfoOffset, targetInfoLength);
			ArrayPacketBuffer temp = new ArrayPacketBuffer(pb.getBytes(targetInfoOffset, targetInfoLength));
			TargetInfoEntry ter = new TargetInfoEntry(temp);
			while (ter.type != 0) {
				terDefinitions.addElement(ter);
				ter = new TargetInfoEntry(temp);
			}
		}

		// version
		pb.readByte();
		pb.readByte();
		pb.readInt16();
		pb.readBytes(3);
		pb.readByte();

		// construct type 3 ntreply
		PacketBuffer pbReply = new ArrayPacketBuffer();

		// signature message type
		pbReply.writeString(SIGNATURE);
		// After the type come six zeroed eight-byte descriptors at offsets 12 (LM), 20 (NT), 28
		// (domain), 36 (user), 44 (workstation) and 52 (session key), so the flag word lands at
		// offset 60.
		pbReply.writeInt32(TYPE_AUTHENTICATE);

		// data field descriptor:
		pbReply.writeInt64(0); // lm response
		pbReply.writeInt64(0); // nt response
		pbReply.writeInt64(0); // domain
		pbReply.writeInt64(0); // user name
		pbReply.writeInt64(0); // workstation
		pbReply.writeInt64(0); // Session key string

		pbReply.writeInt32(negotiatedFlags);

		writeVersion(pbReply);

		// negotiate and process challenge response
		byte[] lmReply;
		byte[] ntReply;

		// setting the hash
		byte[] ntHash = ntHash();
		byte[] lmHash = null;
		byte[] sessionKey = EMPTY_TOKEN;

		// calc response

		if ((negotiatedFlags & NEGOTIATE_EXTENDED_SESSION_SECURITY) == NEGOTIATE_EXTENDED_SESSION_SECURITY) {
			// With extended session security the NT response is computed over the first 8 bytes of
			// MD5 of the server challenge followed by a new random 8-byte client challenge.
			byte[] clientChallenge = CryptoHelper.randomBytes(8);
			PacketBuffer pbTemp = new ArrayPacketBuffer();

			pbTemp.writeBytes(serverChallenge);
			pbTemp.writeBytes(clientChallenge);

			ntReply = lmResponse(ntHash, md5Hash(pbTemp.toByteArray())); // NTLM v2
			// Session Response

			lmReply = new byte[24];
			// The LM slot carries the client challenge in its first 8 bytes, followed by 16 zero
			// bytes.
			System.arraycopy(clientChallenge, 0, lmReply, 0, 8);
			for (int i = 8; i < 24; i++)
				lmReply[i] = (byte) 0;

		} else {
			// NTLM v1
			ntReply = lmResponse(ntHash, serverChallenge);
			// Under NT_ONLY the LM slot repeats the NT response; otherwise it is the LM-hash
			// response to the same server challenge.
			if ((negotiatedFlags & NEGOTIATE_NT_ONLY) == NEGOTIATE_NT_ONLY)
				lmReply = ntReply;
			else {
				lmHash = lmHash(password);
				lmReply = lmResponse(lmHash, serverChallenge);
			}
		}

		// ntlm
		writeStringField(pbReply, domainName, charset, 28);
		writeStringField(pbReply, userName, charset, 36);
		writeStringField(pbReply, workstationName, charset, 44);
		writeBytesField(pbReply, lmReply, 12);
		writeBytesField(pbReply, ntReply, 20);
		writeBytesField(pbReply, sessionKey, 52);

		return pbReply.toByteArray();
	}

	private static void checkFieldBounds(byte[] token, int offset, int length) {
		// Comparing offset with token.length - length avoids the overflow offset + length could
		// reach; a 48-byte token with offset 40 and length 16 fails, since 40 > 32.
		if (offset < 0 || length < 0 || offset > token.length - length)
			throw new AdapterException(0, "Could not process server's NTLM authentication token: invalid field bounds.");
	}

	// //////////////////////////
	// String Conversion Methods
	// //////////////////////////

	private static byte[] toBytes(String str, String charset) {
		// The checked UnsupportedEncodingException is rethrown as AdapterException, as in
		// fromBytes.
		try {
			return str.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new AdapterException(e, 0, "Could not get bytes for charset \"" + charset + "\".");
		}
	}

	private static String fromBytes(byte[] bytes, String charset) {
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			throw new AdapterException(e, 0, "Could not get string for charset \"" + charset + "\".");
		}
	}

	// //////////////////////////
	// Crypto Methods
	// //////////////////////////

	private static byte[] md4Hash(byte[] data) {
		try {
			return new Md4().digest(data);
		} catch (HashException e) {
			throw new AdapterException(e, 0, "Could not create MD4 hash.");
		}
	}

	private static byte[] md5Hash(byte[] data) {
		try {
			return new Md5().digest(data);
		} catch (HashException e) {
			throw new AdapterException(e, 0, "Could not create MD5 hash.");
		}
	}

	/**
	 * Spreads 56 key bits, seven per byte, into the high bits of eight bytes and uses bit 0 for
	 * parity.
	 */
	private static byte[] expandKey(byte[] key) {
		byte[] expandedKey = new byte[8];

		expandedKey[0] = (byte) (key[0] & 0xFE);
		expandedKey[1] = (byte) (((key[0] << 7) | ((key[1] & 0xFF) >> 1)) & 0xFE);
		expandedKey[2] = (byte) (((key[1] << 6) | ((key[2] & 0xFF) >> 2)) & 0xFE);
		expandedKey[3] = (byte) (((key[2] << 5) | ((key[3] & 0xFF) >> 3)) & 0xFE);
		expandedKey[4] = (byte) (((key[3] << 4) | ((key[4] & 0xFF) >> 4)) & 0xFE);
		expandedKey[5] = (byte) (((key[4] << 3) | ((key[5] & 0xFF) >> 5)) & 0xFE);
		expandedKey[6] = (byte) (((key[5] << 2) | ((key[6] & 0xFF) >> 6)) & 0xFE);
		expandedKey[7] = (byte) ((key[6] << 1) & 0xFE);

		// Bit 0 is set when the seven high bits hold an even number of ones, giving each byte odd
		// parity; 0xFE has seven ones and stays 0xFE, while 0x00 becomes 0x01.
		for (int i = 0; i < expandedKey.length; i++) { // parity bit
			byte b = expandedKey[i];
			boolean needsParity = (((b >>> 7) ^ (b >>> 6) ^ (b >>> 5) ^ (b >>> 4) ^ (b >>> 3) ^ (b >>> 2)
					^ (b >>> 1)) & 0x01) == 0;

			if (needsParity)
				expandedKey[i] |= 0x01;
		}

		return expandedKey;
	}

	/**
	 * A new cipher is created for each call, and exactly one 8-byte block from plaintext offset 0
	 * is written to ciphertext at idx, so a 16-byte MD5 digest contributes only its first 8 bytes.
	 */
	private static void desEncrypt(byte[] key, byte[] plaintext, byte[] ciphertext, int idx) {

		try {
			DesCipher des = new DesCipher();

			CryptoHelper.setMode(des, 1);
			CryptoHelper.setPadding(des, 2);

			CryptoHelper.setKey(des, key);

			des.getEncryptor().processBlock(plaintext, 0, 8, ciphertext, idx);
		} catch (Exception e) {
			throw new AdapterException(e, 0, "Could not DES-encrypt data.");
		}
	}

	/**
	 * The 16-byte hash is cut into 7, 7 and 2 bytes, the last padded with five zeros, giving three
	 * DES keys; each encrypts the same challenge into its own third of the 24-byte response.
	 */
	private static byte[] lmResponse(byte[] hash, byte[] challenge) {
		byte[] response = new byte[24];

		byte[] hashBlock1 = ByteArrays.copy(hash, 0, 7);
		byte[] hashBlock2 = ByteArrays.copy(hash, 7, 7);
		byte[] hashBlock3 = new byte[] { hash[14], hash[15], 0, 0, 0, 0, 0 };

		desEncrypt(expandKey(hashBlock1), challenge, response, 0);
		desEncrypt(expandKey(hashBlock2), challenge, response, 8);
		desEncrypt(expandKey(hashBlock3), challenge, response, 16);

		return response;
	}

	private static String upperCase(String str) {
		return str.toUpperCase();
	}

	/**
	 * MD4 of the password encoded as UTF-16LE, giving the 16-byte key source for lmResponse.
	 */
	private byte[] ntHash() {
		return md4Hash(toBytes(password, UNICODE_CHARSET));
	}

	/**
	 * The password is upper-cased and encoded as ASCII, then padded or cut to 14 bytes and split
	 * into two 7-byte keys that each encrypt LM_MAGIC; secret becomes SECRET, which fills six
	 * bytes of the first key, with zero padding after.
	 */
	private static byte[] lmHash(String password) {
		byte[] oemPassword = toBytes(password.toUpperCase(), "US-ASCII");
		int length = 7;
		int keyIndex = 0;

		byte[] hashKey1 = new byte[length];
		byte[] hashKey2 = new byte[length];

		int until = Math.min(length, oemPassword.length);
		for (; keyIndex < until; keyIndex++)
			hashKey1[keyIndex] = oemPassword[keyIndex];
		for (; keyIndex < length; keyIndex++)
			hashKey1[keyIndex] = (byte) 0;

		until = Math.min(length * 2, oemPassword.length);
		for (; keyIndex < until; keyIndex++)
			hashKey2[- length + keyIndex] = oemPassword[keyIndex];
		for (; keyIndex < length * 2; keyIndex++)
			hashKey2[- length + keyIndex] = (byte) 0;

		byte[] lmResponse = new byte[16];

		desEncrypt(expandKey(hashKey1), LM_MAGIC, lmResponse, 0);
		// The second block starts at length + 1, which is 8, right after the first 8-byte output.
		desEncrypt(expandKey(hashKey2), LM_MAGIC, lmResponse, length + 1);

		return lmResponse;
	}

}
