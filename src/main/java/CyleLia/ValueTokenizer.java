/*
 * Reads space-separated values one at a time from a cursor _p that stops at _e. Double-quoted
 * strings, balanced parentheses and literals prefixed by a brace count are each kept whole as one
 * value. With trimEnds, a leading '(' and a trailing ')' are excluded first. Any index overrun
 * ends reading and yields an empty value.
 */
package CyleLia;

class ValueTokenizer {
	private String _t;
	private int _p = 0;
	private int _e;
	ValueTokenizer(String text) {
		this(text, false);
	}
	ValueTokenizer(String text, boolean trimEnds) {
		_t = text;		_e = text.length();
		if(trimEnds && _e > 0) {
			if(text.charAt(0) == '(')
				_p++;
			if(text.charAt(_e - 1) == ')')
				_e--;			
		}
	}
	String readToken() {
		return readValue(true);
	}
	
	String readValue(boolean skipQuoted) {
		if(!hasMore())
			return "";
		String ret;
		try {
			int start = _p;
			char c = _t.charAt(_p++);
			while(c == ' ')
				c = _t.charAt(_p++);
			start = _p - 1;
			if(c == '{') {
				int idx = _t.indexOf( '}', _p);
				int length = NumberParser.toInt(_t.substring(start+1, idx));
				// The count between the braces, read by NumberParser.toInt, gives how many
				// characters follow the CRLF after '}'. Exactly those characters are returned.
				_p = idx + 1 + "\r\n".length() + length;
				int end = _p;
				if(_p < _e && _t.charAt(_p) == ' ')
					_p++;
				return _t.substring(idx + 1 + "\r\n".length(), end);
			} else if(c == '"') {
				StringBuffer sb = new StringBuffer();
				// readQuoted returns the index of the closing quote, and +2 steps over that quote
				// and one separator. For "a b" c this yields a b and leaves _p on c.
				_p = readQuoted(_t, _p, sb) + 2; 
				ret = sb.toString();
			} else if(c == '(') {
				int depth = 1;
				while(_p < _e) {
					c = _t.charAt(_p++);
					switch(c) {
					case '"':
						// skip to the closing quote, past escaped ones
						_p = readQuoted(_t, _p, new StringBuffer()) + 1;
						continue;
					case '(':
						depth++; break;
					case ')':
						depth--; break;
					case '{':
						int idx = _t.indexOf('}', _p);
						int length = NumberParser.toInt(_t.substring(_p, idx));
						_p = idx + 1 + "\r\n".length() + length;
						continue;
					}
					if(depth == 0)
						break;
				}
				int end = _p;
				if(_p < _e && _t.charAt(_p) == ' ')
					_p++;
				return _t.substring(start, end);
			} else {
				// With no later space, indexOf gives -1, so _p becomes 0 and is then reset to
				// _e+1, which makes the token run to _e.
				_p = _t.indexOf(' ', _p) + 1;
				if(_p == 0)
					_p = _e + 1;
				ret = _t.substring(start, _p - 1);
			}
		} catch(IndexOutOfBoundsException ioobe) {
			_p = _e;
			return "";
		}
		return ret;
	}
	String readTrailingQuoted() {
		if(!hasMore())
			return "";
		try {
			int end = _t.lastIndexOf('"');
			int start = _t.lastIndexOf('"', end-1);
			// skip escaped quotes
			while(start > 0 && _t.charAt(start-1) == '\\')
				start = _t.lastIndexOf('"', start-1);
			return _t.substring(start+1, end);
		} catch(IndexOutOfBoundsException ioobe) {
			return "";
		}
	}
	/**
	 * Unescapes \" and \\ but keeps the backslash before any other character. Returns the index of
	 * the closing quote, or the text length when there is none.
	 */
	static int readQuoted(String text, int p, StringBuffer sb) {
		char c;
		for(;p < text.length(); p++) {
			c = text.charAt(p);
			if(c == '"')
				break;
			else if(c == '\\' && p < text.length()-1) {
				p++;
				char d = text.charAt(p);
				if(d == '"' || d == '\\') {
					c = d;
				} else {
					sb.append(c);
					c = d;
				}
			}
			sb.append(c);
		}
		return p;
	}
	/**
	 * With ignoreEnds, a quote or backslash at the first or last position is dropped instead of
	 * escaped, so an already-quoted value is not wrapped twice.
	 */
	static String quote(String text, boolean ignoreEnds) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if(c == '\\' || c == '"') {
				if(ignoreEnds && (i == 0 || i+1 == text.length()))
					continue;
				sb.append('\\');
			}
			sb.append(c);
		}
		return '"' + sb.toString() + '"';
	}
	boolean hasMore() {
		return _p < _e;
	}
}
