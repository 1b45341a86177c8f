package CyleLia;

/**
 * An entry of an ElementList.
 */
abstract class ListElement {

    public abstract void encodeTo(AsnBuffer b) throws AsnException;

    /** Decodes the entry at offset; returns the offset after it. */
    public abstract int decode(byte[] buffer, int offset) throws AsnException;
}
