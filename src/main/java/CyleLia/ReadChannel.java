package CyleLia;

import java.nio.channels.ReadableByteChannel;

/**
 * The reading side of a channel: the JDK's ReadableByteChannel contract.
 */
public interface ReadChannel extends ReadableByteChannel {
}
