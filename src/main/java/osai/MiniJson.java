/*
 * A small JSON reader and writer helper for CLDC: parse gives Hashtable for objects, Vector for
 * arrays, String, Boolean, Long for whole numbers and Double for the others; a JSON null is left
 * out. The lookups take the short key the server sends in compact mode first, then the long key.
 */
package osai;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A parser instance reads one text once through the cursor pos; only parse creates one, and the
 * static helpers read the Hashtable and Vector trees it returns.
 */
public final class MiniJson {
    private final String text;
    /**
     * Index of the next unread character; each reader moves it past what it consumed, and error
     * reports it.
     */
    private int pos = 0;

    private MiniJson(String text) {
        this.text = text;
    }

    /**
     * Throws IllegalArgumentException on text that is not JSON.
     */
    public static Object parse(String text) {
        MiniJson p = new MiniJson(text);
        Object value = p.readValue();
        // Only whitespace may follow the value: "{} x" stops at pos 3 and fails as Bad JSON at 3.
        p.skipSpace();
        if (p.pos < text.length()) throw p.error();
        return value;
    }

    /**
     * Makes text safe inside a JSON string literal: quotes, backslashes and control characters
     * are escaped.
     */
    public static String escape(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // Any other control character becomes a backslash-u escape with four hex
                    // digits: 0x1 gives "1", padded with three zeros.
                    if (c < 0x20) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; k++) sb.append('0');
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private static Object get(Hashtable h, String shortKey, String longKey) {
        if (h == null) return null;
        Object v = h.get(shortKey);
        // The short key wins whenever it is present; since parse never stores nulls, a null here
        // means neither key was sent.
        return v != null ? v : h.get(longKey);
    }

    /**
     * A number or boolean gives its JSON text, so an id of 7 gives "7".
     */
    public static String str(Hashtable h, String shortKey, String longKey, String def) {
        Object v = get(h, shortKey, longKey);
        // Objects and arrays give def rather than their toString text.
        if (v == null || v instanceof Hashtable || v instanceof Vector) return def;
        return v.toString();
    }

    public static int num(Hashtable h, String shortKey, String longKey, int def) {
        Object v = get(h, shortKey, longKey);
        if (v instanceof Long) return (int) ((Long) v).longValue();
        // A fraction is cut toward zero, so 2.9 gives 2.
        if (v instanceof Double) return (int) ((Double) v).doubleValue();
        return def;
    }

    public static boolean bool(Hashtable h, String shortKey, String longKey, boolean def) {
        Object v = get(h, shortKey, longKey);
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : def;
    }

    /**
     * An amount as text: 2.5 gives "2.5", and a string such as "1.50" is kept as sent.
     */
    public static String decStr(Hashtable h, String shortKey, String longKey, String def) {
        return str(h, shortKey, longKey, def);
    }

    public static Hashtable obj(Hashtable h, String shortKey, String longKey) {
        Object v = get(h, shortKey, longKey);
        return v instanceof Hashtable ? (Hashtable) v : null;
    }

    public static Vector arr(Hashtable h, String shortKey, String longKey) {
        Object v = get(h, shortKey, longKey);
        return v instanceof Vector ? (Vector) v : null;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Bad JSON at " + pos);
    }

    private void skipSpace() {
        while (pos < text.length() && text.charAt(pos) <= ' ') pos++;
    }

    private char next() {
        // Running off the end throws the parse error, so unclosed strings, objects and arrays fail
        // with Bad JSON rather than an index exception.
        if (pos >= text.length()) throw error();
        return text.charAt(pos++);
    }

    private void expectWord(String word) {
        // A partial word such as "tru" fails here; extra letters after a full word are caught by
        // the separator or trailing check that follows.
        if (!text.startsWith(word, pos)) throw error();
        pos += word.length();
    }

    private Object readValue() {
        skipSpace();
        if (pos >= text.length()) throw error();
        char c = text.charAt(pos);
        switch (c) {
            case '{': return readObject();
            case '[': return readArray();
            case '"': pos++; return readString();
            case 't': expectWord("true"); return Boolean.TRUE;
            case 'f': expectWord("false"); return Boolean.FALSE;
            case 'n': expectWord("null"); return null;
            // Anything else goes to readNumber; a character it cannot use leaves an empty string,
            // which fails parsing and throws the error.
            default: return readNumber();
        }
    }

    private Hashtable readObject() {
        Hashtable h = new Hashtable();
        pos++;
        skipSpace();
        // Only an object empty from the start may close here; after a comma the loop demands a
        // key, so {"a":1,} fails.
        if (pos < text.length() && text.charAt(pos) == '}') {
            pos++;
            return h;
        }
        while (true) {
            skipSpace();
            if (next() != '"') throw error();
            String key = readString();
            skipSpace();
            if (next() != ':') throw error();
            Object value = readValue();
            // Dropping null members makes a null and a missing key look alike to the lookups.
            if (value != null) h.put(key, value);
            skipSpace();
            char c = next();
            if (c == '}') return h;
            if (c != ',') throw error();
        }
    }

    private Vector readArray() {
        Vector v = new Vector();
        pos++;
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == ']') {
            pos++;
            return v;
        }
        while (true) {
            Object value = readValue();
            // Nulls are dropped here too, which shifts later indexes: [1,null,2] gives two
            // elements.
            if (value != null) v.addElement(value);
            skipSpace();
            char c = next();
            if (c == ']') return v;
            if (c != ',') throw error();
        }
    }

    // Reads up to the closing quote; the opening quote is already consumed.
    private String readString() {
        StringBuffer sb = new StringBuffer();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = next();
            // After a backslash, an escaped quote, backslash or slash falls to default and is kept
            // as the character itself.
            switch (c) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > text.length()) throw error();
                    try {
                        // The four characters after u are read as hex, so 0041 gives 'A'; a short
                        // tail or non-hex digits throw the parse error.
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error();
                    }
                    pos += 4;
                    break;
                default: sb.append(c); break;
            }
        }
    }

    private Object readNumber() {
        int start = pos;
        boolean whole = true;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // The scan accepts digits, signs, dots and exponents in any order and leaves checking
            // to the parse below; any dot or e makes a Double, so 42 gives Long 42 and 1e3 gives
            // Double 1000.0.
            if (c == '.' || c == 'e' || c == 'E') {
                whole = false;
            } else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
                break;
            }
            pos++;
        }
        String s = text.substring(start, pos);
        try {
            // Malformed text such as "1-2", or a whole number past the long range, throws
            // NumberFormatException, which becomes the parse error.
            return whole ? (Object) new Long(Long.parseLong(s)) : new Double(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            throw error();
        }
    }
}
