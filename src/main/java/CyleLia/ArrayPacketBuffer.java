/*
 * Little-endian byte buffer with two cursors: writes append at count and grow the array, while
 * reads consume from pos, which starts at 0 and is separate from count. A buffer can therefore be
 * filled and then read back, or wrapped around bytes already received. The putInt methods
 * overwrite bytes at a fixed offset and leave count unchanged.
 */
package CyleLia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * PacketBuffer over a growing byte array. Reads past the end give zero bytes, so the optional
 * trailing fields of a short message read as zero.
 */
class ArrayPacketBuffer implements PacketBuffer {
	private byte[] buf;
	private int count;
	private int pos;

	ArrayPacketBuffer() {
		buf = new byte[64];
	}

	ArrayPacketBuffer(byte[] data) {
		buf = data;
		count = data.length;
	}

	public void writeString(String s) {
		writeBytes(s.getBytes(StandardCharsets.US_ASCII));
		writeInt8(0);
	}

	public void writeByte(byte b) {
		writeInt8(b);
	}

	public void writeInt8(int v) {
		if (count == buf.length)
			buf = Arrays.copyOf(buf, count * 2 + 8);
		buf[count++] = (byte) v;
	}

	/**
	 * The low byte is written first, so 0x1234 is written as 0x34 then 0x12.
	 */
	public void writeInt16(int v) {
		writeInt8(v);
		writeInt8(v >> 8);
	}

	public void writeInt32(int v) {
		writeInt16(v);
		writeInt16(v >> 16);
	}

	public void writeInt64(long v) {
		writeInt32((int) v);
		writeInt32((int) (v >> 32));
	}

	public void writeBytes(byte[] b) {
		for (byte x : b)
			writeInt8(x);
	}

	/**
	 * Writes inside the array as it stands; bytes placed past count are not included in size() or
	 * toByteArray().
	 */
	public void putInt16(int p, int v) {
		buf[p] = (byte) v;
		buf[p + 1] = (byte) (v >> 8);
	}

	public void putInt32(int p, int v) {
		putInt16(p, v);
		putInt16(p + 2, v >> 16);
	}

	public int size() {
		return count;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, count);
	}

	/**
	 * Each byte up to a zero byte, or up to count, becomes the char of the same value (0-255). The
	 * zero byte itself is consumed.
	 */
	public String readString() {
		StringBuilder sb = new StringBuilder();
		while (pos < count) {
			int c = buf[pos++] & 0xFF;
			if (c == 0)
				break;
			sb.append((char) c);
		}
		return sb.toString();
	}

	public byte readByte() {
		return pos < count ? buf[pos++] : 0;
	}

	public int readInt16() {
		// Bytes 0x34 then 0x12 give 0x1234; past the end both read as 0, giving 0.
		return (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
	}

	public int readInt32() {
		return readInt16() | readInt16() << 16;
	}

	public byte[] readBytes(int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = readByte();
		return b;
	}

	/**
	 * Reads from buf directly, ignoring pos and count.
	 */
	public byte[] getBytes(int offset, int len) {
		return Arrays.copyOfRange(buf, offset, offset + len);
	}
}
