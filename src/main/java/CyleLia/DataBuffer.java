/*
 * A growable byte buffer that builds and parses big-endian messages. Reads and writes share one
 * cursor, pos. The field size marks the highest byte ever written, so writes after rewind
 * overwrite bytes in place without shrinking the buffer. Reads never go past size. The absolute
 * accessors ignore the cursor, so a caller can write a length placeholder, fill in the body and
 * then patch the length.
 */
package CyleLia;

import java.util.Arrays;

/**
 * A growable byte array with one cursor shared by reads and writes; multi-byte values are big-endian.
 */
class DataBuffer {
    private byte[] data;
    private int size;
    private int pos;

    public DataBuffer() {
        this(64);
    }

    public DataBuffer(int capacity) {
        // The floor of 16 means a zero or small capacity still gives room to grow, and a negative
        // one does not throw.
        data = new byte[Math.max(capacity, 16)];
    }

    public DataBuffer(byte[] b) {
        this(b, 0, b.length);
    }

    /** A buffer holding a copy of the given slice, cursor at 0. */
    public DataBuffer(byte[] b, int offset, int length) {
        data = Arrays.copyOfRange(b, offset, offset + length);
        size = length;
    }

    private void ensure(int n) {
        if (pos + n > data.length) {
            // Doubling keeps growth cheap, and the max covers a single write larger than the
            // doubled array: with length 16, pos 10 and n 40 the new length is 50.
            data = Arrays.copyOf(data, Math.max(data.length * 2, pos + n));
        }
    }

    private void put(int b) {
        ensure(1);
        data[pos++] = (byte) b;
        // The field size only grows, so bytes written earlier past the cursor stay readable.
        if (pos > size) {
            size = pos;
        }
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int length) {
        ensure(length);
        System.arraycopy(b, offset, data, pos, length);
        pos += length;
        if (pos > size) {
            size = pos;
        }
    }

    public void writeByte(int b) {
        put(b);
    }

    public void writeShort(int v) {
        // Only the low 16 bits survive the byte casts in put: 0x12345 is written as 0x23, 0x45.
        put(v >> 8);
        put(v);
    }

    public void writeInt24(int v) {
        put(v >> 16);
        writeShort(v);
    }

    public void writeInt32(long v) {
        writeShort((int) (v >> 16));
        writeShort((int) v);
    }

    public void writeLong(long v) {
        writeInt32(v >> 32);
        writeInt32(v);
    }

    public void writeRandom(int n) {
        write(CryptoUtil.randomBytes(n));
    }

    public void append(byte b) {
        put(b);
    }

    public void append(short v) {
        writeShort(v);
    }

    private int take() {
        if (pos >= size) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        return data[pos++] & 0xFF;
    }

    public byte readByte() {
        return (byte) take();
    }

    public short readShort() {
        // Java evaluates the left operand first, so the first byte read becomes the high byte.
        return (short) (take() << 8 | take());
    }

    public int readInt24() {
        return take() << 16 | take() << 8 | take();
    }

    public byte[] readBytes(int n) {
        if (n < 0 || pos + n > size) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        byte[] b = Arrays.copyOfRange(data, pos, pos + n);
        pos += n;
        return b;
    }

    public int position() {
        return pos;
    }

    public void rewind() {
        pos = 0;
    }

    public byte[] bytesFrom(int offset) {
        return copyBytes(offset, size - offset);
    }

    public byte[] copyBytes(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public byte byteAt(int i) {
        // Checks against size rather than the array length, because bytes between size and
        // capacity were never written.
        if (i >= size) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        return data[i];
    }

    /** The unsigned 2-byte value at i. */
    public int shortAt(int i) {
        return (byteAt(i) & 0xFF) << 8 | byteAt(i + 1) & 0xFF;
    }

    public int int24At(int i) {
        return (byteAt(i) & 0xFF) << 16 | shortAt(i + 1);
    }

    /** Patches the 3-byte length at i (a handshake message length). */
    public void setAt(int i, long v) {
        // Chosen by argument type: setAt(i, 5L) patches three bytes and setAt(i, 5) patches two.
        // Neither overload moves the cursor or raises size, so the bytes must already exist, for
        // example from writeInt24(0).
        data[i] = (byte) (v >> 16);
        data[i + 1] = (byte) (v >> 8);
        data[i + 2] = (byte) v;
    }

    /** Patches the 2-byte length at i. */
    public void setAt(int i, int v) {
        data[i] = (byte) (v >> 8);
        data[i + 1] = (byte) v;
    }

    public int size() {
        return size;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }

    /** The backing array, trimmed to exactly size() bytes. */
    public byte[] getBuffer() {
        // Returns the live array, so caller changes alter this buffer, and a later write will grow
        // it again.
        if (data.length != size) {
            data = Arrays.copyOf(data, size);
        }
        return data;
    }
}
