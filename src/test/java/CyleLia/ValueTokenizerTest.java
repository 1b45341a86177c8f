/*
 * Checks that readToken returns a bare word, an unescaped quoted string, a parenthesized group
 * kept whole, and a {3} literal's bytes, then "" at the end.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValueTokenizerTest {

	@Test
	void splitsQuotedGroupAndLiteral() {
		ValueTokenizer t = new ValueTokenizer("* \"a \\\"b\\\"\" (x (y) \"z)\" {1}\r\nw) {3}\r\nabc end");
		assertEquals("*", t.readToken());
		assertEquals("a \"b\"", t.readToken());
		assertEquals("(x (y) \"z)\" {1}\r\nw)", t.readToken());
		assertEquals("abc", t.readToken());
		assertEquals("end", t.readToken());
		assertFalse(t.hasMore());
		assertEquals("", t.readToken());
	}
}
