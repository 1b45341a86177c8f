/*
 * Verifies one certificate and lists a certificate store. roots() loads the accepted issuers of
 * the JDK's default X509 trust manager once and caches them until setStoreName or close clears the
 * cache. verify builds a path of only the given certificate and validates it with PKIX against
 * those roots. It reports the outcome to resultCallback through setLastResult.
 * enumerateCertificates passes each root to storeCallback, but only in mode 1. Any store name
 * other than "ROOT" yields no roots, so verify then reports ERROR_UNTRUSTED_ROOT.
 */
package CyleLia;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a certificate against the trusted roots of the JDK (PKIX, no revocation check) and lists those
 * roots. The store "ROOT" is the JDK's default trust store; results go to the callbacks.
 */
class CertificateVerifier {
    /** The chain does not end in a trusted root (CERT_E_UNTRUSTEDROOT). */
    static final int ERROR_UNTRUSTED_ROOT = 0x800B0109;
    private final CertificateVerifierCallback resultCallback;
    private final CertificateVerifierCallback storeCallback;
    private X509Cert certificate;
    /**
     * Compared exactly, including case, with "ROOT"; ByteUtils.toStoreName gives names in this
     * upper-case form.
     */
    private String storeName = "ROOT";
    private int mode;
    private X509Certificate[] roots;

    /** resultCallback hears verify(), storeCallback the certificates of enumerateCertificates(). */
    public CertificateVerifier(CertificateVerifierCallback resultCallback, CertificateVerifierCallback storeCallback) {
        this.resultCallback = resultCallback;
        this.storeCallback = storeCallback;
    }

    public void setCertificate(X509Cert certificate) {
        this.certificate = certificate;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
        // Dropping the cache makes the next roots() load for the new name.
        roots = null;
    }

    /** 1: enumerateCertificates lists the store; 0: verification only. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    private X509Certificate[] roots() throws GeneralSecurityException {
        if (roots == null) {
            // Cached as empty first, so an unknown store is not looked up again on each call.
            roots = new X509Certificate[0];
            if ("ROOT".equals(storeName)) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the JDK's default trust store.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        // If several X509 trust managers were returned, the last one's issuers are
                        // kept.
                        roots = ((X509TrustManager) tm).getAcceptedIssuers();
                    }
                }
            }
        }
        return roots;
    }

    /** Reports through setLastResult: error 0 when trusted, ERROR_UNTRUSTED_ROOT otherwise. */
    public void verify() {
        X509Certificate cert = certificate.getCertificate();
        String subject = certificate.getSubjectName();
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate root : roots()) {
                anchors.add(new TrustAnchor(root, null));
            }
            // Checked here because PKIXParameters rejects an empty anchor set with an exception of
            // its own.
            if (anchors.isEmpty()) {
                throw new GeneralSecurityException("No trusted roots in store " + storeName);
            }
            PKIXParameters params = new PKIXParameters(anchors);
            // No CRL or OCSP lookup is made.
            params.setRevocationEnabled(false);
            // No intermediates are added, so only a certificate signed directly by a root in the
            // store validates.
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX")
                    .validate(CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)), params);
            X509Certificate root = result.getTrustAnchor().getTrustedCert();
            // On success, the anchor's encoding and subject are reported with error 0.
            resultCallback.setLastResult(root.getEncoded(), new X509Cert(root.getEncoded()).getSubjectName(),
                    certificate.getIssuerName(), subject, 0, 0);
        }
        catch (GeneralSecurityException e) {
            // The failure text goes to notifyIssue first, then the result is set with no root.
            resultCallback.notifyIssue(0, e.getMessage());
            resultCallback.setLastResult(null, null, certificate.getIssuerName(), subject, ERROR_UNTRUSTED_ROOT, 1);
        }
    }

    /** In mode 1, hands every certificate of the store to the store callback. */
    public void enumerateCertificates() {
        if (mode != 1) {
            return;
        }
        try {
            for (X509Certificate root : roots()) {
                X509Cert c = new X509Cert(root.getEncoded());
                // The serial number is reported in hex, and the last argument marks the root as
                // self-issued when its subject and issuer names match.
                storeCallback.storeCertName(root.getEncoded(), c.getSubjectName(), root.getSerialNumber().toString(16),
                        c.getIssuerName(), c.getSubjectName().equals(c.getIssuerName()));
            }
        }
        catch (GeneralSecurityException e) {
            storeCallback.notifyIssue(0, e.getMessage());
        }
    }

    public void close() {
        // Only the cached roots are released; the certificate, store name and mode stay as set.
        roots = null;
    }
}
