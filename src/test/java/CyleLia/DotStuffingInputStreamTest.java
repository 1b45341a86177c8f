/*
 * Checks that the stream doubles a dot found at the start of the input or right after a newline,
 * both when the whole stream is read and when a bounded read fills only part of a buffer.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class DotStuffingInputStreamTest {

	static DotStuffingInputStream stuffing(String s) {
		return new DotStuffingInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void doublesDotsAtLineStartsAndWritesAtTheOffset() throws Exception {
		String text = ".a\n..b\nc.d\n.";
		assertEquals("..a\n...b\nc.d\n..", new String(stuffing(text).readAllBytes(), StandardCharsets.US_ASCII));

		DotStuffingInputStream in = stuffing(text);
		byte[] buf = "xyz------".getBytes(StandardCharsets.US_ASCII);
		// The stuffed output begins "..a\n..", so five bytes starting at offset 3 are "..a\n." and
		// only the last '-' stays untouched.
		assertEquals(5, in.read(buf, 3, 5));
		assertEquals("xyz..a\n.-", new String(buf, StandardCharsets.US_ASCII));
	}
}
