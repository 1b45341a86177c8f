package CyleLia;

import java.util.Vector;

/**
 * A DER SEQUENCE OF entries; the subclass names the tag, encodes the entries and creates each entry decoding
 * meets.
 */
abstract class ElementList {
    protected int tag;
    protected final Vector<ListElement> elements = new Vector<>();

    public abstract void encodeTo(AsnBuffer b) throws AsnException;

    /** A new, empty entry for decode() to fill. */
    protected abstract ListElement createElement();

    /** Replaces the entries with those of the list at offset; returns the offset after the list. */
    public int decode(byte[] buffer, int offset) throws AsnException {
        int[] header = PduBuffer.readHeader(buffer, offset);
        if (header == null || header[1] + header[2] > buffer.length) {
            throw new AsnException(221, "Incomplete list at offset " + offset);
        }
        if (header[0] != tag) {
            throw new AsnException(220, "Expected tag " + tag + " but found " + header[0]);
        }
        int end = header[1] + header[2];
        elements.clear();
        for (int p = header[1]; p < end; ) {
            ListElement e = createElement();
            p = e.decode(buffer, p);
            if (p > end) {
                throw new AsnException(221, "An entry runs past the end of the list");
            }
            elements.add(e);
        }
        return end;
    }
}
