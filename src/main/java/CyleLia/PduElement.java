package CyleLia;

/**
 * A DER element made of fields. decode() reads the header and hands the value to decodeFrom(); an element
 * whose fields are not all in the buffer yet stays incomplete.
 */
abstract class PduElement {
    protected int tag;
    boolean complete;
    private int end;

    public abstract void encodeTo(PduBuffer b) throws CodecException;

    /** Decodes the element at off; returns the offset reached (past the element once complete). */
    public int decode(byte[] buffer, int offset) {
        complete = false;
        int[] header = PduBuffer.readHeader(buffer, offset);
        if (header == null) {
            return offset;
        }
        if (header[0] != tag) {
            throw new CodecException(220, "Expected tag " + tag + " but found " + header[0]);
        }
        end = header[1] + header[2];
        return decodeFrom(buffer, header[1]);
    }

    /** Decodes the fields from the start of the value; returns the offset reached. */
    protected abstract int decodeFrom(byte[] buffer, int offset);

    /** After the last field: skips what later versions may add up to the end of the element. */
    protected int decodeRemainder(byte[] buffer, int offset) {
        if (offset > end) {
            throw new CodecException(221, "Fields run past the end of the element");
        }
        if (end > buffer.length) {
            return offset;
        }
        complete = true;
        return end;
    }
}
