/*
 * Most tests instantiate a function's class from ProviderKnownFormatters by its upper-case key and
 * call format directly, passing the first argument as the value and the rest as parameters; the
 * first test checks that scripts reach the same functions by lowercase name. fails checks code 500
 * plus a message fragment. The cases pin down SQL-style behaviour: 1-based positions, null
 * propagation, result scale following the input type, and counting of date boundaries.
 */
package belvomex.netsuite.formatters;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import belvomex.formatters.ProviderKnownFormatters;
import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.RSBFormatter;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.ScriptItem;
import belvomex.netsuite.ScriptRunner;

/** The SQL functions of ProviderKnownFormatters, found by name as scripts and queries find them; value is the first argument. */
class SqlFunctionsTest {

	static String f(String name, String value, String... params) throws Exception {
		Class<?> c = ProviderKnownFormatters.formatterClasses.get("BELVOMEX.FORMATTERS." + name);
		return ((RSBFormatter)c.getDeclaredConstructor().newInstance()).format(value, params);
	}

	static void fails(String message, String name, String value, String... params) {
		RSBException e = assertThrows(RSBException.class, () -> f(name, value, params));
		assertEquals("500", e.getCode());
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void scriptExpressionsCallTheFunctions() throws Exception {
		ScriptItem input = new ScriptItem();
		input.setAttr("name", "abcdef");
		List<RSBItem> rows = new ArrayList<RSBItem>();
		// Calls chain left to right: substring2 from 2 for 3 gives bcd, and upper then gives BCD.
		// isnull replaces the missing input.
		new ScriptRunner(new LanguageService()).runText("<rsb:script xmlns:rsb='urn:rsb'>"
				+ "<rsb:set attr='out.a' value=\"[_input.name | substring2('2', '3') | upper]\"/>"
				+ "<rsb:set attr='out.b' value=\"[_input.missing | isnull('none')]\"/><rsb:push item='out'/></rsb:script>", "GET", input, rows::add);
		assertEquals("BCD", rows.get(0).getAttr("a"));
		assertEquals("none", rows.get(0).getAttr("b"));
	}

	@Test
	void stringPositionsAreOneBased() throws Exception {
		// Positions are 1-based, and a start below 1 still uses up the length: start 0 with length
		// 3 covers positions 0 to 2 and yields ab, while start -2 covers -2 to 0 and yields
		// nothing.
		assertEquals("ab", f("SUBSTRING2", "abcdef", "0", "3"));
		assertEquals("", f("SUBSTRING2", "abcdef", "-2", "3"));
		assertEquals("bc", f("SUBSTRING2", "abc", "2", "10"));
		// The search ignores case, so b searched from position 3 finds B at 4. An empty search
		// string gives 0.
		assertEquals("4", f("CHARINDEX", "b", "abcB", "3"));
		assertEquals("0", f("CHARINDEX", "", "abc"));
		// STUFF removes length characters at start and inserts the text: 2,3 on abcdef removes
		// bcd. A length past the end removes to the end, and a start beyond the length gives null.
		assertEquals("aXYZef", f("STUFF", "abcdef", "2", "3", "XYZ"));
		assertEquals("ax", f("STUFF", "abc", "2", "10", "x"));
		assertNull(f("STUFF", "abc", "4", "1", "x"));
		// The pattern must match the whole text, with % and [] classes, and the result is where
		// the non-% part begins: %c on abcabc matches the final c at 6, b% fails on abc, and [%]
		// is a literal percent sign.
		assertEquals("3", f("PATINDEX", "%[0-9]%", "ab12"));
		assertEquals("6", f("PATINDEX", "%c", "abcabc"));
		assertEquals("0", f("PATINDEX", "b%", "abc"));
		assertEquals("2", f("PATINDEX", "%[%]%", "a%b"));
		assertEquals("bc", f("RIGHT", "abc", "2"));
		assertEquals("abc", f("LEFT", "abc", "5"));
	}

	@Test
	void stringNullsAndEdges() throws Exception {
		// A null value or null argument gives null, CONCAT skips nulls, and STUFF with a null
		// insert only deletes.
		assertNull(f("UPPER", null));
		assertNull(f("LEFT", "abc", (String)null));
		assertEquals("ab", f("CONCAT", "a", null, "b"));
		assertEquals("x", f("ISNULL", null, "x"));
		assertEquals("ac", f("STUFF", "abc", "2", "1", null));
		// Only trailing spaces are ignored, so " ab  " counts 3.
		assertEquals("3", f("LEN", " ab  "));
		assertEquals("a ", f("LTRIM", "  a "));
		assertNull(f("ASCII", ""));
		// Codes come from a single-byte code page in which the euro sign is 128; CHAR2 gives null
		// outside 0 to 255.
		assertEquals("128", f("ASCII", "\u20ac"));
		assertEquals("\u20ac", f("CHAR2", "128"));
		assertNull(f("CHAR2", "256"));
		assertNull(f("REPLICATE", "ab", "-1"));
		// The closing delimiter is doubled inside the name, and an unsupported quote character
		// gives null.
		assertEquals("[a]]b]", f("QUOTENAME", "a]b"));
		assertEquals("'a''b'", f("QUOTENAME", "a'b", "'"));
		assertNull(f("QUOTENAME", "ab", "x"));
		// Matching ignores case, and an empty search string leaves the text unchanged.
		assertEquals("axcx", f("REPLACE2", "aBcb", "b", "x"));
		assertEquals("abc", f("REPLACE2", "abc", "", "x"));
		// Letters separated by h or w count as one code (Ashcraft gives A261), and a letter coded
		// like the first letter is dropped (Pfister gives P236).
		assertEquals("A261", f("SOUNDEX", "Ashcraft"));
		assertEquals("P236", f("SOUNDEX", "Pfister"));
		fails("CONCAT function requires 2 to 254 argument(s)", "CONCAT", "a");
		fails("UPPER function requires 1 argument(s)", "UPPER", "a", "b");
		fails("Invalid length parameter passed to the left function", "LEFT", "abc", "-1");
		fails("Invalid length parameter passed to the substring function", "SUBSTRING2", "abc", "1", "-1");
		fails("Argument 2 of LEFT is not a number: 'x'", "LEFT", "abc", "x");
	}

	@Test
	void mathRoundingKeepsTheScale() throws Exception {
		// Rounding keeps the input's scale and goes away from zero on halves. A negative length
		// rounds left of the point (123.45 gives 100.00), and a nonzero third argument truncates
		// (123.456 gives 123.400).
		assertEquals("3.0", f("ROUND2", "2.5", "0"));
		assertEquals("-3.0", f("ROUND2", "-2.5", "0"));
		assertEquals("123.4500", f("ROUND2", "123.4545", "2"));
		assertEquals("100.00", f("ROUND2", "123.45", "-2"));
		assertEquals("123.400", f("ROUND2", "123.456", "1", "1"));
		assertEquals("-1", f("CEILING2", "-1.5"));
		assertEquals("-2", f("FLOOR2", "-1.5"));
		assertEquals("5.50", f("ABS2", "-5.50"));
		assertEquals("-1.00", f("SIGN", "-5.50"));
		// POWER's result takes the base's type: an integer gives 0, 2.0 keeps one place so 0.25
		// shows as 0.3, and a float gives 0.25.
		assertEquals("0", f("POWER", "2", "-2"));
		assertEquals("0.3", f("POWER", "2.0", "-2"));
		assertEquals("0.25", f("POWER", "2E0", "-2"));
		// STR right-justifies to the length and uses fewer decimals when they don't fit; if the
		// integer part doesn't fit, the result is that many asterisks.
		assertEquals(" 123.5", f("STR", "123.45", "6", "1"));
		assertEquals("123.5", f("STR", "123.45", "5", "2"));
		assertEquals("**", f("STR", "123.45", "2"));
		// Integer operands divide with truncation (7/2 is 3). (1+2)*-3 is -9, and -9 % 4 takes the
		// dividend's sign, giving -1.
		assertEquals("3", f("EXPR2", "7 / 2"));
		assertEquals("3.5", f("EXPR2", "7.0 / 2"));
		assertEquals("-1", f("EXPR2", "(1+2)*-3 % 4"));
	}

	@Test
	void mathDomainErrors() throws Exception {
		// Domain errors share one message. LOG takes an optional base (log2 of 8 is 3), PI ignores
		// its value, RAND2 repeats for the same seed and otherwise lies in [0, 1).
		fails("invalid floating point operation", "SQRT2", "-1");
		fails("invalid floating point operation", "LOG", "0");
		fails("invalid floating point operation", "ACOS", "2");
		fails("invalid floating point operation", "COT", "0");
		fails("Divide by zero", "EXPR2", "1 / 0");
		fails("not an arithmetic expression", "EXPR2", "1 +");
		assertEquals("3", f("LOG", "8", "2"));
		assertEquals("180", f("DEGREES", "3.141592653589793"));
		assertEquals("3.141592653589793", f("PI", null));
		assertEquals(f("RAND2", "3"), f("RAND2", "3"));
		double r = Double.parseDouble(f("RAND2", null));
		assertTrue(r >= 0 && r < 1);
	}

	@Test
	void dateAddAndDiffCountBoundaries() throws Exception {
		// The arguments are part, number and date. Month ends clamp, abbreviations such as mm
		// work, the input's precision is kept, and a date-only input with hours becomes a
		// datetime. 1.7 days truncates to 1, and the offset is kept.
		assertEquals("2024-02-29", f("DATEADD2", "month", "1", "2024-01-31"));
		assertEquals("2024-02-29 10:00:00.123", f("DATEADD2", "mm", "1", "2024-01-31 10:00:00.123"));
		assertEquals("2024-01-31 05:00:00", f("DATEADD2", "hour", "5", "2024-01-31"));
		assertEquals("2025-01-01 23:00:00 -08:00", f("DATEADD2", "day", "1.7", "2024-12-31T23:00:00-08:00"));
		// DATEDIFF2 counts boundaries crossed, not elapsed time: Dec 31 to Jan 1 is a year, and
		// 23:59 to 00:01 is a day. Weeks break on Sunday, so Sat Jan 6 to Sun Jan 7 is 1 while Jan
		// 7 to Sat Jan 13 is 0. The offset value is taken to UTC (18:00) before comparing with
		// 18:30.
		assertEquals("1", f("DATEDIFF2", "year", "2023-12-31", "2024-01-01"));
		assertEquals("1", f("DATEDIFF2", "month", "2024-01-31", "2024-02-01"));
		assertEquals("1", f("DATEDIFF2", "week", "2024-01-06", "2024-01-07"));
		assertEquals("0", f("DATEDIFF2", "wk", "2024-01-07", "2024-01-13"));
		assertEquals("1", f("DATEDIFF2", "day", "2024-01-01 23:59", "2024-01-02 00:01"));
		assertEquals("0", f("DATEDIFF2", "hour", "2024-01-01T10:00:00-08:00", "2024-01-01 18:30"));
		assertEquals("-86400", f("DATEDIFF2", "ss", "2024-01-02", "2024-01-01"));
		fails("'foo' is not a recognized dateadd option", "DATEADD2", "foo", "1", "2024-01-01");
		// 24 years in nanoseconds overflows the result, and adding 8000 years passes the largest
		// year.
		fails("overflow", "DATEDIFF2", "ns", "2000-01-01", "2024-01-01");
		fails("overflow", "DATEADD2", "year", "8000", "2024-01-01");
		fails("Conversion failed", "YEAR2", "junk");
	}

	@Test
	void dateParts() throws Exception {
		// Weekday counts Sunday (2024-03-03) as 1. week starts at Jan 1 and breaks on Sunday,
		// while iso_week puts Dec 30 2024 in week 1. ms truncates .1234 to 123 and accepts a time
		// on its own.
		assertEquals("1", f("DATEPART", "weekday", "2024-03-03"));
		assertEquals("1", f("DATEPART", "week", "2024-01-06"));
		assertEquals("2", f("DATEPART", "week", "2024-01-07"));
		assertEquals("1", f("DATEPART", "iso_week", "2024-12-30"));
		assertEquals("366", f("DATEPART", "dy", "2024-12-31"));
		assertEquals("123", f("DATEPART", "ms", "10:00:00.1234"));
		assertEquals("March", f("DATENAME", "month", "2024-03-05"));
		assertEquals("Tuesday", f("DATENAME", "dw", "2024-03-05"));
		// Slash dates read month first, and EOMONTH adds the month offset before taking the month
		// end. ISDATE gives 0 for null or an impossible date and accepts a 12-hour time with PM.
		assertEquals("3", f("MONTH2", "03/05/2024"));
		assertEquals("2024-02-29", f("EOMONTH", "2024-01-15", "1"));
		assertEquals("0", f("ISDATE", null));
		assertEquals("0", f("ISDATE", "2024-02-30"));
		assertEquals("1", f("ISDATE", "2024-02-29 10:00 PM"));
	}

	@Test
	void datesFromParts() throws Exception {
		assertEquals("2024-02-29", f("DATEFROMPARTS", "2024", "2", "29"));
		assertEquals("2024-01-02 03:04:05.006", f("DATETIMEFROMPARTS", "2024", "1", "2", "3", "4", "5", "6"));
		// The fraction is read at the given precision: 5 at precision 1 is .5 and at precision 2
		// is .05, while 50 does not fit precision 1 and fails.
		assertEquals("2024-01-02 03:04:05.5", f("DATETIME2FROMPARTS", "2024", "1", "2", "3", "4", "5", "5", "1"));
		assertEquals("23:59:59.05", f("TIMEFROMPARTS", "23", "59", "59", "5", "2"));
		fails("Cannot construct data type date,", "DATEFROMPARTS", "2023", "2", "29");
		fails("Cannot construct data type datetime2,", "DATETIME2FROMPARTS", "2024", "1", "2", "3", "4", "5", "50", "1");
		assertTrue(f("GETDATE", null).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
	}

	@Test
	void formatNumbersAndDates() throws Exception {
		// Standard codes (N2, D5, X, E) and custom patterns both work; D on a non-integer gives
		// null. Date patterns cover day names, fff milliseconds, tt, long dates, cultures and zzz
		// offsets, and an unknown culture fails.
		assertEquals("1,234.57", f("FORMAT", "1234.5678", "N2"));
		assertEquals("1,234.6", f("FORMAT", "1234.5678", "#,##0.0"));
		assertEquals("00042", f("FORMAT", "42", "D5"));
		assertEquals("FF", f("FORMAT", "255", "X"));
		assertEquals("1.234568E+004", f("FORMAT", "12345.6789", "E"));
		assertNull(f("FORMAT", "1.5", "D"));
		assertEquals("Tuesday 05/03/2024 02:07:09.120 PM", f("FORMAT", "2024-03-05 14:07:09.12", "dddd dd/MM/yyyy hh:mm:ss.fff tt"));
		assertEquals("Tuesday, March 5, 2024", f("FORMAT", "2024-03-05", "D"));
		assertEquals("mars", f("FORMAT", "2024-03-05", "MMMM", "fr-FR"));
		assertEquals("2024-03-05T10:00 -08:00", f("FORMAT", "2024-03-05T10:00:00-08:00", "yyyy-MM-dd'T'HH:mm zzz"));
		fails("not a supported culture", "FORMAT", "1", "N", "zz-QQ");
	}

	@Test
	void flattenXml() throws Exception {
		// Text nodes are trimmed and joined with the separator, and empty elements are skipped.
		assertEquals("1|2", f("FLATTENXML2", "<a><b>1</b><c><d> 2 </d></c><e/></a>", "|"));
		fails("not well-formed XML", "FLATTENXML2", "nope");
	}
}
