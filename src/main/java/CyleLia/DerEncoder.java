package CyleLia;

import java.io.ByteArrayOutputStream;

/**
 * Builds one DER element from children (OIDs, strings, nested elements); getEncoded() is the whole
 * tag-length-value.
 */
class DerEncoder {
    private int tag = 0x30;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public void setTag(int tag) {
        this.tag = tag;
    }

    /** Makes this element a SEQUENCE. */
    public void toSequence() {
        tag = 0x30;
    }

    /** Appends a child's encoding; its tag, value length and flags must be those of its header. */
    public void addChild(byte[] encoded, int childTag, int length, int flags) {
        int[] h = PduBuffer.readHeader(encoded, 0);
        if (h == null || h[0] != childTag || h[2] != length || (childTag & 0xE0) != flags || h[1] + length != encoded.length) {
            throw new CodecException(220, "Child encoding does not match its tag and length");
        }
        content.write(encoded, 0, encoded.length);
    }

    /** Appends a string child: an OBJECT IDENTIFIER in dotted text for tag 6, else UTF-8 text. */
    public void addString(String value, int childTag) {
        addBytes(childTag == 6 ? encodeOid(value) : ByteUtils.getBytes(value), childTag);
    }

    public void addBytes(byte[] value, int childTag) {
        byte[] child = PduBuffer.encode(childTag, value);
        content.write(child, 0, child.length);
    }

    public byte[] getEncoded() {
        return PduBuffer.encode(tag, content.toByteArray());
    }

    public int getTag() {
        return tag;
    }

    /** The length of the value. */
    public int getLength() {
        return content.size();
    }

    /** The class and constructed bits of the tag. */
    public int getFlags() {
        return tag & 0xE0;
    }

    /** The DER value of an OBJECT IDENTIFIER in dotted text (RFC 1779's "OID." prefix allowed). */
    static byte[] encodeOid(String oid) {
        String text = oid.regionMatches(true, 0, "OID.", 0, 4) ? oid.substring(4) : oid;
        String[] parts = text.split("\\.");
        DataBuffer out = new DataBuffer();
        try {
            if (parts.length < 2) {
                throw new NumberFormatException();
            }
            long first = Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]);
            for (int i = 1; i < parts.length; i++) {
                long arc = i == 1 ? first : Long.parseLong(parts[i]);
                if (arc < 0) {
                    throw new NumberFormatException();
                }
                int groups = 1;
                while (groups < 10 && arc >>> (7 * groups) != 0) {
                    groups++;
                }
                for (int g = groups - 1; g >= 0; g--) {
                    out.writeByte((int) (arc >>> (7 * g)) & 0x7F | (g > 0 ? 0x80 : 0));
                }
            }
        }
        catch (NumberFormatException e) {
            throw new CodecException(223, "Invalid object identifier: " + oid);
        }
        return out.toByteArray();
    }
}
