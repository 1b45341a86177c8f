package CyleLia;

/**
 * Receives what a CertificateVerifier finds: the result of a chain check and the certificates of a store.
 */
interface CertificateVerifierCallback {

    /** The result of verify(): error 0 when the chain ends in a trusted root. */
    void setLastResult(byte[] rootCertificate, String rootName, String issuerName, String userName, int error, int result);

    /** One certificate of the store being enumerated. */
    void storeCertName(byte[] encoded, String owner, String ownerAlias, String issuer, boolean primaryCert);

    /** Why a check failed. */
    void notifyIssue(int issueIndex, String issueMessage);
}
