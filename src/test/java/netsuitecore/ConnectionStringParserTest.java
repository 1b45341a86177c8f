/*
 * Checks how a connection string splits into a name/value table. Quoted values keep their
 * separators and spaces, a doubled quote stands for one quote, empty pairs are skipped, names keep
 * their case (A and a are separate entries), and malformed pairs throw IllegalArgumentException.
 */
package netsuitecore;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import org.junit.jupiter.api.Test;

class ConnectionStringParserTest {
	@Test
	void quotedValuesHoldSeparatorsAndQuotes() {
		Hashtable<String,String> map = ConnectionStringParser.parse("A=1; B = \" x;y=z \" ;C='it''s';;D=;a=2");
		assertEquals(" x;y=z ", map.get("B"));
		assertEquals("it's", map.get("C"));
		assertEquals("", map.get("D"));
		assertEquals("1", map.get("A"));
		assertEquals("2", map.get("a"));
		assertEquals(5, map.size());
		assertTrue(ConnectionStringParser.parse("").isEmpty());
	}

	@Test
	void malformedPairsFail() {
		for (String s : new String[] { "A=1;junk", "A=\"x", "A=\"x\" y;B=1", "=1" })
			assertThrows(IllegalArgumentException.class, () -> ConnectionStringParser.parse(s), s);
	}
}
