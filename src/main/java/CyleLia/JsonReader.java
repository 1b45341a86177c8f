/*
 * Parses a JSON text into a tree of spans over that text, then lets a caller select one node by
 * path and read its raw text or child count. parse builds the tree by recursive descent, with pos
 * as the cursor shared by every helper, and must run before the other public methods. setXPath
 * moves current, which getText and getChildCount then read.
 */
package CyleLia;

import java.util.ArrayList;

import belvomex.netsuite.RSBException;

/**
 * Reads a JSON text at a path: the root is "/json", "[n]" is the n-th element or member (1-based)
 * and a name is the member of that name, e.g. "/json/[1]/role/name". The text of a value is its
 * JSON text as written, so a string keeps its quotes and escapes; names are matched as written.
 */
public class JsonReader {
    private String json;
    private Value root;
    private Value current;
    private int pos;

    /** A value as the span [start, end) of the text; members and elements in order. */
    private static class Value {
        String name;
        int start;
        int end;
        ArrayList<Value> children = new ArrayList<Value>();
    }

    public void parse(String text) throws RSBException {
        json = text;
        pos = 0;
        try {
            // The root's name is never matched; setXPath checks the "json" step itself.
            root = value("json");
            skipSpace();
            if (pos != json.length())
                throw error("end of text");
        } catch (IndexOutOfBoundsException e) {
            throw error("more text");
        }
        current = root;
    }

    public void setXPath(String path) {
        if (root == null)
            throw new IllegalStateException("No JSON is parsed.");
        // A leading slash gives an empty first step, and split drops trailing empties, so
        // "/json/[1]/role" gives ["", "json", "[1]", "role"] and the walk starts at index 2.
        String[] steps = path.split("/");
        if (steps.length < 2 || !steps[0].isEmpty() || !steps[1].equals("json"))
            throw new IllegalArgumentException("A path starts with /json: " + path);
        Value at = root;
        for (int i = 2; i < steps.length; i++) {
            String step = steps[i];
            Value next = null;
            if (step.startsWith("[") && step.endsWith("]")) {
                // A non-number such as "[x]" throws NumberFormatException; an index out of range
                // leaves next null.
                int n = Integer.parseInt(step.substring(1, step.length() - 1));
                if (n >= 1 && n <= at.children.size())
                    next = at.children.get(n - 1);
            } else {
                for (Value child : at.children) {
                    // Array elements have null names, so a name step only matches object members;
                    // with duplicate names the first one wins.
                    if (step.equals(child.name)) {
                        next = child;
                        break;
                    }
                }
            }
            if (next == null)
                throw new IllegalArgumentException("No value at " + path);
            at = next;
        }
        // current changes only once the whole path resolves, so a failing path keeps the previous
        // selection.
        current = at;
    }

    public int getChildCount() {
        return current.children.size();
    }

    public String getText() {
        return json.substring(current.start, current.end);
    }

    private Value value(String name) throws RSBException {
        skipSpace();
        Value v = new Value();
        v.name = name;
        v.start = pos;
        char c = json.charAt(pos);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            pos++;
            skipSpace();
            if (json.charAt(pos) == close) {
                pos++;
            } else {
                while (true) {
                    String member = null;
                    if (c == '{') {
                        skipSpace();
                        int keyStart = pos;
                        string();
                        // The member name is the text between the quotes, with escapes kept as
                        // written.
                        member = json.substring(keyStart + 1, pos - 1);
                        skipSpace();
                        expect(':');
                    }
                    v.children.add(value(member));
                    skipSpace();
                    if (json.charAt(pos) == close) {
                        pos++;
                        break;
                    }
                    // A trailing comma, as in "[1,]", loops back into value, which sees an empty
                    // word and fails with "a value".
                    expect(',');
                }
            }
        } else if (c == '"') {
            string();
        } else {
            // The scan takes any mix of number and literal letters, then the check below rejects
            // partial words such as "nul"; "-1.5e3" passes.
            while (pos < json.length() && "-+.0123456789eEtruefalsn".indexOf(json.charAt(pos)) != -1)
                pos++;
            String word = json.substring(v.start, pos);
            if (!word.equals("true") && !word.equals("false") && !word.equals("null") && !word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?"))
                throw error("a value");
        }
        // end is exclusive and whitespace is skipped before start, so the span holds just the
        // value.
        v.end = pos;
        return v;
    }

    /** Skips a string, its escapes included. */
    private void string() throws RSBException {
        expect('"');
        // A backslash skips two characters, so an escaped quote does not end the string.
        while (json.charAt(pos) != '"')
            pos += json.charAt(pos) == '\\' ? 2 : 1;
        pos++;
    }

    private void expect(char c) throws RSBException {
        if (json.charAt(pos) != c)
            throw error("'" + c + "'");
        pos++;
    }

    private void skipSpace() {
        while (pos < json.length() && Character.isWhitespace(json.charAt(pos)))
            pos++;
    }

    private CoreException error(String expected) {
        return new CoreException("JSON error at position " + pos + ": expected " + expected + ".");
    }
}
