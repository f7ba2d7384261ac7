/*
 * Parses a text statement of the form "<indicator> <parameters>". The indicator carries a type
 * code, a digit run (kind) and optionally a two-letter code, and the parameters are key=value
 * pairs stored through putProperty. The constructor splits the input, parses the header, and reads
 * parameters only when no two-letter code was found. All parsing methods share the position cursor
 * over name, so save, parseValue and parseQuoted advance it in turn. copy then continues from
 * where save stopped and builds a parser for the next '&'-separated statement.
 */
package unnamed;

import java.util.Vector;

public final class StatementParser extends ResponseMessage
{
    private boolean hasCode; // set when the header carries a two-letter code
    private int codeRow;
    private int codeCol;
    private int position;

    /**
     * Input without a space makes the substring call throw; the exception is caught and the object
     * keeps only what was set before it.
     */
    public StatementParser(String input)
    {
        super(input, (short) 0);

        keys = new Vector();
        values = new Vector();

        try {
            //get indicator
            int spaceIdx = input.indexOf(' ');
            String indicator = input.substring(0, spaceIdx);
            name = input.substring(spaceIdx + 1);

            position = 0;
            parseHeader(indicator);

            // parameters are read only when the header has no two-letter code
            if (!hasCode)
                save();
        }
        catch (Exception ex)
        {
              return;
        }
    }

    public final boolean isSecure()
    {
        return hasCode;
    }

    public final int getIndex()
    {
        return codeRow;
    }

    public final int getCount()
    {
        return codeCol;
    }

    public final void assignFrom(ResponseMessage paramResponseMessage, boolean paramBoolean)
    {
        String str = new StringBuffer().append(name).append(paramResponseMessage.name).toString();
        name = str;
    }



    // reads key=value pairs separated by ' ', '&' or ','
    public final void save()
    {
        while (true)
        {
            String key = "";
            boolean found = false;

            // read the key up to '=', skipping spaces
            while (hasMore()) {
                char ch = readChar(false);

                // Spaces inside a key are dropped, so "A B=1" is stored under "AB".
                if (ch == ' ') {
                    position++;
                }
                else if (ch == '=') {
                    position++;
                    found = true;
                    break;
                }
                else if (ch == '&') {
                    break;
                }
                else {
                    key = key + ch;
                    position++;
                }
            }

            if (!found)
                return;

            // For EB the named arguments are extracted into extra properties, and EB itself is
            // still stored as parsed.
            if (key.equals("EB"))
                parseNamedArgs();
            putProperty(key, parseValue());

            if (!hasMore())
                return;

            char ch = readChar(false);
            // Only a comma is consumed here. A space is skipped by the next key loop, and an '&'
            // makes that loop stop, ending save at the '&' so copy can find it.
            if ((ch != ' ') && (ch != '&') && (ch != ','))
                return;
            if (ch == ',')
                position++;
        }
    }

    /**
     * Skips past the next '&' from the current position and parses the trimmed rest as a new
     * statement; null when there is no '&' or nothing follows it.
     */
    public final ResponseMessage copy()
    {
        String str;

        if (name == null)
            return null;
        boolean completed = true;

        do {
            if (!hasMore()) {
                completed = false;
                break;
            }
            char ch = readChar(true);
            if (ch == '&') {
                break;
            }
        } while (true);

        if (!completed)
            return null;

        if ((str = name.substring(position).trim()).length() > 0)
            return new StatementParser(str);
        else
            return null;
    }

    public final String getKind()
    {
        return kind;
    }

    public final String getPath()
    {
        path = (String)getProperty("SI");
        if (path != null)
            path = path.trim();
        return path;
    }

    private boolean hasMore()
    {
        return position < name.length();
    }

    private char readChar(boolean next)
    {
        char ch = name.charAt(position);

        if (next)
            position++;

        return ch;
    }

    /**
     * Characters 4 and 5 become typeCode; from index 6 on, digits go to kind and other characters
     * to code. E.g. indicator "xxxxAB12cd" gives typeCode "AB", kind "12", codeRow 2 and codeCol
     * 4.
     */
    private void parseHeader(String indicator) {
        indicator.substring(2,4);
        typeCode = indicator.substring(4,6);
        kind = "";
        String code = "";

        for (int i = 6; i < indicator.length(); i++) {
            char ch = indicator.charAt(i);
            if (Character.isDigit(ch)) {
                kind += ch;
            }
            else {
                code += ch;
            }
        }

        if (code.length() == 2) {
            hasCode = true;

            code = code.toLowerCase();

            codeRow = (byte) code.charAt(0) - 'a';
            codeCol = (byte) code.charAt(1) - 'a';
            codeCol++; // stored 1-based
        }
    }

    /**
     * Example: "EB=((abc,(XY=1,ZW=2)))" stores NS = "abc", XY = "1" and ZW = "2". The text before
     * the first ",(" becomes NS, and each '=' takes the two characters before it as the key and
     * the text up to the next ',' or ')' as the value.
     */
    private void parseNamedArgs()
    {
        String key;
        String rest2;
        int endIdx;
        int param;
        int bracket;

        key = "NS";

        if ((param = this.name.indexOf("EB=((")) == -1)
            return;
        param += 5;

        rest2 = name.substring(param);
        if ((bracket = rest2.indexOf(",(")) == -1)
          return;

        if (param != -1)
        {
            putProperty(key, rest2.substring(0, bracket));
            bracket = rest2.indexOf('=');
            do {
              if (bracket == -1)
                return;
              endIdx = rest2.indexOf(',', bracket);
              if (endIdx == -1)
                endIdx = rest2.indexOf(')', bracket);
              putProperty(rest2.substring(bracket-2, bracket), rest2.substring(bracket+1, endIdx));
              // continue searching in the remainder after this value
              rest2 = rest2.substring(endIdx);
              bracket = rest2.indexOf('=');
            } while(true);
        }
    }

    /**
     * A '(' starts a Vector of nested values. After each value the next character is consumed and
     * a ')' closes the list, so "(a,b)" gives [a, b]; the result is null when input ends first.
     * Unquoted values stop before ',', ' ', ')' or '&' without consuming it.
     */
    private Object parseValue() {
        if(!hasMore()) {
            return "";
        }

        char ch = readChar(false);

        if (ch == '(') {
            Vector vector = new Vector();
            position++; // skip open bracket

            while(true) {
                Object val = parseValue();
                vector.addElement(val);
                if (!hasMore()) {
                    return null;
                }
                ch = readChar(true);
                if (ch == ')') {
                    break;
                }
            }
            return vector;
        }
        else if (ch == '"') {
            String quoted = parseQuoted();
            return quoted;
        }
        else {
            boolean comma = false;
            String val1 = "";

            do {
                if (!hasMore()) {
                    return val1;
                }
                ch = readChar(false);
                if ((ch == ',') || (ch == ' ') || (ch == ')') || (ch == '&')) {
                    comma = true;
                }

                if (!comma) {
                    val1 = val1 +  ch;
                    position++;
                }
                else {
                    break;
                }
            } while(true);

            return val1;
        }
    }

    /**
     * A doubled quote stands for one quote character, so "a""b" yields a"b; null when the closing
     * quote is missing.
     */
    private String parseQuoted()
    {
        position++;
        String str = "";
        do
        {
            if(!hasMore())
                return null;
            char ch = readChar(true);
            if(ch == '"')
            {
                if(!hasMore() || readChar(false) != '"')
                    break;
                position++;
            }
            str = new StringBuffer().append(str).append(ch).toString();
        } while(true);
        return str;
    }
}
