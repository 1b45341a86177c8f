package CyleLia;

/**
 * The optional BOOLEAN of a SequenceElement (an extension's "critical", DEFAULT FALSE): DER leaves it out
 * when false.
 */
class MiddleField extends PduField {
    boolean value;

    public void encodeTo(PduBuffer b) throws CodecException {
        if (value) {
            b.writeBytes(new byte[] { 1, 1, (byte) 0xFF });
        }
    }

    public int decode(byte[] buffer, int offset) {
        if (offset < buffer.length && buffer[offset] != 1) {
            value = false;
            complete = true;
            return offset;
        }
        int[] h = header(buffer, offset, 1);
        if (h == null) {
            return offset;
        }
        value = h[2] > 0 && buffer[h[1]] != 0;
        return h[1] + h[2];
    }
}
