package CyleLia;

/**
 * An X.509 extension as an entry of an ExtensionsBlock: a SequenceElement (id, critical, value).
 */
class ExtensionElement extends ListElement {
    final SequenceElement extension = new SequenceElement();

    public void encodeTo(AsnBuffer b) throws AsnException {
        extension.encodeTo(b);
    }

    public int decode(byte[] buffer, int offset) throws AsnException {
        int next = extension.decode(buffer, offset);
        if (!extension.complete) {
            throw new AsnException(221, "Incomplete extension at offset " + offset);
        }
        return next;
    }
}
