package CyleLia;

/**
 * An ASN.1 list could not be encoded or decoded (for instance 222: an entry of the wrong type).
 */
public class AsnException extends CodecException {

    public AsnException(int errorCode, String message) {
        super(errorCode, message);
    }
}
