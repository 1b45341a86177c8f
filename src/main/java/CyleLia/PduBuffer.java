package CyleLia;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER encodings; once a tag is set, toByteArray() wraps what was written as one tag-length-value.
 */
class PduBuffer {
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private int tag = -1;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void writeBytes(byte[] b) {
        content.write(b, 0, b.length);
    }

    public byte[] toByteArray() {
        return tag < 0 ? content.toByteArray() : encode(tag, content.toByteArray());
    }

    /** tag, DER length, value. */
    static byte[] encode(int tag, byte[] value) {
        DataBuffer b = new DataBuffer(value.length + 6);
        b.writeByte(tag);
        int n = value.length;
        if (n < 0x80) {
            b.writeByte(n);
        } else {
            int bytes = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
            b.writeByte(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                b.writeByte(n >> (8 * i));
            }
        }
        b.write(value);
        return b.getBuffer();
    }

    /**
     * The header at off as {tag, offset of the value, length of the value}; null while the header is not all
     * there. The value itself may still be incomplete.
     */
    static int[] readHeader(byte[] buf, int off) {
        if (off + 2 > buf.length) {
            return null;
        }
        int first = buf[off + 1] & 0xFF;
        if (first < 0x80) {
            return new int[] { buf[off] & 0xFF, off + 2, first };
        }
        int bytes = first & 0x7F;
        if (bytes == 0 || bytes > 3) {
            throw new CodecException(221, "Unsupported DER length at offset " + off);
        }
        if (off + 2 + bytes > buf.length) {
            return null;
        }
        int n = 0;
        for (int i = 0; i < bytes; i++) {
            n = n << 8 | buf[off + 2 + i] & 0xFF;
        }
        return new int[] { buf[off] & 0xFF, off + 2 + bytes, n };
    }
}
