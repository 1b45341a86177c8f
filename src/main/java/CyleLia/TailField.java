/*
 * Writes and reads one DER OCTET STRING, tag 4, whose content is the TailValue's bytes.
 */
package CyleLia;

/**
 * The last field of a SequenceElement: an OCTET STRING holding a TailValue.
 */
class TailField extends PduField {
    TailValue value;

    public TailField() {
        this(new TailValue(ByteConstants.EMPTY));
    }

    public TailField(TailValue value) {
        this.value = value;
    }

    public void encodeTo(PduBuffer b) throws CodecException {
        b.writeBytes(PduBuffer.encode(4, value.bytes));
    }

    public int decode(byte[] buffer, int offset) {
        int[] h = header(buffer, offset, 4);
        // A null header leaves value untouched and returns the same offset, showing that nothing
        // was read.
        if (h == null) {
            return offset;
        }
        value = new TailValue(ByteUtils.slice(buffer, h[1], h[2]));
        return h[1] + h[2];
    }
}
