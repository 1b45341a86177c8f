/*
 * Uses ScriptItem both as a plain attribute bag and, through casts, as RecordItem, CoreItem and
 * DataItem, whose views read and write the same storage. A '#' suffix appends a value or addresses
 * a numbered slot of a multi-valued name. ScriptContext tests collect pushed items in a list
 * through a method-reference callback and invoke the sample operation by name, with and without an
 * output item.
 */
package belvomex.netsuite;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import CyleLia.AttrTable;
import CyleLia.CoreItem;
import CyleLia.DataItem;
import CyleLia.Record;
import CyleLia.RecordItem;
import CyleLia.Util;

/** The item rules (case, '#', 0- and 1-based views, prefix fallback) and the context (defaults, prefix, pushes, calls). */
class ScriptItemTest {

	@Test
	void namesAndPositions() {
		ScriptItem item = new ScriptItem();
		item.setAttr("ColumnName", "a");
		assertEquals("a", item.getAttr("COLUMNNAME"));
		// Each "record#" write appends: x lands in slot 1 and y in slot 2, so record#2 reads y.
		// listAttrs gives each base name once, lowercased, in insertion order.
		item.setAttr("record#", "x");
		item.setAttr("Record#", "y");
		item.setAttr("email#2", "e2");
		assertEquals(Arrays.asList("columnname", "record", "email"), Arrays.asList(item.listAttrs()));
		assertEquals("y", item.getAttr("record#2"));
		// email has a value only in slot 2, so the plain read of slot 1 gives the empty string,
		// not null, while the 0-based overload at index 1 gives e2.
		assertEquals("", item.getAttr("email"));
		assertEquals("e2", item.getAttr("email", 1));
		// Writing at 0-based index 2 grows the list to three slots. Writing null at index 0
		// removes that slot and shifts l3 down to index 1.
		item.setAttr("list", "l3", 2);
		assertEquals(3, item.getAttrCount("list"));
		item.setAttr("list", null, 0);
		assertEquals("l3", item.getAttr("list", 1));
		assertNull(item.getAttr("list", 2));
		// A plain set replaces every value of the name with one value; setting null removes the
		// name entirely, so the read is null and the count is 0.
		item.setAttr("record", "only");
		assertEquals(1, item.getAttrCount("record"));
		item.setAttr("record", null);
		assertNull(item.getAttr("record"));
		assertEquals(0, item.getAttrCount("record"));
	}

	@Test
	void viewsReadAndWriteTheSameItem() {
		ScriptItem item = new ScriptItem();
		// The two '#' writes under the prefixed name build a two-value list. The bare "email"
		// still finds it through the prefix fallback, and the listAttrs pattern matches regardless
		// of case.
		item.setAttr("netsuite:Email#", "a");
		item.setAttr("netsuite:email#", "b");
		item.setAttr("plain", "p");
		assertEquals("a", item.getAttr("email"));
		assertEquals(Arrays.asList("netsuite:email"), Arrays.asList(item.listAttrs("NetSuite:*")));
		// Both the Record and the AttrTable index from 1 (slot 2 is b, slot 1 is a), and Record
		// also applies the prefix fallback.
		Record rec = ((RecordItem)item).getRecord();
		assertEquals("b", rec.getAttr("email", 2));
		assertNull(rec.getAttr("email", 3));
		assertEquals(2, rec.getCount("netsuite:email"));
		AttrTable table = ((CoreItem)item).getTable();
		assertEquals("a", table.getValueAt("netsuite:email", 1));
		assertEquals(Arrays.asList("netsuite:email"), table.findKeys("netsuite:*"));
		// A copy made from the entries and data values must be independent: a later change to
		// plain in the source item does not reach out, and the copy keeps slot positions.
		ScriptItem out = new ScriptItem();
		out.getTable().putAll(table.getEntries());
		((DataItem)out).getData().setValues(((DataItem)item).getData().getValues());
		item.setAttr("plain", "changed");
		assertEquals("p", out.getAttr("plain"));
		assertEquals("b", out.getAttr("email", 1));
	}

	@Test
	void contextDefaultsPrefixAndPushes() throws Exception {
		List<RSBItem> pushed = new ArrayList<RSBItem>();
		ScriptItem input = new ScriptItem();
		input.setAttr("TableName", "Customer");
		// The context merges the input item with defaults from the operation's info. Rows and TAG
		// come from defaults, tablename comes from the input whatever its case, and an unknown
		// name is null.
		ScriptContext context = new ScriptContext(new LanguageService(), new belvomex.netsuite.rsbops.SampleRows().info(), input, pushed::add);
		assertEquals("Customer", context.getInput("tablename"));
		assertEquals("2", context.getInput("Rows"));
		assertEquals("t", context.getInput("TAG"));
		assertNull(context.getInput("other"));
		// A bare output name is stored as netsuite:name, while own:x keeps its own prefix and is
		// still found by its bare name.
		context.setOutput("name", "n");
		context.setOutput("own:x", "y");
		// Each push hands the callback a new item and starts an empty one, so the second push
		// carries no name.
		context.pushItem();
		context.pushItem();
		assertEquals(2, pushed.size());
		assertNotSame(pushed.get(0), pushed.get(1));
		assertEquals("n", pushed.get(0).getAttr("netsuite:name"));
		assertEquals("y", pushed.get(0).getAttr("x"));
		assertNull(pushed.get(1).getAttr("name"));
		assertSame(context.getQueryService(), context.getService("Language.Service"));
	}

	@Test
	void callsOperationsByName() throws Exception {
		List<RSBItem> pushed = new ArrayList<RSBItem>();
		// A context with no info, input or callback can still call operations, because each call
		// brings its own input and sink.
		ScriptContext context = new ScriptContext(new LanguageService(), null, null, null);
		ScriptItem in = new ScriptItem();
		in.setAttr("rows", "3");
		context.call("rsbSampleRows", in, pushed::add);
		assertEquals(3, pushed.size());
		assertEquals("r3t", pushed.get(2).getAttr("name"));
		ScriptItem last = new ScriptItem();
		// This form copies the last pushed row into the given item, keeping only attributes that
		// match the pattern: email (a3, from row 3) is kept and name is not. The two-argument call
		// that follows runs the operation and discards its rows.
		context.call("rsbSampleRows", in, null, last, "netsuite:e*");
		assertEquals("a3", last.getAttr("email"));
		assertNull(last.getAttr("name"));
		context.call("rsbSampleRows", in);
		RSBException e = assertThrows(RSBException.class, () -> context.call("netsuiteNoSuchOp", in, null));
		assertTrue(e.getMessage().contains("netsuiteNoSuchOp"));
	}

	@Test
	void splitIsLiteral() {
		// The separator is literal text, not a regex, and empty fields are kept, including a
		// trailing one.
		assertEquals(Arrays.asList("1", "", "2", ""), Arrays.asList(Util.split("1||2|", "|")));
		assertEquals(Arrays.asList("a.b"), Arrays.asList(Util.split("a.b", ".x")));
	}
}
