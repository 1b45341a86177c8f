package CyleLia;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import belvomex.netsuite.RSBContext;
import belvomex.netsuite.RSBItem;
import belvomex.netsuite.RSBLanguageService;

/**
 * The static helpers of the runtime and its operations: text, booleans, numbers, XML escaping,
 * item copies and files. Utils, CoreUtil, CoreUtils, StringUtil, TextUtil and netsuitecore.Util
 * are the same class under the names the files call.
 */
public class Util {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	/** true/yes/on/1 and false/no/off/0, in any case; anything else gives def. */
	public static boolean toBoolean(String s, boolean def) {
		if (s == null) {
			return def;
		}
		String v = s.trim().toLowerCase();
		if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
			return true;
		}
		if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
			return false;
		}
		return def;
	}

	public static boolean parseBoolean(String s, boolean def) {
		return toBoolean(s, def);
	}

	public static boolean normalizeBoolean(String s, boolean def) {
		return toBoolean(s, def);
	}

	/** A decimal int; anything else (also "3.5") throws NumberFormatException. */
	public static int toInt(String s) {
		if (s == null) {
			throw new NumberFormatException("null");
		}
		return Integer.parseInt(s.trim());
	}

	public static int parseInt(String s) {
		return toInt(s);
	}

	/** True for integers and decimals such as "-3", "3.5" or "1e3". */
	public static boolean isNumeric(String s) {
		return s != null && s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	}

	/** Null-safe: null gives "". */
	public static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	/** Splits on the literal separator (never a regex), keeping empty parts; null gives no parts. */
	public static String[] split(String s, String sep) {
		List<String> parts = new ArrayList<String>();
		if (s == null) {
			return new String[0];
		}
		int start = 0;
		int at;
		while (sep.length() > 0 && (at = s.indexOf(sep, start)) >= 0) {
			parts.add(s.substring(start, at));
			start = at + sep.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/** Escapes &amp; &lt; &gt; &quot; &apos; for element text and attribute values; null gives "". */
	public static String xmlEncode(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeXml(String s) {
		return xmlEncode(s);
	}

	/** Undoes xmlEncode, and decodes numeric character references. */
	public static String unescape(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end > i) {
				String ent = s.substring(i + 1, end);
				String rep = null;
				if (ent.equals("amp")) rep = "&";
				else if (ent.equals("lt")) rep = "<";
				else if (ent.equals("gt")) rep = ">";
				else if (ent.equals("quot")) rep = "\"";
				else if (ent.equals("apos")) rep = "'";
				else if (ent.matches("#[0-9]+")) rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
				else if (ent.matches("#[xX][0-9a-fA-F]+")) rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
				if (rep != null) {
					sb.append(rep);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** Decodes the escapes of a JSON string body (\" \\ \/ \b \f \n \r \t \\uXXXX). */
	public static String unescapeJson(String s) {
		if (s == null || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				sb.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
				break;
			default: sb.append(n);
			}
		}
		return sb.toString();
	}

	/** The message of an exception, or its class name when it has none. */
	public static String getMessage(Throwable e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}

	public static String getErrorMessage(Throwable e) {
		return getMessage(e);
	}

	public static String errorMessage(Throwable e) {
		return getMessage(e);
	}

	public static String decode(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Decodes with the named charset; an unknown name throws IllegalArgumentException. */
	public static String decode(byte[] bytes, String charset) {
		return new String(bytes, Charset.forName(charset));
	}

	/**
	 * Copies every attribute of src, with all its values, onto dst. The values replace dst's
	 * values of the same name, or are added after them when append is true.
	 */
	public static void copyAttrs(RSBItem src, RSBItem dst, boolean append) {
		for (String name : src.listAttrs()) {
			if (!append) {
				dst.clearAttrs(name);
			}
			int start = dst.getAttrCount(name);
			for (int i = 0; i < src.getAttrCount(name); i++) {
				dst.setAttr(name, src.getAttr(name, i), start + i);
			}
		}
	}

	public static void copyItem(RSBItem src, RSBItem dst, boolean append) {
		copyAttrs(src, dst, append);
	}

	/** The name under which a row item holds the value of a column: the column name, lower-cased. */
	public static String toAttrName(String columnName) {
		return columnName == null ? null : columnName.toLowerCase();
	}

	/** The attribute value of an XML text: the text itself ("" for null). */
	public static String toAttrValue(String text) {
		return text == null ? "" : text;
	}

	/** Drops every character that is not a letter, a digit or '_': "Sales Rep." gives "SalesRep". */
	public static String toSimpleName(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '_') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Replaces every character that is not a letter, a digit or '_' by '_': "My Search" gives "My_Search". */
	public static String toSafeName(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
		}
		return sb.toString();
	}

	/** The host label of a data center name, e.g. " NA1 " gives "na1". */
	public static String toHostPart(String dataCenter) {
		return dataCenter.trim().toLowerCase().replaceAll("[^a-z0-9-]", "");
	}

	/** Parses a date or date-time as DateTimeValue does; unparsable text throws DateTimeParseException. */
	public static DateTimeValue parseDate(String s, DateOptions options) {
		return DateTimeValue.parse(s, options);
	}

	// Paths: the files build them with '\' separators; on this system '\' is read as a separator.

	private static File file(String path) {
		return new File(File.separatorChar == '/' ? path.replace('\\', '/') : path);
	}

	public static boolean exists(String path) {
		return file(path).exists();
	}

	public static boolean directoryExists(String path) {
		return file(path).isDirectory();
	}

	/** Creates the directory and its parents; throws UncheckedIOException when that fails. */
	public static void createDirectory(String path) {
		try {
			Files.createDirectories(file(path).toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getFullPath(String path) {
		return file(path).getAbsolutePath();
	}

	/** The path without its last part: "a\b\" and "a\b\c" give "a\b" and "a\b" with this system's separator. */
	public static String getDirectoryName(String path) {
		String p = File.separatorChar == '/' ? path.replace('\\', '/') : path;
		int at = p.lastIndexOf(File.separatorChar);
		return at < 0 ? "" : p.substring(0, at);
	}

	/** The paths of the files in dir whose names match the pattern (* and ?, case-insensitive); none when dir is missing. */
	public static String[] findFiles(String dir, String pattern) {
		File[] files = file(dir).listFiles();
		List<String> found = new ArrayList<String>();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && wildcardMatch(pattern, f.getName())) {
					found.add(f.getPath());
				}
			}
		}
		return found.toArray(new String[0]);
	}

	public static String[] listFiles(String dir, String pattern) {
		return findFiles(dir, pattern);
	}

	public static String[] getFiles(String dir, String pattern) {
		return findFiles(dir, pattern);
	}

	/** The UTF-8 text of a file; throws UncheckedIOException when it can't be read. */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes content (UTF-8) to the file, replacing it. */
	public static void writeFile(String content, String path) {
		try {
			Files.write(file(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes content to fileName; a relative name is resolved against the connection's Location.
	 * With append the content is added at the end of an existing file.
	 */
	public static void writeFile(RSBContext context, String content, String fileName, boolean append) {
		File f = file(fileName);
		if (!f.isAbsolute()) {
			RSBLanguageService ls = (RSBLanguageService)context.getService("language.service");
			String location = ls == null ? null : ls.getItem("_connection").getAttr("location");
			if (!isEmpty(location)) {
				f = new File(file(location), f.getPath());
			}
		}
		try {
			if (append) {
				Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} else {
				Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Case-insensitive match of a name against a pattern with '*' (any run) and '?' (one character). */
	public static boolean wildcardMatch(String pattern, String name) {
		String p = pattern.toLowerCase();
		String n = name.toLowerCase();
		int pi = 0, ni = 0, star = -1, mark = 0;
		while (ni < n.length()) {
			if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == n.charAt(ni))) {
				pi++;
				ni++;
			} else if (pi < p.length() && p.charAt(pi) == '*') {
				star = pi++;
				mark = ni;
			} else if (star >= 0) {
				pi = star + 1;
				ni = ++mark;
			} else {
				return false;
			}
		}
		while (pi < p.length() && p.charAt(pi) == '*') {
			pi++;
		}
		return pi == p.length();
	}
}
