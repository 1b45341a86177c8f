package CyleLia;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A CBC cipher suite of SSL 3.0 / TLS 1.0. The static table names the suites; an instance is keyed for one
 * direction of one connection (its cipher keeps the CBC chain from record to record).
 * Key exchange types: 1 RSA, 2 RSA_EXPORT, 5 DHE_DSS, 6 DHE_DSS_EXPORT, 7 DHE_RSA, 8 DHE_RSA_EXPORT,
 * 9 DH_anon, 10 DH_anon_EXPORT. Every suite of the table uses SHA-1 for its MAC.
 */
class CipherSuite {
    static final byte[] MD5_PAD1 = fill(48, 0x36);
    static final byte[] SHA_PAD1 = fill(40, 0x36);
    static final byte[] MD5_PAD2 = fill(48, 0x5C);
    static final byte[] SHA_PAD2 = fill(40, 0x5C);

    private static final String[] KEY_EXCHANGE_NAMES = {
        "", "RSA", "RSA_EXPORT", "DH_DSS", "DH_RSA", "DHE_DSS", "DHE_DSS_EXPORT", "DHE_RSA", "DHE_RSA_EXPORT",
        "DH_anon", "DH_anon_EXPORT"
    };

    // Strongest first: the order of the ClientHello.
    private static final CipherSuite[] SUITES = {
        new CipherSuite(0x0035, 1, "AES_256", 32, 0),
        new CipherSuite(0x002F, 1, "AES_128", 16, 0),
        new CipherSuite(0x0039, 7, "AES_256", 32, 0),
        new CipherSuite(0x0033, 7, "AES_128", 16, 0),
        new CipherSuite(0x0038, 5, "AES_256", 32, 0),
        new CipherSuite(0x0032, 5, "AES_128", 16, 0),
        new CipherSuite(0x000A, 1, "3DES_EDE", 24, 0),
        new CipherSuite(0x0016, 7, "3DES_EDE", 24, 0),
        new CipherSuite(0x0013, 5, "3DES_EDE", 24, 0),
        new CipherSuite(0x0009, 1, "DES", 8, 0),
        new CipherSuite(0x0015, 7, "DES", 8, 0),
        new CipherSuite(0x0012, 5, "DES", 8, 0),
        new CipherSuite(0x0008, 2, "DES40", 5, 8),
        new CipherSuite(0x0014, 8, "DES40", 5, 8),
        new CipherSuite(0x0011, 6, "DES40", 5, 8),
        new CipherSuite(0x003A, 9, "AES_256", 32, 0),
        new CipherSuite(0x0034, 9, "AES_128", 16, 0),
        new CipherSuite(0x001B, 9, "3DES_EDE", 24, 0),
        new CipherSuite(0x001A, 9, "DES", 8, 0),
        new CipherSuite(0x0019, 10, "DES40", 5, 8),
    };

    private final int id;
    private final int keyExchange;
    private final String cipherName;
    private final int keyLength;
    private final int exportKeyLength;
    private Cipher cipher;
    private Mac mac;
    private byte[] macSecret;

    private CipherSuite(int id, int keyExchange, String cipherName, int keyLength, int exportKeyLength) {
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipherName = cipherName;
        this.keyLength = keyLength;
        this.exportKeyLength = exportKeyLength;
    }

    private static byte[] fill(int n, int b) {
        byte[] r = new byte[n];
        Arrays.fill(r, (byte) b);
        return r;
    }

    /** An unkeyed instance of the suite with this wire id, or null. */
    static CipherSuite forId(int id) {
        for (CipherSuite s : SUITES) {
            if (s.id == id) {
                return s.copy();
            }
        }
        return null;
    }

    private static boolean inFilter(CipherSuite s, String filter) {
        if (filter == null || filter.trim().equals("*")) {
            return true;
        }
        for (String name : filter.toUpperCase().split("[,;\\s]+")) {
            if (name.equals(s.toString().toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the suites the filter allows ("*": all, else names separated by commas). */
    static int[] getSuiteIds(String filter) {
        List<Integer> ids = new ArrayList<>();
        for (CipherSuite s : SUITES) {
            if (inFilter(s, filter)) {
                ids.add(s.id);
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The first of the peer's suites (wire ids, or 3-byte SSLv2 specs) that the filter allows and the
     * certificate can serve, as a new instance; null when there is none.
     */
    static CipherSuite select(int[] ids, X509Cert cert, String filter, boolean requireClientAuth) {
        String keyType = cert == null || cert.getPrivateKey() == null ? null : cert.getPrivateKey().getAlgorithm();
        for (int wireId : ids) {
            int id = wireId < 0 ? wireId & 0xFFFF : wireId;
            CipherSuite s = forId(id);
            if (s == null || !inFilter(s, filter)) {
                continue;
            }
            boolean usable;
            if (s.isAnonymous()) {
                usable = !requireClientAuth;
            } else if (s.keyExchange == 5 || s.keyExchange == 6) {
                usable = "DSA".equals(keyType);
            } else {
                usable = "RSA".equals(keyType);
            }
            if (usable) {
                return s;
            }
        }
        return null;
    }

    public CipherSuite copy() {
        return new CipherSuite(id, keyExchange, cipherName, keyLength, exportKeyLength);
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return "TLS_" + getKeyExchangeName() + "_WITH_" + cipherName + "_CBC_SHA";
    }

    public int getBlockSize() {
        return cipherName.startsWith("AES") ? 16 : 8;
    }

    public int getMacLength() {
        return 20;
    }

    /** Bytes of cipher key taken from the key block. */
    public int getKeyLength() {
        return keyLength;
    }

    /** Bytes of the final cipher key of an export suite. */
    public int getExportKeyLength() {
        return exportKeyLength;
    }

    public boolean isExportable() {
        return exportKeyLength > 0;
    }

    public boolean isAnonymous() {
        return keyExchange == 9 || keyExchange == 10;
    }

    /** True when the server's key exchange is signed with RSA (MD5 and SHA-1), false for DSS (SHA-1). */
    public boolean isRsaSigned() {
        return keyExchange != 5 && keyExchange != 6;
    }

    public int getKeyExchangeType() {
        return keyExchange;
    }

    public String getCipherName() {
        return cipherName;
    }

    public String getHashName() {
        return "SHA1";
    }

    public String getKeyExchangeName() {
        return KEY_EXCHANGE_NAMES[keyExchange];
    }

    private String jceName() {
        return cipherName.startsWith("AES") ? "AES" : cipherName.startsWith("3DES") ? "DESede" : "DES";
    }

    /** Keys this instance to encrypt (or decrypt) in CBC mode from the given IV. */
    void setCipherKey(byte[] key, byte[] iv, boolean encrypt) throws GeneralSecurityException {
        cipher = Cipher.getInstance(jceName() + "/CBC/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, jceName()),
                new IvParameterSpec(iv));
    }

    void setMacSecret(byte[] secret) {
        macSecret = secret;
        mac = null;
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        return crypt(data);
    }

    public byte[] decrypt(byte[] data) throws CryptoException {
        return crypt(data);
    }

    private byte[] crypt(byte[] data) throws CryptoException {
        if (data.length % getBlockSize() != 0) {
            throw new CryptoException("Record length is not a multiple of the cipher block size", null);
        }
        byte[] out = cipher.update(data);
        return out == null ? ByteConstants.EMPTY : out;
    }

    /** The TLS HMAC of data under this direction's MAC secret. */
    public byte[] computeMac(byte[] data) throws CryptoException {
        try {
            if (mac == null) {
                mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(macSecret, "HmacSHA1"));
            }
            return mac.doFinal(data);
        }
        catch (GeneralSecurityException e) {
            throw new CryptoException("Record MAC failed", e);
        }
    }

    public byte[] getMacSecret() {
        return macSecret;
    }

    public byte[] getPad1() {
        return SHA_PAD1;
    }

    public byte[] getPad2() {
        return SHA_PAD2;
    }
}
