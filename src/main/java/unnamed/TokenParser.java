/*
 * Parses input of the form "<header> <body>" into key/value pairs stored with putValue. The header
 * gives typeCode and typeCodeValue from fixed offsets and a digit title, and may give a two-letter
 * index pair; when that pair is present, the body is not parsed at construction. prepare walks the
 * body with the shared position cursor, reading key=value fields. Values are plain tokens,
 * double-quoted strings with "" escapes, or parenthesised lists. getNextItem skips past the next
 * '&' and parses the remainder as a new TokenParser.
 */
package unnamed;

import java.util.Vector;

class TokenParser extends ParsedDocument {

	private boolean hasSuffix;
	private int firstLetterIndex;
	private int secondLetterIndex;
	/**
	 * Cursor into name shared by every read method.
	 */
	private int position;

	public TokenParser(String input) {
		super(input, (short) 0);
		keys = new Vector();
		values = new Vector();

		// Input without a space makes substring throw; the exception is swallowed and the fields
		// keep their defaults.
		try {
			int spaceIndex = input.indexOf(' ');
			String header = input.substring(0, spaceIndex);
			name = input.substring(spaceIndex + 1);
			position = 0;
			parseHeader(header);
			label = altName;
			if (!hasSuffix) prepare();
		} catch (Exception ex) {
		}
	}

	public boolean isProtected() {
		return hasSuffix;
	}

	public int getDefaultIndex() {
		return firstLetterIndex;
	}

	public int getPosition() {
		return secondLetterIndex;
	}

	public void linkTo(ParsedDocument other, boolean reparse) {
		this.name = this.name + other.name;
		// position is not reset, so reparsing continues where the last parse stopped.
		if (reparse) prepare();
	}

	public void prepare() {
		while (parseNextField()) {
			if (hasMore()) {
				char ch = readChar(false);
				// A comma is skipped here and a space is skipped by readKey, but '&' makes readKey
				// return null, ending the parse; any other character stops it at once.
				if (ch == ' ' || ch == '&' || ch == ',') {
					if (ch == ',') {
						position++;
					}
				} else {
					break;
				}
			}
		}
	}

	public ParsedDocument getNextItem() {
		if (this.name != null) {
			int start = 0;
			boolean found = false;
			while (hasMore()) {
				if (readChar(true) == '&') {
					found = true;
					break;
				}
			}
			if (found) {
				// After the loop, position sits just past the '&'.
				String rest = this.name.substring(position).trim();

				if (rest.length() > 0) {
					return new TokenParser(rest);
				}
			}
		}
		return null;
	}

	public String getTitle() {
		return this.altName;
	}

	public String getSummary() {
		if (this.tag == null) {
			// Cached in tag after the first call.
			this.tag = (String) getValue("SI");
		}
		return this.tag;
	}

	private boolean hasMore() {
		return position < name.length();
	}

	private char readChar(boolean move) {
		char result = name.charAt(position);
		if (move) {
			position++;
		}
		return result;
	}

	private void parseHeader(String header) {
		// Header "xxAB12345ab" gives typeCode "AB", typeCodeValue "12", title "345",
		// firstLetterIndex 0 and secondLetterIndex 2.
		typeCode = header.substring(2, 4);
		typeCodeValue = header.substring(4, 6);

		// From offset 6 on, digits make up the title; exactly two letters give a pair of indexes.
		this.altName = new String();
		String rest = new String();
		for (int i = 6; i < header.length(); i++) {
			char ch = header.charAt(i);
			if (Character.isDigit(ch)) {
				altName += ch;
			} else {
				rest += ch;
			}
		}

		if (rest.length() == 2) {
			hasSuffix = true;
			String first = rest.toLowerCase();
			firstLetterIndex = ((byte) first.charAt(0)) - 'a';
			secondLetterIndex = ((byte) first.charAt(1)) - 'a';
			secondLetterIndex++;
		}
	}

	private boolean parseNextField() {
		String key = readKey();
		if (key == null) {
			return false;
		} else {
			Object value = readValue();
			putValue(key, value);
			return true;
		}
	}

	private String readKey() {
		String result = new String();
		while (hasMore()) {
			char ch = readChar(false);
			// Spaces inside a key are dropped; a '&' before '=' returns null and leaves position
			// on the '&'.
			if (ch != ' ') {
				if (ch == '=') {
					position++;
					return result;
				}
				if (ch == '&') {
					return null;
				}
				result = result + ch;
			}
			position++;
		}
		return null;
	}

	private Object readList() {
		Vector list = new Vector();
		position++;
		while (true) {
			Object value = readValue();
			list.addElement(value);
			if (hasMore()) {
				// After each value one character is consumed: ')' ends the list and any other
				// character, such as ',', continues it; running out of input gives null.
				if (readChar(true) == ')') {
					return list;
				}
			} else {
				break;
			}
		}
		return null;
	}

	private Object readValue() {
		if (hasMore()) {
			char ch = readChar(false);
			if (ch == '(') {
				return readList();
			} else if (ch == '"') {
				return readQuoted();
			} else {
				String result = new String();
				while (hasMore()) {
					ch = readChar(false);
					// The delimiter is left unconsumed for the caller.
					if (ch == ',' || ch == ' ' || ch == ')' || ch == '&') {
						return result;
					}
					result = result + ch;
					position++;
				}
				return result;
			}
		} else {
			return "";
		}
	}

	private String readQuoted() {
		boolean finished = false;
		position++;
		String result = new String();
		while (hasMore()) {
			char ch = readChar(true);
			if (ch == '"') {
				if (hasMore()) {
					// A doubled quote yields one literal quote, so "a""b" gives a"b; an
					// unterminated string gives null.
					if (readChar(false) == '"') {
						position++;
					} else {
						finished = true;
					}
				} else {
					finished = true;
				}
			}
			if (finished) {
				finished = false;
				return result;
			} else {
				result += ch;
			}
		}
		return null;
	}

}
