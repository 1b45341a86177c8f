/*
 * Composes a head, a middle and a tail field. Encoding writes the three into a new buffer, tags it
 * 0x30 and appends the result to the caller's buffer. Decoding runs them in the same order, each
 * starting where the previous one stopped.
 */
package CyleLia;

class SequenceElement extends PduElement {
    HeadField head = new HeadField();
    MiddleField middle = new MiddleField();
    TailField tail;

    public SequenceElement() {
        tag = 0x30;
        tail = new TailField();
    }

    public SequenceElement(TailValue value) {
        tag = 0x30;
        tail = new TailField(value);
    }

    @Override
    public void encodeTo(PduBuffer b) throws CodecException {
        PduBuffer sb = new PduBuffer();

        head.encodeTo(sb);
        middle.encodeTo(sb);
        tail.encodeTo(sb);

        sb.setTag(tag);
        b.writeBytes(sb.toByteArray());
    }

    /**
     * Decodes the element from the given buffer.
     */
    @Override
    protected int decodeFrom(byte[] buffer, int offset) {
        int n = head.decode(buffer, offset);
        // An incomplete field stops decoding and returns its position, so decodeRemainder runs
        // only after all three fields complete.
        if (!head.complete)
            return n;

        n = middle.decode(buffer, n);
        if (!middle.complete)
            return n;

        n = tail.decode(buffer, n);
        if (!tail.complete)
            return n;

        return decodeRemainder(buffer, n);

    }
}
