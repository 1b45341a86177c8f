package CyleLia;

/**
 * Shared byte array constants.
 */
final class ByteConstants {
    static final byte[] EMPTY = new byte[0];

    private ByteConstants() {
    }
}
