package unnamed;

import java.util.Vector;

public final class ArgParser extends Item2 {

    // interal pointer for object fields
    private int position;

    // flag set when the header carries a two-letter code
    private boolean hasAttributes;

    // first letter of the header code, 'a' based
    private int nestingDepth;

    // second letter of the header code, 1 based
    private int numericValue;

    // this constructor can parse simple message with only one command
    public ArgParser(String request) {
        super(request, (short) 0);
        attributes = new Vector<>();
        items = new Vector<>();

        try {
            int firstSpace = request.indexOf(' ');
            String header = request.substring(0, firstSpace);

            text = request.substring(firstSpace + 1);
            // leave the reader on begining of data (indx = 0)
            position = 0;
            parseHeader(header);
            if (!hasAttributes) {
                skipSeparators();
            }
        } catch (Exception e) {

        }
    }

    // method returns status of current multiparser
    public final boolean isComplete() {
        return hasAttributes;
    }

    public final int getIndex() {
        return nestingDepth;
    }

    public final int getCount() {
        return numericValue;
    }

    // Method adding new string fragment to the argument string
    // fragment should not contain AMP separator (&) separating
    // conjested attribute,parameter tags
    public final void append(Item2 sarg, boolean checkForTokens) {
        text = new StringBuffer().append(text).append(sarg.text).toString();
        if (checkForTokens) {
            skipSeparators();
        }
    }

    public final void skipSeparators() {
        do {
            if (!parseNextPair()) break;
            if (hasMoreChars()) {
                char sep = readChar(false);
                if (sep == ' ' || sep == '&' || sep == ',') {
                    if (sep == ',') position++;
                } else {
                    break;
                }
            }
        } while (true);
    }

    // Method implementing simple functionality as next' method in Iterator class.
    // It decomposes large statements divided by single &' separator
    public final Item2 nextPair() {
        if (text != null) {
            int splitter = 0;
            // searching for splitters | position advanced in forward direction
            boolean separatorFound = false;
            while (hasMoreChars()) {
                char character = readChar(true);
                if (character == '&') {
                    separatorFound = true;
                    break;
                }
            }
            if (separatorFound) {
                String valid = text.substring(position).trim();
                if (valid.length() > 0) {
                    return new ArgParser(valid);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public final String getDigits() {
        return digits;
    }

    // Method getting session Indentification number of current transmission
    public final String getSi() {
        if (sessionId == null) {
            sessionId = (String) getAttr("SI");
        }
        return sessionId;
    }

    //--------------------------------------------------
    // PRIVATE METHODS
    // All methods specified below are used internally
    // by class and it is not advised to use them
    // in external code
    //--------------------------------------------------

    // Method returning true if there are characters left in text
    private final boolean hasMoreChars() {
        if (position < text.length()) {
            return true;
        } else {
            return false;
        }

    }

    // Function reads single letter with or without advancing the
    // position pointer
    private final char readChar(boolean forward) {
        char ch = text.charAt(position);
        if (forward) {
            position++;
        }
        return ch;
    }

    // Method parsing header of protocol of form WV and new wave versions eg. WV12
    private final void parseHeader(String headerText) {
        // 2-4 wave numer (11,12 etc.) currently not used
        String waveVersion = headerText.substring(2, 4);
        // 4-6 language code
        langCode = headerText.substring(4, 6);

        // 6-<eol> digits and a two-letter code
        digits = new String();
        String indx = new String();
        char curr;
        for (int i = 6; i < headerText.length(); i++) {
            curr = headerText.charAt(i);
            if (Character.isDigit(curr)) {
                digits = new StringBuffer().append(digits).append(curr).toString();
            } else {
                indx = new StringBuffer().append(indx).append(curr).toString();
            }
        }
        if (indx.length() == 2) {
            this.hasAttributes = true;
            indx = indx.toLowerCase();
            nestingDepth = (((byte) indx.charAt(0)) - ((byte) 'a'));
            numericValue = (((byte) indx.charAt(1)) - ((byte) 'a'));
            numericValue++;
        }
    }

    // Methods gets single pair <x=y> from text ,we expect that propper header is parsed
    private final boolean parseNextPair() {
        String key;

        // jesli po spacji jest AMP to konczymy poniewaz pomijamy polaczenia atrybutow
        // tzn spacja nie poprzedzona przecinkiem i obslugujaca atrybuty
        key = readKey();
        if (key == null) {
            return false;
        }

        setAttr(key, parseValue());
        return true;
    }

    // method reads an attribute key from input stream
    // return value is null if function encountered ampersend sign
    private final String readKey() {
        String key = new String();

        while (hasMoreChars()) {
            char curr = readChar(false);
            if (curr != ' ') {
                if (curr == '=') {
                    position++;
                    return key;
                } else if (curr == '&') {
                    return null;
                }
                key = new StringBuffer().append(key).append(curr).toString();
            }
            position++;
        }
        return null;
    }

    // method reads a whole list surrounded by paranthesis
    private final Object parseList() {
        Vector list = new Vector();
        Object val;
        char ch;
        position++;
        do {
            val = parseValue();
            list.addElement(val);
            if (hasMoreChars()) {
                ch = readChar(true);
            } else {
                return null;
            }
        } while (ch != ')');
        return list;
    }

    // method reads a single value which is bounded by comma ',' or
    // ended with space ' ' or right paranthesis ')' or AMP sign '&'
    private final Object parseValue() {
        String value = new String();

        if (!hasMoreChars()) {
            return "";
        }
        char ch = readChar(false);

        if (ch == '(') {
            return parseList();
        } else if (ch == '\"') {
            return parseQuoted();
        } else {
            while (hasMoreChars()) {
                char curr = readChar(false);
                if (curr == ',' || curr == ' ' || curr == ')' || curr == '&') {
                    return value;
                }
                value = new StringBuffer().append(value).append(curr).toString();
                // step/skip this char
                position++;
            }
        }
        return value;
    }

    // Gets the value string from QuotedStrings
    private final String parseQuoted() {
        String value = new String();

        // skip character '"'
        position++;
        while (hasMoreChars()) {
            char curr = readChar(true);
            if (curr == '\"') {
                if (hasMoreChars()) {
                    char lookahead = readChar(false);
                    if (lookahead == '\"') {
                        position++;
                        value = new StringBuffer()
                                .append(value).append(curr).toString();
                        continue;
                    }
                }
                return value;
            }
            value = new StringBuffer().append(value).append(curr).toString();
        }
        return null;
    }
}
