package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An unordered set of JSON name/value pairs, read from a reply or built for a request body.
 */
public final class JsonObject {

    /**
     * The JSON null value; a Hashtable cannot hold Java null.
     */
    public static final Object NULL = new Object() {
        public final String toString() {
            return "null";
        }
    };

    private Hashtable map;

    public JsonObject() {
        this.map = new Hashtable();
    }

    public JsonObject(JsonReader parser) throws ParseException {
        this();
        this.read(parser);
    }

    /**
     * Parses a whole reply; anything but white space after the object is an error.
     */
    public JsonObject(String text) throws ParseException {
        this();
        JsonReader parser = new JsonReader(text);
        this.read(parser);
        if (parser.nextChar() != 0) {
            throw parser.syntaxError("Text after the end of the object");
        }
    }

    private void read(JsonReader parser) throws ParseException {
        if (parser.nextChar() != '{') {
            throw parser.syntaxError("A JSONObject text must begin with '{'");
        }
        char c = parser.nextChar();
        if (c == '}') {
            return;
        }
        parser.back();
        while (true) {
            if (parser.nextChar() != '"') {
                throw parser.syntaxError("Expected a quoted key");
            }
            parser.back();
            String key = parser.nextValue().toString();
            if (parser.nextChar() != ':') {
                throw parser.syntaxError("Expected a ':' after a key");
            }
            this.map.put(key, parser.nextValue());
            switch (parser.nextChar()) {
                case ',':
                    break;
                case '}':
                    return;
                default:
                    throw parser.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    private Object get(String key) throws ParseException {
        Object value = this.map.get(key);
        if (value == null) {
            throw new ParseException("JSONObject[" + quote(key) + "] not found.");
        }
        return value;
    }

    public final boolean has(String key) {
        return this.map.containsKey(key);
    }

    public final Enumeration keys() {
        return this.map.keys();
    }

    /**
     * Any value as text: numbers and booleans are converted, JSON null gives "null".
     */
    public final String getString(String key) throws ParseException {
        return this.get(key).toString();
    }

    /**
     * A number, or a string holding one (replies carry some counts as strings).
     */
    public final int getInt(String key) throws ParseException {
        Object value = this.get(key);
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof Long) {
            return (int) ((Long) value).longValue();
        }
        if (value instanceof Double) {
            return (int) ((Double) value).doubleValue();
        }
        try {
            if (value instanceof String) {
                return Integer.parseInt(((String) value).trim());
            }
        } catch (NumberFormatException e) {
        }
        throw new ParseException("JSONObject[" + quote(key) + "] is not a number.");
    }

    public final JsonObject getObject(String key) throws ParseException {
        Object value = this.get(key);
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        throw new ParseException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    public final JsonArray getArray(String key) throws ParseException {
        Object value = this.get(key);
        if (value instanceof JsonArray) {
            return (JsonArray) value;
        }
        throw new ParseException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    /**
     * Stores a String, Integer, Boolean, JsonObject or JsonArray; null stores JSON null.
     */
    public final JsonObject put(String key, Object value) {
        this.map.put(key, value == null ? NULL : value);
        return this;
    }

    static String quote(String text) {
        StringBuffer buffer = new StringBuffer(text.length() + 2);
        buffer.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    buffer.append('\\').append(c);
                    break;
                case '/':
                    // "</" is escaped so a body never closes a script tag.
                    if (i > 0 && text.charAt(i - 1) == '<') {
                        buffer.append('\\');
                    }
                    buffer.append(c);
                    break;
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\t':
                    buffer.append("\\t");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\f':
                    buffer.append("\\f");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        String hex = Integer.toHexString(c);
                        buffer.append("\\u").append("0000".substring(hex.length())).append(hex);
                    } else {
                        buffer.append(c);
                    }
            }
        }
        return buffer.append('"').toString();
    }

    /**
     * The JSON text of a value: strings quoted, objects and arrays as their own text.
     */
    static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return quote((String) value);
        }
        return value.toString();
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer("{");
        for (Enumeration e = this.map.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (buffer.length() > 1) {
                buffer.append(',');
            }
            buffer.append(quote(key)).append(':').append(valueToString(this.map.get(key)));
        }
        return buffer.append('}').toString();
    }
}
