package CyleLia;

/**
 * A little-endian byte buffer for protocol messages: writes append at the end, puts patch bytes
 * already written, reads move a cursor from the start and getBytes reads at a position.
 */
interface PacketBuffer {

	/** Writes the ASCII bytes of s and a terminating zero byte. */
	void writeString(String s);

	void writeByte(byte b);

	void writeInt8(int v);

	void writeInt16(int v);

	void writeInt32(int v);

	void writeInt64(long v);

	void writeBytes(byte[] b);

	void putInt16(int pos, int v);

	void putInt32(int pos, int v);

	int size();

	byte[] toByteArray();

	/** Reads up to and including a zero byte; the zero is not returned. */
	String readString();

	byte readByte();

	/** Unsigned. */
	int readInt16();

	int readInt32();

	byte[] readBytes(int len);

	/** Reads len bytes at offset without moving the cursor. */
	byte[] getBytes(int offset, int len);
}
