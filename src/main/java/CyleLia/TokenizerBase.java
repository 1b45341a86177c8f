package CyleLia;

/**
 * Splits a value template such as "a [item.attr | def('x')] b" into tokens: TEXT outside the
 * brackets; inside them WORD (item.attr, def), STRING (a quoted argument, '' or "" for the quote
 * itself) and SYMBOL ([ ] | ( ) ,).
 */
public class TokenizerBase {
	public static final int EOF = 0;
	public static final int TEXT = 1;
	public static final int WORD = 2;
	public static final int STRING = 3;
	public static final int SYMBOL = 4;

	private String text = "";
	private int pos;
	private int depth;
	private int type;
	private String value;

	/** The tokenizer of script value templates. */
	public static TokenizerBase forScript(String text) {
		TokenizerBase t = new ScriptTokenizer();
		t.setText(text);
		return t;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		pos = 0;
		depth = 0;
	}

	/** Reads the next token and returns its type. */
	public int next() {
		value = "";
		if (pos >= text.length()) {
			return type = EOF;
		}
		if (depth == 0) {
			int open = text.indexOf('[', pos);
			if (open != pos) {
				int end = open < 0 ? text.length() : open;
				value = text.substring(pos, end);
				pos = end;
				return type = TEXT;
			}
		}
		while (Character.isWhitespace(text.charAt(pos))) {
			if (++pos >= text.length()) {
				return type = EOF;
			}
		}
		char c = text.charAt(pos);
		if ("[]|(),".indexOf(c) >= 0) {
			depth += c == '[' ? 1 : c == ']' ? -1 : 0;
			value = String.valueOf(c);
			pos++;
			return type = SYMBOL;
		}
		if (c == '\'' || c == '"') {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (pos < text.length()) {
				char d = text.charAt(pos++);
				if (d == c) {
					if (pos < text.length() && text.charAt(pos) == c) {
						pos++;
					} else {
						break;
					}
				}
				sb.append(d);
			}
			value = sb.toString();
			return type = STRING;
		}
		int start = pos;
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "[]|(),'\"".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		value = text.substring(start, pos);
		return type = WORD;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
