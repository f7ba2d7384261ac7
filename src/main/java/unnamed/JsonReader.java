package unnamed;

/**
 * Reads the characters of a JSON text for JsonObject and JsonArray.
 */
public final class JsonReader {

    private final String text;
    private int index;

    public JsonReader(String text) {
        this.text = text;
        this.index = 0;
    }

    /**
     * Steps back one character, so the last one read is read again.
     */
    public final void back() {
        if (this.index > 0) {
            this.index--;
        }
    }

    private char next() {
        if (this.index < this.text.length()) {
            return this.text.charAt(this.index++);
        }
        // The end counts as one character, so back() after it stays at the end.
        this.index = this.text.length() + 1;
        return 0;
    }

    /**
     * Returns the next character that is not white space, or 0 at the end of the text.
     */
    public final char nextChar() {
        while (true) {
            char c = this.next();
            if (c == 0 || c > ' ') {
                return c;
            }
        }
    }

    private String nextString(char quote) throws ParseException {
        StringBuffer buffer = new StringBuffer();
        while (true) {
            char c = this.next();
            switch (c) {
                case 0:
                case '\n':
                case '\r':
                    throw this.syntaxError("Unterminated string");
                case '\\':
                    c = this.next();
                    switch (c) {
                        case 'b':
                            buffer.append('\b');
                            break;
                        case 't':
                            buffer.append('\t');
                            break;
                        case 'n':
                            buffer.append('\n');
                            break;
                        case 'f':
                            buffer.append('\f');
                            break;
                        case 'r':
                            buffer.append('\r');
                            break;
                        case 'u':
                            if (this.index + 4 > this.text.length()) {
                                throw this.syntaxError("Bad unicode escape");
                            }
                            try {
                                buffer.append((char) Integer.parseInt(this.text.substring(this.index, this.index + 4), 16));
                            } catch (NumberFormatException e) {
                                throw this.syntaxError("Bad unicode escape");
                            }
                            this.index += 4;
                            break;
                        case '"':
                        case '\'':
                        case '\\':
                        case '/':
                            buffer.append(c);
                            break;
                        default:
                            throw this.syntaxError("Illegal escape");
                    }
                    break;
                default:
                    if (c == quote) {
                        return buffer.toString();
                    }
                    buffer.append(c);
            }
        }
    }

    /**
     * Reads the next value: a string, a JsonObject, a JsonArray, a number (Integer, Long or
     * Double), Boolean.TRUE/FALSE or JsonObject.NULL.
     */
    public final Object nextValue() throws ParseException {
        char c = this.nextChar();
        switch (c) {
            case '"':
                return this.nextString(c);
            case '{':
                this.back();
                return new JsonObject(this);
            case '[':
                this.back();
                return new JsonArray(this);
        }

        StringBuffer buffer = new StringBuffer();
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            buffer.append(c);
            c = this.next();
        }
        this.back();

        String word = buffer.toString().trim();
        if (word.length() == 0) {
            throw this.syntaxError("Missing value");
        }
        if (word.equals("true")) {
            return Boolean.TRUE;
        }
        if (word.equals("false")) {
            return Boolean.FALSE;
        }
        if (word.equals("null")) {
            return JsonObject.NULL;
        }
        char first = word.charAt(0);
        if (first == '-' || (first >= '0' && first <= '9')) {
            try {
                if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0) {
                    return Double.valueOf(word);
                }
                long value = Long.parseLong(word);
                if (value == (int) value) {
                    return new Integer((int) value);
                }
                return new Long(value);
            } catch (NumberFormatException e) {
            }
        }
        throw this.syntaxError("Bad value '" + word + "'");
    }

    public final ParseException syntaxError(String message) {
        return new ParseException(message + " at character " + Math.min(this.index, this.text.length()));
    }
}
