package unnamed;

import java.util.Vector;

/**
 * An ordered list of JSON values.
 */
public final class JsonArray {

    private Vector values;

    public JsonArray() {
    	this.values = new Vector();
    }

    public JsonArray(JsonReader parser) throws ParseException {
        this();
        char ch = parser.nextChar();
        if (ch != '[') {
            throw parser.syntaxError("A JSONArray text must start with '['");
        }

        // "[]" returns with no elements.
        ch = parser.nextChar();
        if (ch == ']') {
            return;
        }
        parser.back();
        
        while (true) {
            // A comma where a value belongs adds null, e.g. "[1,,2]" gives 1, null, 2.
            if (parser.nextChar() == ',') {
                parser.back();
                this.values.addElement(null);
            } else {
                parser.back();
                this.values.addElement(parser.nextValue());
            }
            
            switch (parser.nextChar()) {
                case ',':
                // A semicolon separates values like a comma. A separator right before ']' ends the
                // array without adding null, so "[1,]" has one element.
                case ';':
                    if (parser.nextChar() == ']') {
                        return;
                    }
                    parser.back();
                    break;
                case ']':
                    return;
                default:
                    throw parser.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    // ==================== Value Getters ====================

    /**
     * Retrieves the value at the specified index.
     * Throws if the index is invalid or the value is null.
     */
    private Object getValue(int index) throws ParseException {
        Object value = index >= 0 && index < this.values.size() 
            ? this.values.elementAt(index) 
            : null;
        
        // Null elements, such as those added for elided values, throw the same "not found" error
        // as an index out of range.
        if (value == null) {
            throw new ParseException("JSONArray[" + index + "] not found.");
        }
        return value;
    }

    /**
     * Gets a JSON object at the specified index.
     */
    public final JsonObject getJsonObject(int index) throws ParseException {
        Object value = this.getValue(index);
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        throw new ParseException("JSONArray[" + index + "] is not a JSONObject.");
    }

    /**
     * Gets a string value at the specified index.
     */
    public final String getString(int index) throws ParseException {
        return this.getValue(index).toString();
    }

    // ==================== Serialization ====================

    /**
     * Joins all values with the specified separator.
     */
    private String join(String separator) throws ParseException {
        int length = this.values.size();
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i < length; ++i) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(JsonObject.valueToString(this.values.elementAt(i)));
        }
        
        return buffer.toString();
    }

    /**
     * Returns the number of elements in the array.
     */
    public final int length() {
        return this.values.size();
    }

    /**
     * Appends a value to the array.
     */
    public final JsonArray put(Object value) {
    	this.values.addElement(value);
        return this;
    }

    // ==================== String Representation ====================

    public final String toString() {
        try {
            return '[' + this.join(",") + ']';
        } catch (Exception ex) {
            // Returns null instead of a string when serializing any value throws.
            return null;
        }
    }
}
