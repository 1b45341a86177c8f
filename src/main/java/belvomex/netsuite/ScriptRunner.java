package belvomex.netsuite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import CyleLia.ScriptCatalog;
import CyleLia.TokenizerBase;
import CyleLia.Util;
import belvomex.formatters.ProviderKnownFormatters;

/**
 * Runs scripts (ScriptCatalog's, or a .rsd/.rsb file in the connection's Location folder) for a
 * method with an input item, and hands each item the script pushes to a callback. Statements:
 * rsb:script (method=), rsb:info, rsb:set, rsb:unset, rsb:check/rsb:else, rsb:throw, rsb:call,
 * rsb:push, rsb:map; values are templates such as "[item.attr | def('x')]".
 */
public class ScriptRunner {
	private final LanguageService service;

	public ScriptRunner(LanguageService service) {
		this.service = service;
	}

	/** The text of the named script ("SYS_TABLES.RSD", "t.rsd"): ScriptCatalog's, else the Location folder's file of that name (any case), else null. */
	public String getScript(String name) throws RSBException {
		String text = ScriptCatalog.forNetSuite().getScript(name);
		String location = service.getItem("_connection").getAttr("location");
		if (text == null && !Util.isEmpty(location)) {
			for (String path : Util.findFiles(location, name)) {
				return Util.readFile(path);
			}
		}
		return text;
	}

	/**
	 * Runs the named script for method with input as "_input", after the language service's
	 * "_query" item has been given the attributes of query (when query is not null).
	 */
	public void run(String name, String method, RSBItem input, RSBItem query, RSBCallback callback) throws RSBException {
		String text = getScript(name);
		if (text == null) {
			throw new RSBException("500", "There is no script named " + name + ".");
		}
		if (query != null) {
			RSBItem live = service.getItem("_query");
			for (String attr : live.listAttrs()) {
				live.clearAttrs(attr);
			}
			live.copyFrom(query);
		}
		runText(text, method, input, callback);
	}

	/** Runs a script text for method with input as "_input". */
	public void runText(String text, String method, RSBItem input, RSBCallback callback) throws RSBException {
		new Run(method, input == null ? new ScriptItem() : input, callback).statements(ScriptReader.parse(text).children, null);
	}

	/** One run of a script: its named items and the callback its pushes go to. */
	private class Run {
		private final String method;
		private final RSBCallback callback;
		private final Map<String, RSBItem> items = new HashMap<String, RSBItem>();
		private final ScriptContext context;

		Run(String method, RSBItem input, RSBCallback callback) {
			this.method = method;
			this.callback = callback;
			items.put("_input", input);
			context = new ScriptContext(service, null, input, null);
		}

		/** Runs the statements; row is the item the enclosing rsb:call is at (null outside calls). */
		void statements(List<ScriptReader.Node> nodes, RSBItem row) throws RSBException {
			for (ScriptReader.Node node : nodes) {
				statement(node, row);
			}
		}

		private void statement(ScriptReader.Node node, RSBItem row) throws RSBException {
			switch (node.localName()) {
			case "script":
				if (node.attr("method") == null || node.attr("method").equalsIgnoreCase(method)) {
					statements(node.children, row);
				}
				break;
			case "info":
				break;
			case "set":
				item(node.attr("attr"), true).setAttr(attrName(node.attr("attr")), value(node.attr("value")));
				break;
			case "unset":
				if (node.attr("item") != null) {
					items.remove(node.attr("item").toLowerCase());
				} else if (node.attr("attr") != null && item(node.attr("attr"), false) != null) {
					item(node.attr("attr"), false).clearAttrs(attrName(node.attr("attr")));
				}
				break;
			case "check":
				List<ScriptReader.Node> then = new ArrayList<ScriptReader.Node>();
				List<ScriptReader.Node> otherwise = new ArrayList<ScriptReader.Node>();
				for (ScriptReader.Node child : node.children) {
					if (child.localName().equals("else")) {
						otherwise.addAll(child.children);
					} else {
						then.add(child);
					}
				}
				statements(Util.isEmpty(reference(node.attr("attr"))) ? otherwise : then, row);
				break;
			case "throw":
				throw new RSBException(node.attr("code") != null ? node.attr("code") : "500", value(node.attr("desc")));
			case "push":
				RSBItem pushed = node.attr("item") != null ? items.get(node.attr("item").toLowerCase()) : row;
				if (pushed != null && callback != null) {
					ScriptItem copy = new ScriptItem();
					copy.copyFrom(pushed);
					callback.fireItem(copy);
				}
				break;
			case "map":
				map(node);
				break;
			case "call":
				call(node);
				break;
			default:
				throw new RSBException("500", "Unknown script keyword: " + node.name);
			}
		}

		/** Runs the op; the body runs once per pushed item, which is the row (and the item named output=). */
		private void call(ScriptReader.Node node) throws RSBException {
			String in = node.attr("input") != null ? node.attr("input") : node.attr("in") != null ? node.attr("in") : "_input";
			String out = node.attr("output");
			RSBItem input = items.computeIfAbsent(in.toLowerCase(), k -> new ScriptItem());
			context.call(node.attr("op"), input, item -> {
				if (out != null) {
					items.put(out.toLowerCase(), item);
				}
				statements(node.children, item);
			});
		}

		/** map="* = netsuite:*" gives to.X the values of from.netsuite:X; pairs may be separated by ','. */
		private void map(ScriptReader.Node node) {
			RSBItem from = items.get(String.valueOf(node.attr("from")).toLowerCase());
			RSBItem to = items.computeIfAbsent(String.valueOf(node.attr("to")).toLowerCase(), k -> new ScriptItem());
			if (from == null || node.attr("map") == null) {
				return;
			}
			for (String pair : Util.split(node.attr("map"), ",")) {
				String[] sides = Util.split(pair, "=");
				if (sides.length != 2) {
					continue;
				}
				String target = sides[0].trim();
				String source = sides[1].trim();
				int star = source.indexOf('*');
				String[] names = star < 0 ? new String[] { source } : from.listAttrs(source);
				for (String name : names) {
					String part = star < 0 ? "" : name.substring(star, name.length() - (source.length() - star - 1));
					String targetName = target.replace("*", part);
					to.clearAttrs(targetName);
					for (int i = 0; i < from.getAttrCount(name); i++) {
						to.setAttr(targetName, from.getAttr(name, i), i);
					}
				}
			}
		}

		/** The item of "item.attr" ("_input" when there is no item part), created when asked to. */
		private RSBItem item(String ref, boolean create) {
			String name = ref.indexOf('.') < 0 ? "_input" : ref.substring(0, ref.indexOf('.')).toLowerCase();
			return create ? items.computeIfAbsent(name, k -> new ScriptItem()) : items.get(name);
		}

		private String attrName(String ref) {
			return ref.substring(ref.indexOf('.') + 1);
		}

		private String reference(String ref) {
			RSBItem item = item(ref, false);
			return item == null ? null : item.getAttr(attrName(ref));
		}

		/** The value of a template; null when it is one expression that gives no value (a missing attribute). */
		private String value(String template) throws RSBException {
			if (template == null) {
				return null;
			}
			TokenizerBase tokens = TokenizerBase.forScript(template);
			StringBuilder sb = new StringBuilder();
			String last = null;
			int parts = 0;
			while (tokens.next() != TokenizerBase.EOF) {
				parts++;
				if (tokens.getType() == TokenizerBase.TEXT) {
					sb.append(tokens.getValue());
				} else if (tokens.getValue().equals("[")) {
					last = expression(tokens);
					sb.append(last == null ? "" : last);
				}
			}
			return parts == 1 && last == null && template.trim().startsWith("[") ? null : sb.toString();
		}

		/** Reads "operand | name(args) | ... ]" after the '['. */
		private String expression(TokenizerBase tokens) throws RSBException {
			List<Integer> types = new ArrayList<Integer>();
			List<String> values = new ArrayList<String>();
			while (tokens.next() != TokenizerBase.EOF && !symbol(tokens.getType(), tokens.getValue(), "]")) {
				types.add(tokens.getType());
				values.add(tokens.getValue());
			}
			if (values.isEmpty()) {
				return null;
			}
			String value = types.get(0) == TokenizerBase.STRING ? values.get(0) : reference(values.get(0));
			int i = 1;
			while (i + 1 < values.size() && symbol(types.get(i), values.get(i), "|")) {
				String name = values.get(i + 1);
				List<String> args = new ArrayList<String>();
				i += 2;
				if (i < values.size() && symbol(types.get(i), values.get(i), "(")) {
					for (i++; i < values.size() && !symbol(types.get(i), values.get(i), ")"); i++) {
						if (types.get(i) != TokenizerBase.SYMBOL) {
							args.add(values.get(i));
						}
					}
					i++;
				}
				value = formatter(name).format(value, args.toArray(new String[0]));
			}
			return value;
		}

		private boolean symbol(int type, String value, String symbol) {
			return type == TokenizerBase.SYMBOL && value.equals(symbol);
		}
	}

	/** The formatter of that name: the class ProviderKnownFormatters.formatterClasses maps "BELVOMEX.FORMATTERS.NAME" to. */
	public static RSBFormatter formatter(String name) throws RSBException {
		Class<?> c = ProviderKnownFormatters.formatterClasses.get("BELVOMEX.FORMATTERS." + name.toUpperCase());
		if (c == null) {
			throw new RSBException("500", "Unknown formatter: " + name);
		}
		try {
			return (RSBFormatter)c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new RSBException("500", "Unable to create the formatter " + name + ": " + Util.getMessage(e));
		}
	}
}
