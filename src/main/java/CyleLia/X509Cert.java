package CyleLia;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate for the TLS engine (the JDK's X509Certificate), with the private key and chain
 * when it is the local side's own certificate.
 */
class X509Cert {
    // Names in RFC 1779 form, in the order of the encoding, with the keywords the engine's DN encoder knows
    private static final Map<String, String> KEYWORDS = Map.of("1.2.840.113549.1.9.1", "E", "2.5.4.8", "S",
            "2.5.4.5", "SERIALNUMBER", "2.5.4.12", "T", "2.5.4.17", "PostalCode", "1.2.840.113549.1.9.2",
            "UNSTRUCTUREDNAME");
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final X509Cert[] chain;

    /** A peer's certificate from its DER encoding. */
    public X509Cert(byte[] der) {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        }
        catch (CertificateException e) {
            throw new SslException(276, "Bad certificate: " + e.getMessage());
        }
        privateKey = null;
        chain = new X509Cert[] { this };
    }

    /** The local side's certificate: its private key and its chain, leaf first. */
    public X509Cert(PrivateKey privateKey, Certificate[] chain) {
        this.certificate = (X509Certificate) chain[0];
        this.privateKey = privateKey;
        this.chain = new X509Cert[chain.length];
        this.chain[0] = this;
        for (int i = 1; i < chain.length; i++) {
            this.chain[i] = new X509Cert(null, new Certificate[] { chain[i] });
        }
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    private static String name(X500Principal principal) {
        List<String> rdns = SslUtil.rdns(principal.getName(X500Principal.RFC1779, KEYWORDS));
        Collections.reverse(rdns);
        return String.join(", ", rdns);
    }

    public String getSubjectName() {
        return name(certificate.getSubjectX500Principal());
    }

    public String getIssuerName() {
        return name(certificate.getIssuerX500Principal());
    }

    /** This certificate and the ones that certify it, leaf first. */
    public X509Cert[] getCertificateChain() {
        return chain.clone();
    }

    public byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        }
        catch (CertificateEncodingException e) {
            throw new SslException(279, "Certificate cannot be encoded: " + e.getMessage());
        }
    }

    public byte[] toByteArray() {
        return getEncoded();
    }

    /** 0 within the validity period, -1 before it, 1 after it. */
    public int checkValidity() {
        try {
            certificate.checkValidity();
            return 0;
        }
        catch (CertificateNotYetValidException e) {
            return -1;
        }
        catch (CertificateExpiredException e) {
            return 1;
        }
    }
}
