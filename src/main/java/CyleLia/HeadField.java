/*
 * Writes oid as a DER element with tag 6 and reads such an element back into dotted text, one
 * base-128 arc at a time.
 */
package CyleLia;

/**
 * The first field of a SequenceElement: an OBJECT IDENTIFIER (an extension's id), in dotted text.
 */
class HeadField extends PduField {
    String oid = "";

    public void encodeTo(PduBuffer b) throws CodecException {
        b.writeBytes(PduBuffer.encode(6, DerEncoder.encodeOid(oid)));
    }

    public int decode(byte[] buffer, int offset) {
        int[] h = header(buffer, offset, 6);
        if (h == null) {
            return offset;
        }
        StringBuilder sb = new StringBuilder();
        long arc = 0;
        for (int i = h[1]; i < h[1] + h[2]; i++) {
            // Each byte adds seven bits, and a byte with its top bit clear ends the arc; 0x86 0x48
            // gives 6·128+72 = 840.
            arc = arc << 7 | buffer[i] & 0x7F;
            if ((buffer[i] & 0x80) == 0) {
                if (sb.length() == 0) {
                    // The first arc packs two; for example, 42 gives 1.2.
                    int first = (int) Math.min(arc / 40, 2);
                    sb.append(first).append('.').append(arc - 40L * first);
                } else {
                    sb.append('.').append(arc);
                }
                arc = 0;
            }
        }
        oid = sb.toString();
        return h[1] + h[2];
    }
}
