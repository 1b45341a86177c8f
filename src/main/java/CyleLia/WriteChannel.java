package CyleLia;

import java.nio.channels.WritableByteChannel;

/**
 * The writing side of a channel: the JDK's WritableByteChannel contract.
 */
public interface WriteChannel extends WritableByteChannel {
}
