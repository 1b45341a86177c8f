/*
 * Exercises formatters through the script runtime rather than calling them directly. f builds a
 * one-statement script that sets out.v from _input.x piped into the named formatter, runs it, and
 * reads back the single pushed row. fails expects RSBException with code 500, so every formatter
 * error must surface with that code. The tests are grouped by family: strings, numbers, dates,
 * comparisons, encodings, paths and markup.
 */
package belvomex.netsuite.formatters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.formatters.KnownFormatters;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBFormatter;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptItem;
import belvomex.netsuite.ScriptRunner;
import belvomex.netsuite.LanguageService;

/** The formatters of KnownFormatters, by family, as scripts apply them. */
class KnownFormattersTest {

	/** The formatter of that name applied by the script runtime to _input.x: [_input.x | name('param', ...)]. */
	static String f(String name, String value, String... params) throws Exception {
		// Each parameter is single-quoted with embedded quotes doubled, so a'b becomes 'a''b'. For
		// substring with "2" and "3", the expression is [_input.x | substring('2', '3')].
		StringBuilder e = new StringBuilder("[_input.x | ").append(name).append('(');
		for (int i = 0; i < params.length; i++) {
			e.append(i > 0 ? ", '" : "'").append(params[i].replace("'", "''")).append('\'');
		}
		// The expression goes inside a double-quoted XML attribute, so &, " and < are escaped,
		// with & first so that the entities produced for the others are not escaped again.
		String set = e.append(")]").toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
		ScriptItem input = new ScriptItem();
		input.setAttr("x", value);
		List<RSBItem> rows = new ArrayList<RSBItem>();
		// The script pushes exactly one row, so get(0) holds the result. A null value leaves x
		// unset, which is what the empty test relies on.
		new ScriptRunner(new LanguageService()).runText("<rsb:script xmlns:rsb=\"urn:rsb\"><rsb:set attr=\"out.v\" value=\"" + set
				+ "\"/><rsb:push item=\"out\"/></rsb:script>", "GET", input, rows::add);
		return rows.get(0).getAttr("v");
	}

	static void fails(String name, String value, String... params) {
		assertEquals("500", assertThrows(RSBException.class, () -> f(name, value, params)).getCode(), name);
	}

	@Test
	void everyNameIsAFormatter() throws Exception {
		// 159 registered names, each of whose classes must build through a no-argument constructor
		// and implement RSBFormatter.
		assertEquals(159, KnownFormatters.formatterClasses.size());
		for (Class<?> c : KnownFormatters.formatterClasses.values()) {
			assertTrue(c.getDeclaredConstructor().newInstance() instanceof RSBFormatter, c.getName());
		}
	}

	@Test
	void stringIndexesAndEnds() throws Exception {
		// substring takes a 0-based start and a length: 2,3 of abcdef gives cde. A length past the
		// end is clipped (4,10 gives ef), and a start equal to the length gives the empty string;
		// a larger start, a negative start or a negative length fails. rsubstring counts its start
		// from the end, so 3 gives def.
		assertEquals("cde", f("substring", "abcdef", "2", "3"));
		assertEquals("ef", f("substring", "abcdef", "4", "10"));
		assertEquals("", f("substring", "abcdef", "6"));
		fails("substring", "abcdef", "7");
		fails("substring", "abcdef", "-1");
		fails("substring", "abcdef", "1", "-2");
		assertEquals("def", f("rsubstring", "abcdef", "3"));
		assertEquals("de", f("rsubstring", "abcdef", "3", "2"));
		assertEquals("Xabc", f("insert", "abc", "0", "X"));
		assertEquals("abcX", f("insert", "abc", "3", "X"));
		fails("insert", "abc", "4", "X");
		// find returns a 0-based index searching forward from the given position, or -1; rfind
		// searches backward from its position.
		assertEquals("3", f("find", "abcabc", "a", "1"));
		assertEquals("-1", f("find", "abc", "a", "3"));
		assertEquals("0", f("rfind", "abcabc", "a", "2"));
		assertEquals("3", f("lfind", "xyzabc", "a"));
		// The suffix is added only when something was actually cut, so abc at 3 stays abc.
		assertEquals("ab", f("truncate", "abc", "2"));
		assertEquals("ab...", f("truncate", "abc", "2", "..."));
		assertEquals("abc", f("truncate", "abc", "3", "..."));
	}

	@Test
	void stringSplitsAndPadding() throws Exception {
		// The split index is 0-based: index 1 of a,,b is the empty middle field, and an index past
		// the last field gives the empty string. The separator is literal, so "." splits a.b.
		assertEquals("", f("split", "a,,b", ",", "1"));
		assertEquals("b", f("split", "a,,b", ",", "2"));
		assertEquals("", f("split", "a,,b", ",", "3"));
		assertEquals("b", f("split", "a.b", ".", "1"));
		assertEquals("a", f("lsplit", "a::b::c", "::"));
		assertEquals("c", f("rsplit", "a::b::c", "::"));
		assertEquals("abc", f("rsplit", "abc", "::"));
		assertEquals("a-b-c", f("join", "a", "-", "b", "c"));
		// Odd padding goes on the right: two pad characters around ab leave one on the left and
		// two on the right.
		assertEquals("*ab**", f("center", "ab", "5", "*"));
		assertEquals("abc", f("ljust", "abc", "2"));
		assertEquals("00042", f("rjust", "42", "5", "0"));
		assertEquals("x-", f("just", "x", "2", "-"));
		assertEquals("b-a", f("trim", "--b-a--", "-"));
		assertEquals("ab  ", f("trimstart", "\t ab  "));
		assertEquals("\t ab", f("trimend", "\t ab  "));
		// Matches do not overlap, so aa occurs twice in aaaaa. expandtabs pads to the next
		// multiple of 8 on each line: "a" gets 7 spaces and "ab" gets 6.
		assertEquals("2", f("count", "aaaaa", "aa"));
		assertEquals("Hello  World-wide", f("capitalizeall", "hello  world-wide"));
		assertEquals("a       b\nab      c", f("expandtabs", "a\tb\nab\tc"));
		// The backslash is doubled and the named character gets a backslash in front of it.
		assertEquals("a\\\\b\\'c", f("escapecharacter", "a\\b'c", "'"));
		assertEquals("it''s", f("sqlescape", "it's"));
		assertEquals("a_b_c.txt", f("tofilename", "a/b:c.txt"));
		assertEquals("bold x", f("striphtml", "<b class=\"k\">bold</b> x"));
		assertEquals("<a><b>1</b></a>", f("flattenxml", " <a>\n  <b>1</b>\n</a>\n"));
		// print uses Java format syntax, and %d with 3.5 fails rather than truncating.
		assertEquals("00042|x", f("print", "42", "%05d|x"));
		assertEquals("3.14", f("print", "3.14159", "%.2f"));
		fails("print", "3.5", "%d");
		// regex returns the whole first match or the numbered group; regexreplace uses $1
		// references; an invalid pattern fails with 500.
		assertEquals("a1", f("regex", "a1 b2", "[a-z]\\d"));
		assertEquals("2", f("regex", "a1 b2", "b(\\d)", "1"));
		assertEquals("x-1 x-2", f("regexreplace", "a1 b2", "[a-z](\\d)", "x-$1"));
		fails("regex", "a", "(");
	}

	@Test
	void numbersRoundAndCheckInput() throws Exception {
		// Halves round away from zero (2.5 gives 3, -2.5 gives -3), and negative digits round to
		// the left of the point: 1250 at -2 gives 1300.
		assertEquals("3", f("round", "2.5"));
		assertEquals("-3", f("mathround", "-2.5"));
		assertEquals("1300", f("round", "1250", "-2"));
		// 2.005 rounding to 2.01 and 0.1+0.2 giving 0.3 show that decimal, not binary, arithmetic
		// is used; decimal pads 3 to 3.00.
		assertEquals("2.01", f("decimal", "2.005"));
		assertEquals("3.00", f("decimal", "3"));
		// 0.125 is 12.5%, which rounds up to 13%. currency puts the minus sign before the symbol
		// and rejects a negative digit count.
		assertEquals("13%", f("percentage", "0.125"));
		assertEquals("-$1,234.50", f("currency", "-1234.5"));
		fails("currency", "1", "$", "-1");
		assertEquals("0.3333333333333333", f("divide", "1", "3"));
		// div truncates toward zero (-7/2 gives -3) and modulus takes the dividend's sign (-7 mod
		// 3 gives -1). Whole results print without a fraction, as in 4^0.5 = 2.
		assertEquals("-3", f("div", "-7", "2"));
		assertEquals("-1", f("modulus", "-7", "3"));
		assertEquals("0.25", f("pow", "2", "-2"));
		assertEquals("2", f("mathpow", "4", "0.5"));
		assertEquals("-2", f("ceiling", "-2.5"));
		assertEquals("-3", f("floor", "-2.5"));
		assertEquals("0.3", f("add", "0.1", "0.2"));
		// expr honours parentheses, precedence and surrounding spaces: 2*7 - 10/4 = 11.5. Two
		// operands with no operator between them fail.
		assertEquals("11.5", f("expr", " 2 * (3 + 4) - 10 / 4 "));
		fails("expr", "2 3");
		// Sizes divide by 1024 each step: 1536 is 1.5 KB, and 1048575, one byte under a megabyte,
		// rounds up to 1 MB.
		assertEquals("1023 B", f("readablesize", "1023"));
		assertEquals("1.5 KB", f("readablesize", "1536"));
		assertEquals("1 MB", f("readablesize", "1048575"));
		fails("divide", "1", "0");
		fails("modulus", "1", "0.0");
		fails("add", "abc", "1");
		fails("add", "1");
		fails("sqrt", "-1");
		fails("expr", "1 +");
		fails("expr", "(1");
		assertEquals("false", f("isnumeric", "1e"));
	}

	@Test
	void datePartsAndArithmetic() throws Exception {
		// Month ends clamp: Jan 31 plus a month is Feb 29 in 2024, and Feb 29 minus a year is Feb
		// 28. Adding hours to a date-only value yields a datetime (29 h after midnight Mar 9 is
		// Mar 10 05:00), and an offset in the input is kept.
		assertEquals("2024-02-29", f("dateadd", "2024-01-31", "month", "1"));
		assertEquals("2023-02-28", f("dateadd", "2024-02-29", "years", "-1"));
		assertEquals("2024-03-10T05:00:00", f("dateadd", "2024-03-09", "hour", "29"));
		assertEquals("2024-03-05T23:30:00-08:00", f("dateadd", "2024-03-05 22:00:00-08:00", "minute", "90"));
		// Feb 1 to Mar 1 2024 is 29 days; Mar 1 back to Jan 31 counts as -1 month.
		assertEquals("29", f("datediff", "2024-02-01", "day", "2024-03-01"));
		assertEquals("-1", f("datediff", "2024-03-01", "month", "2024-01-31"));
		assertEquals("2", f("dayofweek", "2024-03-05"));
		assertEquals("Tuesday", f("weekday", "2024-03-05T10:00:00"));
		assertEquals("366", f("dayofyear", "2024-12-31"));
		assertEquals("5", f("day", "2024-03-05"));
		assertEquals("3", f("month", "2024-03-05"));
		assertEquals("2024", f("year", "2024-03-05"));
		// 1900 fails the century rule. isleap accepts either a bare year or a full date.
		assertEquals("false", f("isleap", "1900"));
		assertEquals("true", f("isleap", "2000-06-01"));
		assertEquals("March", f("tomonth", "3"));
		// An offset is applied (10:00-08:00 is 18:00Z). A zone argument reads a local time in that
		// zone: Paris in early March is UTC+1, so 10:00 becomes 09:00Z.
		assertEquals("2024-03-05T18:00:00Z", f("toutc", "2024-03-05T10:00:00-08:00"));
		assertEquals("2024-03-05T09:00:00Z", f("toutc", "2024-03-05 10:00", "Europe/Paris"));
		// Java date patterns are used, and a date-only input formats as midnight.
		assertEquals("05/03/2024 00:00", f("date", "2024-03-05", "dd/MM/yyyy HH:mm"));
		assertEquals("2024-03-05", f("todate", "3/5/2024", "M/d/yyyy"));
		// File times count 100 ns ticks from 1601-01-01 UTC, so the Unix epoch is
		// 116444736000000000. The round trip returns the instant in UTC.
		assertEquals("116444736000000000", f("tofiletime", "1970-01-01T00:00:00Z"));
		assertEquals("1601-01-01T00:00:00Z", f("fromfiletime", "0"));
		assertEquals("2024-03-05T18:00:00Z", f("fromfiletime", f("tofiletime", "2024-03-05T10:00:00-08:00")));
		fails("tomonth", "13");
		fails("day", "2024-02-30");
		fails("dateadd", "2024-01-01", "fortnight", "1");
		fails("date", "2024-03-05", "yyyy XXX");
	}

	@Test
	void comparisonsAndLogic() throws Exception {
		// compare is numeric when both sides parse (10 > 9, and 1.0 equals 1) and textual
		// otherwise ("10" < "9a"); equals is always textual.
		assertEquals("1", f("compare", "10", "9"));
		assertEquals("-1", f("compare", "10", "9a"));
		assertEquals("0", f("compare", "1.0", "1"));
		assertEquals("false", f("equals", "1.0", "1"));
		assertEquals("true", f("isgreater", "10", "9"));
		assertEquals("true", f("lessthan", "abc", "abd"));
		// Both bounds are inclusive.
		assertEquals("true", f("isbetween", "5", "5", "10"));
		assertEquals("false", f("isbetween", "10.5", "5", "10"));
		// yes, 1 and TRUE count as true; the empty string, false and 0 as false; any other word
		// fails.
		assertEquals("true", f("and", "yes", "1", "TRUE"));
		assertEquals("false", f("and", "true", ""));
		assertEquals("true", f("or", "false", "0", "true"));
		fails("and", "true", "maybe");
		assertEquals("yes", f("ifequal", "a", "a", "yes", "no"));
		// When the values differ and no else value is given, the input itself is returned.
		assertEquals("b", f("ifequal", "b", "a", "yes"));
		// Glob matching covers the whole string, with * for any run and ? for one character, so
		// ?.tx misses a.txt. Characters such as + and parentheses are literal.
		assertEquals("txt", f("ifmatches", "a+b (1).txt", "*.txt", "txt", "other"));
		assertEquals("false", f("match", "a.txt", "?.tx"));
		assertEquals("true", f("match", "a.txt", "?.tx?"));
		// arrayfind gives the 0-based position among the parameters, or -1.
		assertEquals("1", f("arrayfind", "b", "a", "b", "c"));
		assertEquals("-1", f("arrayfind", "d", "a", "b"));
		// Non-letters are ignored, but a string with no letters is neither upper nor alphabetic.
		assertEquals("true", f("islower", "ab c1"));
		assertEquals("false", f("isupper", "123"));
		assertEquals("false", f("isalpha", ""));
		assertEquals("true", f("isalphanumeric", "Ab1"));
		assertEquals("true", f("empty", null));
	}

	@Test
	void encodingAndHashing() throws Exception {
		// Hashes are lowercase hex. Base64 and URL encoding work on UTF-8 bytes (é becomes %C3%A9,
		// a space becomes +), and malformed input fails.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", f("md5hash", ""));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", f("sha1hash", "abc"));
		assertEquals("w6kgw6A=", f("base64encode", "é à"));
		assertEquals("é à", f("base64decode", "w6kgw6A="));
		fails("base64decode", "w6kg*w6A=");
		assertEquals("a+b%26c%3D%C3%A9", f("urlencode", "a b&c=é"));
		assertEquals("a b&c=é", f("urldecode", "a+b%26c%3D%C3%A9"));
		fails("urldecode", "%zz");
		// The apostrophe is encoded as &#39;. Decoding goes one level only (&amp;lt; gives &lt;),
		// handles both hex and decimal references, and leaves unknown or malformed entities as
		// they are.
		assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;D&#39;s", f("htmlencode", "<a href=\"x\">R&D's"));
		assertEquals("&lt; AB&C &foo; &#xZZ;", f("htmldecode", "&amp;lt; &#x41;&#66;&amp;C &foo; &#xZZ;"));
	}

	@Test
	void pathsAndFiles(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("a b.txt"), "hello".getBytes());
		Files.setLastModifiedTime(file, FileTime.from(Instant.parse("2024-03-05T10:20:30Z")));
		assertEquals("5", f("filesize", file.toString()));
		assertEquals("true", f("fileexists", file.toString()));
		// fileexists is false for a directory, and filesize on a missing file fails.
		assertEquals("false", f("fileexists", dir.toString()));
		assertEquals("true", f("direxists", dir.toString()));
		// getfilemtime formats in the system zone, so the expected date is derived the same way
		// rather than fixed.
		assertEquals(LocalDateTime.ofInstant(Instant.parse("2024-03-05T10:20:30Z"), ZoneId.systemDefault()).toString().substring(0, 10),
				f("getfilemtime", file.toString(), "yyyy-MM-dd"));
		fails("filesize", dir.resolve("none").toString());
		assertEquals("a b.txt", f("filename", file.toString()));
		assertEquals(dir.toString(), f("getdirname", file.toString()));
		// Only the last extension counts. A name that starts with a dot has none, and a dot in a
		// parent folder is ignored.
		assertEquals("gz", f("fileext", "/x/archive.tar.gz"));
		assertEquals("", f("getfileext", "/x/.bashrc"));
		assertEquals("", f("fileext", "/x.d/readme"));
		assertEquals("/a/b/c.txt", f("pathcombine", "/a", "b", "c.txt"));
		// An absolute part restarts the combined path. ischild normalizes the child and needs a
		// whole-segment prefix, so /a/bc is not under /a/b, and a path is not its own child even
		// with a trailing slash.
		assertEquals("/etc/x", f("pathcombine", "/a", "/etc", "x"));
		assertEquals("/a/c", f("fullpath", "/a/b/../c"));
		assertEquals("/", f("rootpath", "/a/b"));
		assertEquals("true", f("ischild", "/a/b/c/../d", "/a/b"));
		assertEquals("false", f("ischild", "/a/bc", "/a/b"));
		assertEquals("false", f("ischild", "/a/b/", "/a/b"));
	}

	@Test
	void markupEscapesWhatItQuotes() throws Exception {
		// & and " are escaped in both the href and the link text.
		assertEquals("<a href=\"x?a=1&amp;b=&quot;2&quot;\">x?a=1&amp;b=&quot;2&quot;</a>", f("tolink", "x?a=1&b=\"2\""));
		assertEquals("<b><a href=\"mailto:a@b.c\">Mail</a></b>", f("tobold", f("tomailto", "a@b.c", "Mail")));
		assertEquals("<a href=\"/x\">R&amp;D</a>", f("toanchor", "R&D", "/x"));
		// highlight matches regardless of case, inside words too, keeps the original case and
		// leaves $1 in the text alone; highlightword matches whole words only and wraps them in
		// the given tag.
		assertEquals("<b>Cat</b> and <b>cat</b>alog $1", f("highlight", "Cat and catalog $1", "cat"));
		assertEquals("<i>Cat</i> and catalog", f("highlightword", "Cat and catalog", "cat", "i"));
		assertEquals("<span style=\"color:&quot;red&quot;\">x</span>", f("addstyle", "x", "color:\"red\""));
		// Path segments are percent-encoded (a space becomes %20, + becomes %2B) while the /
		// separators are kept.
		assertEquals("https://bk.s3.amazonaws.com/my%20dir/a%2Bb.txt", f("s3link", "my dir/a+b.txt", "bk"));
		assertEquals("https://acc.blob.core.windows.net/c/x.txt", f("azurelink", "x.txt", "acc", "c"));
		assertEquals("<img src=\"https://chart.googleapis.com/chart?cht=qr&amp;chs=150x150&amp;chl=a+%26+b\" alt=\"a &amp; b\"/>",
				f("googleqrcode", "a & b"));
		assertEquals("<textarea class=\"yui-rte\" id=\"ed\">&lt;p&gt;</textarea>", f("yuirte", "<p>", "ed"));
		// A non-numeric meter value fails.
		fails("googlemeter", "high");
	}
}
