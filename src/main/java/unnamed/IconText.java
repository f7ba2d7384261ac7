/*
 * Turns message text into a marked-up form and manages the icon images drawn with it.
 * expandSymbols replaces each symbol code loaded by initSymbols with a two-char marker pair, and
 * puts a private-use marker char in front of email, URL and phone tokens; parseToken later walks
 * that marked-up char array one token at a time. Icons are packed int ids: the bits above 16 pick
 * a folder registered with registerFolder, and the low bits pick a name, a frame count and a
 * frame. loadIcon caches strips and cut frames in the parallel _loadedKeys/_loadedImages vectors,
 * which setTheme and resetCaches discard. The remaining static helpers cover strings, hex, the
 * text encoding and triple DES.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconText {
	/**
	 * Holds the images loaded by drawCachedImage, keyed by file path, with a "thmb_" prefix for
	 * thumbnails; only resetCaches empties it.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Set once by initEncoding on the first call to getEncoding, encode or decode.
	 */
	private static String encoding;
	private static String _theme;
	/**
	 * Maps the decimal string of an icon tag, which is icon >> 16, to a folder name;
	 * registerFolder fills it.
	 */
	private static Hashtable _iconFolders = new Hashtable();
	/**
	 * Folder name to the array of themed icon names; bits 8-11 of an icon id index into it.
	 */
	private static Hashtable _iconNames = new Hashtable();
	private static Hashtable _thumbNames = new Hashtable();
	/**
	 * Parallel with _loadedImages: the key at index i names the image at index i. A key is either
	 * a resource path, for a whole strip, or the decimal icon id, for a frame cut from that strip.
	 */
	private static Vector _loadedKeys = new Vector();
	private static Vector _loadedImages = new Vector();
	public static int symbolCount;
	public static String[] symbolCodes;
	/**
	 * symbolIndices[i] is the image group number of symbolCodes[i]; several codes can share one
	 * group.
	 */
	public static short[] symbolIndices;
	public static String[] symbolAliases;
	/**
	 * Caps how many chars expandSymbols lets findSymbol compare at each position.
	 */
	private static int maxSymbolLength;
	private static int minSymbolLength;
	/**
	 * Holds the first char of every symbol code, so findSymbol can reject most positions without
	 * scanning all codes.
	 */
	private static Hashtable _symbolStarts;

	public static final String getEncoding() {
		if (encoding == null) initEncoding();
		return encoding;
	}

	/**
	 * If the encoding is not supported, the caller gets an empty array instead of an exception.
	 */
	public static byte[] encode(String input) {
		if (encoding == null) initEncoding();
		try {
			return input.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// This should not happen, but if it does, return empty.
		}
		return new byte[0];
	}

	public static String decode(byte[] input) {
		if (encoding == null) initEncoding();
		try {
			return new String(input, encoding);
		} catch (UnsupportedEncodingException e) {
			// This should not happen, but if it does, return empty.
		}
		return "";
	}

	/**
	 * Tests UTF-8 support by encoding an empty string, and falls back to the platform's
	 * microedition.encoding property when the test throws.
	 */
	private static void initEncoding() {
		try {
			String test = "";
			test.getBytes("UTF-8");
			encoding = "UTF-8";
		} catch (UnsupportedEncodingException e) {
			encoding = System.getProperty("microedition.encoding");
		}
	}

	/** Reads one token from the input at startPos and returns the position where the next token starts.
	 */
	public static int parseToken(char[] input, int startPos, int endPos, StringBuffer item, char[] token, short[] picIndex) {
		// Reads one token from the output of expandSymbols. startPos must be below endPos. item
		// receives the token's plain chars, token[0] its marker char (0 if none), and picIndex[0]
		// its symbol image index (-1 if none).
		boolean hasBreak = false;
		int pos = startPos;
		item.setLength(0);
		token[0] = 0;

		// Check first char for token
		char c;
		picIndex[0] = -1;
		// A private-use char with bit 0x100 set starts a two-char symbol pair. For example, E104
		// E105 gives token 0xE004 and picIndex 5, and the method returns right after the pair. Any
		// other private-use char, such as an email marker, is kept in token and skipped.
		if (isPrivateUseChar(c = input[pos++])) {
			if ((c & 0x100) == 0x100) {
				// Emoticon (icon or symbol)
				token[0] = (char) (c ^ 0x100);
				picIndex[0] = (short) (input[pos++] - 0xE100);
				return pos;
			} else {
				token[0] = c;
			}
		} else {
			// The first char is ordinary text, so it is copied by the loop below.
			pos--;
		}

		// Copy remaining chars
		while (pos < endPos) {
			// Look for the first token char
			if ((c = input[pos++]) != ' ' && !isSentenceEnd(c, input, pos - 1)) { // Token 1st char
				// A token ends at the first non-break char that follows a space or sentence end,
				// or at the next marker. For "hi there" from 0, item becomes "hi " and the method
				// returns 3, the index of 't'. The startPos check keeps a token from coming back
				// empty.
				if (hasBreak || isPrivateUseChar(c)) {
					// Return the token
					if (pos - 1 > startPos) { return pos - 1; }
				}
			} else {
				hasBreak = true;
			}
			item.append(c);
		}

		return pos;
	}

	/**
	 * Copies input into a new buffer. Each symbol code becomes the pair from appendSymbol, and
	 * each space-separated word passes through appendClassified, so email, URL and phone words get
	 * their marker in front.
	 */
	public static StringBuffer expandSymbols(char[] input) {
		int len = input.length;
		StringBuffer sb = new StringBuffer(len);
		StringBuffer sb2 = new StringBuffer();
		boolean hasBreak = false;
		boolean hasURI = false; // Set after a space; the next char then starts a new token.
		int picIndex = 0;

		// String copy of the input for symbol matching
		String str = new String(input);

		// Check all the input, separating tokens if necessary (space or icon)
		for (int i = 0; i < len; i++) {
			hasBreak = false;

			// Replace control chars with a space.
			char c = input[i];
			// Only the copied char becomes a space; symbol matching still runs on str, which keeps
			// the original control chars.
			if (c < 32) c = ' ';

			// Check if current token is an icon
			if ((picIndex = findSymbol(str, i, Math.min(maxSymbolLength, len - i))) >= 0) {
				if (sb2.length() > 0) {
					appendClassified(sb, sb2);
					sb2.setLength(0);
					hasURI = false;
				}
				appendSymbol(sb, (char) 0xE004, symbolIndices[picIndex]);
				// Skips the rest of the matched code; the loop's i++ then lands on the first char
				// after it.
				i += symbolCodes[picIndex].length() - 1;
			} else {
				if (c == ' ') {
					hasURI = true;
				} else {
					hasBreak = hasURI || isSentenceEnd(c, input, i);
				}

				if (hasBreak) {
					appendClassified(sb, sb2);
					sb2.setLength(0);
					hasURI = false;
				}

				sb2.append(c);
			}
		}

		// Copy the last token
		appendClassified(sb, sb2);
		return sb;
	}

	private static void appendClassified(StringBuffer sb, StringBuffer sb2) {
		// The tests run on the trimmed text, but the untrimmed buffer is appended, so trailing
		// spaces are kept. An empty buffer passes no test and appends nothing.
		String nickStr = sb2.toString();
		String nick = nickStr.trim();
		int nickLen = nick.length();

		// The order matters: a word that contains '@' and starts with "http" is marked as an
		// email, not a URL.
		if (isEmail(nickLen, nick)) {
			appendChar(sb, (char) 0xE001, sb2);
		} else if (isUrl(nickLen, nick)) {
			appendChar(sb, (char) 0xE002, sb2);
		} else if (isPhoneNumber(nickLen, nick)) {
			appendChar(sb, (char) 0xE005, sb2);
		} else {
			sb.append(nickStr);
		}
	}

	private static boolean isPrivateUseChar(char c) { return (c >= 0xe000 && c < 0xf8ff); }

	/**
	 * Returns the index of the longest code that matches str at startPos, or -1. At "abc" with
	 * codes "a" and "ab", "ab" wins. On equal lengths the lower index is kept, because the length
	 * test is strict.
	 */
	private static int findSymbol(String str, int startPos, int maxLen) {
		int charLen = 0;
		int bestLen = 0;

		try {
			if (isEmpty(str)) return -1;
			Character startChar = new Character(str.charAt(startPos));
			if (_symbolStarts.get(startChar) == null) return -1;

			// Find the longest matching symbol or -1 for none.
			for (int i = 0, n = symbolCodes.length; i < n; i++) {
				if (symbolCodes[i].length() > maxLen) continue;
				if (symbolCodes[i].charAt(0) != startChar.charValue()) continue;

				if (symbolCodes[i].compareTo(str.substring(startPos, startPos + symbolCodes[i].length())) == 0 && symbolCodes[i].length() > bestLen) {
					charLen = i;
					bestLen = symbolCodes[i].length();
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return bestLen > 0 ? charLen : -1;
	}

	private static boolean isEmail(int nickLen, String nick) {
		return (nickLen > 3 && (nick.indexOf('@') != -1 || nick.startsWith("mailto:")));
	}

	private static boolean isUrl(int nickLen, String nick) {
		return (nickLen > 4 && (nick.startsWith("www.") || nick.startsWith("http")));
	}

	private static boolean isPhoneNumber(int nickLen, String nick) {
		// Accepts 3 to 34 chars made only of digits, '+' and '-'; for example, "+1-555" passes.
		if (nickLen > 2 && nickLen < 35) {
			char p;
			for (int idx = 0; idx < nickLen; idx++) {
				p = nick.charAt(idx);

				if (!Character.isDigit(p) && p != '+' && p != '-') return false;
			}
			return true;
		}

		return false;
	}

	private static void appendChar(StringBuffer sb, char pt, StringBuffer sb2) {
		sb.append(pt);
		sb.append(sb2);
	}

	/**
	 * Sets bit 0x100 on the flag and shifts the index into the range from 0xE100. parseToken
	 * undoes both steps.
	 */
	public static void appendSymbol(StringBuffer sb, char flag, short imageIndex) {
		sb.append((char) (0x100 | flag));
		sb.append((char) (imageIndex + 0xE100));
	}

	/**
	 * Loads the symbol codes, their image indices and aliases from the messages
	 * and indexes the first char of each code in a hashtable.
	 */
	public static void initSymbols() {
		String charData = Messages.getString(1041);
		String countData = Messages.getString(1042);
		String labelData = Messages.getString(1043);

		// Codes are space-separated, so a code writes a space as ".." and a quote as \" in the
		// message data. Both are converted back in the loop below.
		symbolCodes = split(charData, ' ');
		symbolIndices = new short[symbolCodes.length];
		symbolAliases = split(labelData, ';');
		_symbolStarts = new Hashtable();

		// Build the lookup table of the symbols' first chars
		for (int i = 0; i < symbolCodes.length; i++) {
			if (symbolCodes[i].indexOf("\\\"") != -1) {
				symbolCodes[i] = replaceAll(symbolCodes[i], "\\\"", "\"");
			}

			if (symbolCodes[i].indexOf("..") != -1) {
				symbolCodes[i] = replaceAll(symbolCodes[i], "..", " ");
			}

			// The first char is taken after the conversion, so it matches the text that findSymbol
			// will compare.
			Character startChar = new Character(symbolCodes[i].charAt(0));
			_symbolStarts.put(startChar, startChar);
		}

		// countData lists the exclusive end position of each image group. With "2 5", codes 0-1
		// get group 0 and codes 2-4 get group 1. Reaching code 5 reads a third token, so the list
		// must cover every code.
		String[] indexTokens = split(countData, ' ');
		symbolCount = symbolAliases.length;
		minSymbolLength = 255;
		maxSymbolLength = 0;

		short index = -1;
		int len = 0;
		int indexPos = 0;
		for (int i = 0; i < symbolCodes.length; i++) {
			if (i == indexPos) {
				index++;
				indexPos = Integer.parseInt(indexTokens[index]);
			}
			symbolIndices[i] = index;

			len = symbolCodes[i].length();
			maxSymbolLength = Math.max(maxSymbolLength, len);
			minSymbolLength = Math.min(minSymbolLength, len);
		}

		sortIndices(symbolCodes, false);
	}

	/**
	 * Returns the first code in the given image group, or "" if no code has it.
	 */
	public static String symbolForIndex(int index) {
		for (int i = 0; i < symbolIndices.length; i++) {
			if (symbolIndices[i] == index) { return symbolCodes[i]; }
		}
		return "";
	}

	/**
	 * Sorts the strings ignoring case, putting the given item first if it is not empty.
	 *
	 * @param input input strings to sort
	 * @param removeItem item to put first
	 * @return a sorted array of strings
	 */
	public static String[] sortedExcept(String[] input, String removeItem) {
		// removeItem goes first, and every equal entry is dropped from the sorted rest. For
		// {"b","A","c"} with "c", the result is ["c","A","b"].
		int[] order = sortIndices(input, true);

		Vector v = new Vector(order.length);
		if (!isEmpty(removeItem)) v.addElement(removeItem);

		for (int i = 0; i < order.length; i++) {
			if (!isEmpty(removeItem) && input[order[i]].equals(removeItem)) continue;

			v.addElement(input[order[i]]);
		}

		String[] o = new String[v.size()];
		v.copyInto(o);

		return o;
	}

	/**
	 * Bubble-sorts a permutation of indices and leaves input unchanged. It swaps only when one
	 * item is strictly greater, so equal items keep their order. A pass with no swaps ends the
	 * sort early.
	 */
	public static int[] sortIndices(String[] input, boolean ignoreCase) {
		int[] o = new int[input.length];

		for (int i = 0; i < o.length; i++)
			o[i] = i;

		int len = input.length;
		for (int i = 0; i < len - 1; i++) {
			boolean sorted = true;
			for (int j = 0; j < len - 1 - i; j++) {
				if ((ignoreCase && (input[o[j]].toLowerCase()).compareTo(input[o[j + 1]].toLowerCase()) > 0) ||
						(!ignoreCase && (input[o[j]]).compareTo(input[o[j + 1]]) > 0)) {
					int tempInt = o[j];
					o[j] = o[j + 1];
					o[j + 1] = tempInt;

					sorted = false;
				}
			}
			if (sorted) break;
		}
		return o;
	}

	private static boolean isSentenceEnd(char c, char[] input, int idx) {
		boolean hasBreak;
		// A '.' or ',' ends a sentence only when it is the last char or is followed by a space, so
		// "e.g." inside a word does not.
		if (c == '.' || c == ',') {
			if ((idx + 1 == input.length) || (idx + 1 < input.length ? input[idx + 1] == ' ' : false)) {
				hasBreak = true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		return hasBreak;
	}

	/**
	 * Writes one field of a ';'-separated record; a null value gives an empty field, and the last
	 * field gets no separator.
	 */
	public static void appendOptional(StringBuffer syncInfo, String optional, boolean isLast) {
		if (syncInfo == null) return;
		syncInfo.append(optional == null ? "" : optional);
		if (!isLast) syncInfo.append(';');
	}

	public static int parseIntOr(String intStr, int defaultValue) {
		int parsedInt;

		try {
			// A null string or one that is not a number returns defaultValue.
			parsedInt = Integer.parseInt(intStr);
		} catch (Exception e) {
			parsedInt = defaultValue;
		}

		return parsedInt;
	}

	public static final boolean isEmpty(String ts) {
		return ts == null || ts.length() == 0;
	}

	/**
	 * Returns the whole string when c does not occur.
	 */
	public static String substringBefore(String input, char c) {
		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == c) { return (input.substring(0, i)); }
		}
		return input;
	}

	/**
	 * Converts a byte array into a hex String.
	 * @param b a byte array
	 * @return hex String
	 */
	private static String toHex(byte[] b) {
		int t;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masks the byte to 0-255 and pads it to two digits: byte -1 gives "ff" and byte 10
			// gives "0a".
			if ((t = (0x000000ff & b[i])) < 16) {
				sb.append('0');
			}
			sb.append(Integer.toString(t, 16));
		}
		return sb.toString();
	}

	/**
	 * Converts a hex String into a byte array.
	 * @param hex String human readable
	 * @return byte array
	 */
	private static byte[] fromHex(String hex) {
		// Each pair of hex digits gives one byte; an odd final digit is ignored.
		int l = hex.length();
		byte[] sb = new byte[l / 2];
		for (int i = 0; i < sb.length; i++) {
			sb[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return sb;
	}

	/**
	 * Returns at most len characters of str, or an empty string for null.
	 */
	public static String truncate(String str, int len) {
		// The instanceof test is false for null, so null gives "".
		if (str instanceof String) {
			if (str.length() > len) { return str.substring(0, len); }
			return str;
		}
		return "";
	}

	/**
	 * Encodes text and key with the shared encoding, runs them through cipher, and returns
	 * lowercase hex.
	 */
	public static String encrypt(String keyPart, String text) {
		return toHex(cipher(encode(text), encode(keyPart), true));
	}

	public static String decrypt(String keyPart, String ec) {
		byte[] ecBytes = fromHex(ec);
		return decode(cipher(ecBytes, encode(keyPart), false));
	}

	private static byte[] cipher(byte[] in, byte[] key, boolean isEncrypt) {
		// Rounds up to whole 8-byte blocks, so 5 bytes become one block padded with zeros. An
		// empty input still yields one block.
		int len = (in.length + 7) / 8; // 8-byte blocks
		if (len == 0) len++; // 1 block minimum
		byte[] eString = copyPadded(in, len * 8);
		// The key is zero-padded or cut to 24 bytes, giving three 8-byte DES keys at offsets 0, 8
		// and 16.
		byte[] skey = copyPadded(key, 24);
		DesEngine desCipher = new DesEngine();

		for (int block = 0; block < len; block++) {
			int pos = block * 8;
			boolean firstPass = isEncrypt;
			int keyIdx = isEncrypt ? 0 : 16;
			int keyDirection = isEncrypt ? 8 : -8;
			// Encryption runs encrypt, decrypt, encrypt with keys 0, 8 and 16. Decryption runs the
			// inverse: decrypt, encrypt, decrypt with keys 16, 8 and 0. Each block is processed in
			// place, independently of the others.
			for (int i = 0; i < 3; i++) {
				desCipher.setKey(skey, keyIdx);
				if (firstPass) {
					desCipher.encryptBlock(eString, pos, eString, pos);
				} else {
					desCipher.decryptBlock(eString, pos, eString, pos);
				}
				firstPass = !firstPass;
				keyIdx += keyDirection;
			}
		}
		if (!isEncrypt) {
			int dSize = eString.length;
			// Removes the zero padding by trimming every trailing zero byte, including any that
			// were part of the original text.
			while (--dSize >= 0 && eString[dSize] == 0) {
			}
			return copyPadded(eString, dSize + 1);
		}
		return eString;
	}

	private static byte[] copyPadded(byte[] in, int len) {
		byte[] pad = new byte[len]; // 0-padded by default
		// Copies as many bytes as fit; the rest stays zero.
		System.arraycopy(in, 0, pad, 0, Math.min(len, in.length));
		return pad;
	}


	public synchronized static void putIconNames(String folder, boolean themed, String[] names) {
		if (themed) _iconNames.put(folder, names);
		else _thumbNames.put(folder, names);
	}

	public static synchronized Image getIcon(int icon) {
		// The bits above 16 select the folder, so the low bits can be decoded by loadIcon.
		String key = Integer.toString(icon >> 16);
		String folder = (String) _iconFolders.get(key);

		return loadIcon(icon, _theme, folder);
	}

	private synchronized static void clearCache() {
		imageCache.clear();
	}

	public synchronized static void resetCaches() {
		clearCache();
		clearLoaded();

		System.gc();
	}

	/**
	 * @param path
	 * @return an image from the path
	 */
	public synchronized static Image loadImage(String path) {
		FileConnection fc = null;
		InputStream is = null;
		byte[] b = null;
		int sz = 0;
		int bytesRead = 0;

		Image img = null;
		try {
			fc = (FileConnection) Connector.open(path, Connector.READ);
			is = fc.openInputStream();
			b = new byte[sz = (int) fc.fileSize()];
			bytesRead = is.read(b);
			is.close();
			is = null;
			fc.close();
			fc = null;

			System.gc();
			img = Image.createImage(b, 0, bytesRead);
		} catch (Exception e) {
			img = null;
		} catch (Throwable e) {
			img = null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
			try {
				if (fc != null) fc.close();
			} catch (IOException e) {
			}
		}
		return img;
	}


	private static Image getFallbackImage() {
		// 0x1C00 >> 16 is 0, so the fallback comes from the folder registered under tag 0.
		return getIcon(0x1C00);
	}

	private synchronized static Image loadIcon(int icon, String theme, String folder) {
		String path;
		int total;
		int frame;
		Image img = null;
		boolean imgFound = true;
		StringBuffer sb = new StringBuffer(("/" + folder + "/icons/"));

		// Bit 12 marks a thumbnail, and bit 14 adds 16 to the frame count. Bits 8-11 index the
		// name, bits 4-7 hold the frame count, and bits 0-3 the frame. Icon 0x0132 is name 1, 3
		// frames, frame 2.
		int isThumb = icon & 0x1000;
		int subCategories = (icon & 0x4000) >> 10;
		int number = (icon >> 8) & 0x000f;
		int frames = (icon >> 4) & 0x000f;
		total = frames + subCategories;
		frame = icon & 0x000f;

		if (isThumb == 0) {
			sb.append(theme);
			sb.append("/");
			sb.append(((String[]) _iconNames.get(folder))[number]);
		} else {
			sb.append(((String[]) _thumbNames.get(folder))[number]);
		}
		path = sb.append(".png").toString();
		int index;
		try {
			img = null;

			// A cached cut frame under the id string is returned as is. Otherwise imgFound turns
			// false, and the strip is looked up by path or loaded once and cached under the path.
			index = _loadedKeys.indexOf(String.valueOf(icon));
			if (index == -1) {
				index = _loadedKeys.indexOf(path);
				imgFound = false;
			}

			if (index == -1) {
				img = Image.createImage(path);
				_loadedKeys.addElement(path);
				_loadedImages.addElement(img);
			} else {
				img = (Image) _loadedImages.elementAt(index);
			}
		} catch (IOException e) {
			return null;
		}

		// Cut the frame out of the image strip and cache it under the icon id
		if (total != 0 && !imgFound) {
			int xSize = img.getWidth() / total; // frame width
			img = Image.createImage(img, frame * xSize, 0, xSize, img.getHeight(), 0);
			_loadedKeys.addElement(String.valueOf(icon));
			_loadedImages.addElement(img);
		}

		return img;
	}

	/**
	 * Themed paths depend on the theme, so the loaded icons are dropped; imageCache is kept.
	 */
	public static void setTheme(String theme) {
		_theme = theme;

		_loadedImages = new Vector();
		_loadedKeys = new Vector();
	}

	public static void registerFolder(String folder, int iconTag) {
		_iconFolders.put(Integer.toString(iconTag), folder);
	}

	public static String iconFolderPath(int c) {
		StringBuffer sb = new StringBuffer();
		sb.append("/");
		String key = Integer.toString(c);
		sb.append((String) _iconFolders.get(key));
		sb.append("/icons/");
		sb.append(_theme);
		sb.append("/");
		return sb.toString();
	}

	private static void clearLoaded() {
		_loadedImages = new Vector();
		_loadedKeys = new Vector();
	}

	public static void drawIcon(int icon, Graphics g, int total, int i, int anchor) {
		Image img = getIcon(icon);
		drawFrame(img, g, total, i, anchor);
	}

	public static void drawCachedImage(String path, Graphics g, int total, int i, int anchor, boolean isThumb) {
		Image img = null;
		System.gc();

		String key = isThumb ? "thmb_" + path : path; //$NON-NLS-1$
		// On a miss the image is loaded from the file. If that fails, all caches are cleared and
		// the load is tried once more, and after a second failure the fallback icon is used. The
		// result is stored under the key.
		if (imageCache.containsKey(key)) {
			img = (Image) imageCache.get(key);
		} else {
			img = loadImage(path);
			if (img == null) {
				new StringBuffer().append("Free Heap b4=").append(Runtime.getRuntime().freeMemory()).toString(); //$NON-NLS-1$
				resetCaches();
				new StringBuffer().append("Free Heap b4=").append(Runtime.getRuntime().freeMemory()).toString(); //$NON-NLS-1$

				img = loadImage(path);
				if (img == null) {
					img = getFallbackImage();
				}
			}
			imageCache.put(key, img);
		}
		if (img != null) {
			drawFrame(img, g, total, i, anchor);
		}
		img = null;
		System.gc();
	}

	private static void drawFrame(Image img, Graphics g, int total, int i, int anchor) {
		if (img != null) {
			// total must not be zero. xOrigin is measured within the clip width: centred for
			// HCENTER, right-aligned for RIGHT, otherwise 0.
			int w = img.getWidth() / total;
			int xOrigin = 0x00;
			if (anchor == Graphics.HCENTER) {
				xOrigin = (g.getClipWidth() - w) / 0x02;
			} else if (anchor == Graphics.RIGHT) {
				xOrigin = g.getClipWidth() - w;
			}

			// Clips to one frame and shifts the strip left, then restores the old clip. With a
			// width of 60, total 3 and i 1, pixels 20-39 show.
			if (total > 1) {
				int clipOldX = g.getClipX();
				int clipOldY = g.getClipY();
				int clipOldW = g.getClipWidth();
				int clipOldH = g.getClipHeight();
				int x = i * w;
				g.clipRect(xOrigin, 0, w, img.getHeight());
				g.drawImage(img, xOrigin - x, 0, Graphics.LEFT | Graphics.TOP);
				g.setClip(clipOldX, clipOldY, clipOldW, clipOldH);
			} else {
				g.drawImage(img, xOrigin, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public final static String getPropertyOr(String label, String defaultVal) {
		String prop = null;

		// Reads the application property; an empty value is treated like a missing one.
		if (!isEmpty(prop = Application.midlet.getAppProperty(label))) {
			return prop;
		}
		return defaultVal;
	}

	/**
	 * Returns null for empty input. A trailing delimiter adds no empty last item, but inner empty
	 * items are kept: "a;b;" gives 2 items, "a;;b" gives 3, and ";" gives [""].
	 */
	public final static String[] split(String input, char deliminator) {
		if (isEmpty(input)) return null;
		int i = 0;
		int found = 0;
		int elementCount = 0;

		// First count how much memory we need
		while (-1 != (found = input.indexOf(deliminator, found))) {
			found++;
			elementCount++;
		}
		if (input.charAt(input.length() - 1) != deliminator) elementCount++;

		// Now create and fill array
		String[] elements = new String[elementCount];
		int index = 0;
		i = 0;
		while (-1 != (found = input.indexOf(deliminator, i))) {
			elements[index] = input.substring(i, found);
			i = found + 1;
			index++;
		}
		if (index < elementCount) elements[elementCount - 1] = input.substring(i);
		return elements;
	}

	/** Splits the input at each ';'. **/
	public final static String[] splitSemicolon(String input) {
		return split(input, ';');
	}

	public static boolean verify(String enteredPwd) {
		String encPwd = AppConfig.getString((short) 101);
		String clPwd = AppConfig.normalizeUserId(enteredPwd.trim());
		int providerType = AppConfig.getInt((short) 125);
		String[] serviceList = splitSemicolon(Messages.getString(66));

		// Appends the provider's suffix from the service list if providerType is 0 to length-2,
		// the value is not empty and the suffix is absent. The result is true when it differs from
		// the stored value.
		if (providerType > -0x1 && providerType < serviceList.length - 1 &&
				clPwd.indexOf(serviceList[providerType]) == -1 && clPwd.length() != 0) {
			clPwd += serviceList[providerType];
		}

		return encPwd.compareTo(clPwd) != 0;
	}

	/**
	 * Replaces all occurrences of substring within a string with the provided string.
	 *
	 * @param source  original string
	 * @param pattern pattern to seek and replace
	 * @param itemRep string to replace with
	 * @return new string with all pattern occurrences in the original string replaced with the replacement string
	 */
	public static String replaceAll(String source, String pattern, String itemRep) {
		int pos = 0;
		int diff = 0;
		String result = "";

		// Copies the text between matches and adds itemRep for each match. For example, "a..b"
		// with ".." and " " gives "a b".
		while ((diff = source.indexOf(pattern, pos)) >= 0) {
			result += source.substring(pos, diff) + itemRep;
			pos = diff + pattern.length();
		}
		if (pos < source.length()) result += source.substring(pos);

		return result;
	}

	public static String removeSpaces(String origStr) {
		int len;

		// Remove any spaces
		if (origStr != null && (len = origStr.length()) != 0) {
			StringBuffer sb = new StringBuffer(len);

			for (int i = 0; i < len; i++) {
				// Only ' ' is removed; tabs and other whitespace stay, and null or empty input
				// gives "".
				if (origStr.charAt(i) != ' ') sb.append(origStr.charAt(i));
			}
			return sb.toString();
		}
		return "";
	}
}
