package belvomex.netsuite;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import CyleLia.NetsuiteContext;
import CyleLia.OperationContext;
import CyleLia.Util;

/**
 * The context handed to an operation's exec: its input item, the output item it fills and
 * pushes to the caller's callback, the connection's language service, and the other operations
 * by name (netsuiteado&lt;X&gt; is belvomex.netsuiteadoops.X, netsuite&lt;X&gt; belvomex.netsuiteops.X,
 * rsb&lt;X&gt; belvomex.netsuite.rsbops.X).
 */
public class ScriptContext implements NetsuiteContext, OperationContext {
	private static final String[][] packages = {
			{ "netsuiteado", "belvomex.netsuiteadoops." },
			{ "netsuite", "belvomex.netsuiteops." },
			{ "rsb", "belvomex.netsuite.rsbops." } };
	private static final Map<String, Info> infos = new ConcurrentHashMap<String, Info>();

	/** What an info() text declares: the outputs' prefix and the inputs' defaults (names lower-cased, without '#'). */
	private static class Info {
		String prefix;
		final Map<String, String> defaults = new HashMap<String, String>();
	}

	private final LanguageService service;
	private final Info info;
	private final RSBItem input;
	private final RSBCallback callback;
	private final RSBItem output;
	private final String filter;
	private RSBItem current = new ScriptItem();

	/** The context of an operation whose info() is info; each pushed item goes to callback (may be null). */
	public ScriptContext(LanguageService service, String info, RSBItem input, RSBCallback callback) {
		this(service, info, input, callback, null, null);
	}

	/** As above; each pushed item is also copied onto output and keeps only the attributes matching filter, when given. */
	public ScriptContext(LanguageService service, String info, RSBItem input, RSBCallback callback, RSBItem output, String filter) {
		this.service = service;
		this.info = info == null ? new Info() : infos.computeIfAbsent(info, ScriptContext::readInfo);
		this.input = input == null ? new ScriptItem() : input;
		this.callback = callback;
		this.output = output;
		this.filter = filter;
	}

	private static Info readInfo(String text) {
		Info info = new Info();
		readInfo(ScriptReader.parse(text), info);
		return info;
	}

	private static void readInfo(ScriptReader.Node node, Info info) {
		for (ScriptReader.Node child : node.children) {
			if (child.localName().equals("ns") && info.prefix == null) {
				info.prefix = child.attr("prefix");
			} else if (child.localName().equals("input") && child.attr("name") != null) {
				String value = child.attr("default") != null ? child.attr("default") : child.attr("def");
				if (value != null) {
					info.defaults.put(child.attr("name").toLowerCase().replaceAll("#$", ""), value);
				}
			}
			readInfo(child, info);
		}
	}

	/** The operation that a name stands for, made with its no-argument constructor. */
	public static RSBOperation operation(String op) throws RSBException {
		for (String[] p : packages) {
			if (op.regionMatches(true, 0, p[0], 0, p[0].length()) && op.length() > p[0].length()) {
				try {
					Class<?> c = Class.forName(p[1] + op.substring(p[0].length()));
					return (RSBOperation)c.getDeclaredConstructor().newInstance();
				} catch (ClassNotFoundException e) {
					break;
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new RSBException("500", "Unable to create the operation " + op + ": " + Util.getMessage(e));
				}
			}
		}
		throw new RSBException("500", "Unknown operation: " + op);
	}

	public RSBItem createItem() {
		return new ScriptItem();
	}

	public RSBItem getInputItem() {
		return input;
	}

	public String getInput(String name) throws RSBException {
		String value = input.getAttr(name);
		return value != null ? value : info.defaults.get(name.toLowerCase());
	}

	public String getInput(String name, int index) throws RSBException {
		String value = input.getAttr(name, index);
		return value != null || index != 0 ? value : info.defaults.get(name.toLowerCase());
	}

	public int getInputCount(String name) throws RSBException {
		return input.getAttrCount(name);
	}

	public RSBItem getOutputItem() {
		return current;
	}

	/** Sets an output of the current item, under "prefix:name" when info() declares an ns prefix. */
	public void setOutput(String name, String value) throws RSBException {
		current.setAttr(info.prefix != null && name.indexOf(':') < 0 ? info.prefix + ":" + name : name, value);
	}

	public void pushItem() throws RSBException {
		RSBItem item = current;
		current = new ScriptItem();
		if (filter != null) {
			for (String name : item.listAttrs()) {
				if (!Util.wildcardMatch(filter, name)) {
					item.clearAttrs(name);
				}
			}
		}
		if (output != null) {
			output.copyFrom(item);
		}
		if (callback != null) {
			callback.fireItem(item);
		}
	}

	/** Pushes as pushItem(); the title and description are not kept. */
	public void pushItem(String title, String description) throws RSBException {
		pushItem();
	}

	public Object getService(String name) {
		return "language.service".equalsIgnoreCase(name) ? service : null;
	}

	public LanguageService getQueryService() {
		return service;
	}

	public LanguageService getLanguageService() {
		return service;
	}

	public void call(String op, RSBItem input) throws RSBException {
		call(op, input, null, null, null);
	}

	public void call(String op, RSBItem input, RSBCallback callback) throws RSBException {
		call(op, input, callback, null, null);
	}

	/** Runs the operation with input as its input item; each item it pushes goes to callback before this returns. */
	public void call(String op, RSBItem input, RSBCallback callback, RSBItem output, String filter) throws RSBException {
		RSBOperation operation = operation(op);
		operation.exec(new ScriptContext(service, operation.info(), input, callback, output, filter));
	}
}
