/*
 * Wraps a source stream and doubles every '.' that begins a line, where a line begins at the start
 * of the stream or after '\n'; for example a\n.b is read as a\n..b. Each read pulls source bytes
 * into an internal buffer that keeps whatever did not fit in the caller's array, and atLineStart
 * carries the line position across calls.
 */
package CyleLia;

import java.io.IOException;
import java.io.InputStream;

class DotStuffingInputStream extends InputStream {
    private static final byte DOT = (byte) '.';
    private static final byte LF = (byte) '\n';
    /**
     * True at stream start and after each '\n'; cleared once a leading dot has been doubled, so
     * the same dot is then copied only once.
     */
    private boolean atLineStart;
    InputStream source;
    private byte[] buffer = new byte[0];
    private int bufferStart = 0;
    private int bufferCount = 0;

    DotStuffingInputStream(InputStream source) {
        this.atLineStart = true;
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        byte[] byteBuffer = new byte[1];
        return read(byteBuffer, 0, 1) == -1 ? -1 : byteBuffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] putthere, int i, int maxread) throws IOException {
        // Read input bytes into buffer first.
        if (maxread > this.bufferCount) {
            // Realloc the buffer to the require buffer.
            byte[] tmp = this.buffer;

            this.buffer = new byte[maxread];
            System.arraycopy(tmp, this.bufferStart, buffer, 0, bufferCount);

            // Fill the rest of the buffer.
            int read = source.read(buffer, bufferCount, maxread - bufferCount);
            if (read == -1) {
                // End of stream
                if (this.bufferCount == 0)
                    return -1;
            } else {
                this.bufferCount += read;
            }

            this.bufferStart = 0;
        }

        // Data in buffer. Process it.
        int writeIndex = 0;
        int abBufferEnd = bufferStart + bufferCount;
        while (writeIndex < maxread && bufferStart < abBufferEnd) {
            // The extra dot is written without advancing bufferStart, so the original dot is
            // copied next, even in the following call if the caller's array filled up.
            if ((buffer[bufferStart] == DOT) && atLineStart) {
                putthere[i + writeIndex++] = DOT;
                atLineStart = false;
            } else {
                atLineStart = (buffer[bufferStart] == LF);
                putthere[i + writeIndex++] = this.buffer[bufferStart++];
            }
        }

        bufferCount = abBufferEnd - bufferStart;

        return writeIndex;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
