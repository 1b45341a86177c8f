package CyleLia;

/**
 * One field of a PduElement; complete once decode() found it all in the buffer.
 */
abstract class PduField {
    boolean complete;

    public abstract void encodeTo(PduBuffer b) throws CodecException;

    /** Decodes the field at offset; returns the offset after it, or offset while incomplete. */
    public abstract int decode(byte[] buffer, int offset);

    /** The header of a field with this tag at offset, or null (complete unset) while it is not all there. */
    protected int[] header(byte[] buffer, int offset, int tag) {
        complete = false;
        int[] h = PduBuffer.readHeader(buffer, offset);
        if (h == null || h[1] + h[2] > buffer.length) {
            return null;
        }
        if (h[0] != tag) {
            throw new CodecException(220, "Expected tag " + tag + " but found " + h[0]);
        }
        complete = true;
        return h;
    }
}
