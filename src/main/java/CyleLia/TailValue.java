package CyleLia;

/**
 * The value a TailField carries in its OCTET STRING (an extension's DER-encoded value).
 */
class TailValue {
    byte[] bytes;

    TailValue(byte[] bytes) {
        this.bytes = bytes;
    }
}
