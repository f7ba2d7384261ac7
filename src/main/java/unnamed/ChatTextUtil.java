package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.oz.mobile.libraries.application.AppContext;

public final class ChatTextUtil {
    /**
     * Icon ids from 1000 up index this array at id minus 1000, so ids 1000 to 1014 are valid here;
     * getIcon maps its animated id ranges onto slots 0, 11, 12 and 13.
     */
    private static String[] sectionIconNames = new String[] {
        "icons", "splash", "incoming", "decobar", "decobar_chat", "watermark",
        "emoticons", "anim", "ao", "ac", "pbo_branded", "im_sel", "peel",
        "peelf", "tab_chat"
    };
    /**
     * Ids 0 to 18 index this array directly and load without a skin folder.
     */
    private static String[] iconNames = new String[] {
        "im_back", "wait", "sysmsg", "cb_on", "cb_off", "error", "broken_img",
        "about", "aboutop", "softkey_bg", "aboutnologo", "btn", "mobile_IM_medium",
        "radio_off", "radio_on", "saved_check", "loading", "add_account", "account_icon"
    };
    /**
     * Holds unskinned icons, keyed by resource path plus the frame number for animated ones.
     */
    private final static Hashtable iconCache = new Hashtable();
    /**
     * Holds icons loaded from a skin folder, keyed the same way as iconCache.
     */
    private final static Hashtable namedIconCache = new Hashtable();

    /**
     * Only drawThumbnail adds entries, and it clears the table before each insert, so it holds at
     * most one entry.
     */
    private static Hashtable thumbnailCache = new Hashtable();

    /**
     * Guards stringValues and auxValues.
     */
    private static Object lock = new Object();

    /**
     * findDelimiter searches forward for the nearest of these to end an e-mail or URL span; ". "
     * ends a span at a sentence stop, while a lone dot stays inside it.
     */
    private static final String[] closeDelimiters = new String[] {
        "}",  "]",  ">",  "\"", " ", ". ", "'",  ",",  ";",  "(",  ")"
    };

    private static final String[] openDelimiters = new String[] {
       "{", "[", "<", "\"", " ", "mailto:", "'", ",",  ";",  "(",  ")"
    };

    /**
     * Stays null until the first getEncoding, toBytes or fromBytes call runs initEncoding.
     */
    private static String encoding;

    private static Hashtable stringValues = new Hashtable();
    private static Hashtable auxValues = new Hashtable();

    /**
     * Length of emoticonNames, which is a list separate from emoticonTexts and may differ in size.
     */
    public static int emoticonCount;
    /**
     * Parallel to emoticonCodes: emoticonTexts[i] is the typed form whose code is
     * emoticonCodes[i], and several texts may share one code.
     */
    public static String [] emoticonTexts;
    public static short [] emoticonCodes;
    public static String [] emoticonNames;

    /**
     * The longest emoticon text caps how many chars findEmoticon compares at each position.
     */
    private static int maxEmoticonLength;
    private static int minEmoticonLength;

    /**
     * Holds the first char of every emoticon text as both key and value, letting findEmoticon
     * reject most positions with one lookup.
     */
    private static Hashtable emoticonLookup;

    public static Image getIcon(int index) {
        return getIcon(index, null);
    }

    /**
     * Resolves an id to a name and folder, then delegates to loadIcon; ids outside both name
     * arrays throw ArrayIndexOutOfBoundsException.
     */
    public static Image getIcon(int index, String sectionName) {
        String iconName;
        int frameIndex = 0;
        int frameCount = 0;
        String skinDir = null;

        // Animated icons are encoded as base + frame number
        if (index >= 9000) {
            frameCount = 15;
            frameIndex = index - 9000;
            index = 1000;
        } else if (index >= 8000) {
            frameCount = 3;
            frameIndex = index - 8000;
            index = 1011;
        } else if (index >= 7500) {
            frameCount = 3;
            frameIndex = index - 7500;
            index = 1012;
        } else if (index >= 7000) {
            frameCount = 3;
            frameIndex = index - 7000;
            index = 1013;
        }
        // Only section icons are skinned; they use string setting 0 from NetworkConfig as the
        // folder unless a sectionName is passed.
        if (index >= 1000) {
            if (sectionName == null) {
                skinDir = NetworkConfig.getStringSetting((short) 0);
            } else {
                skinDir = sectionName;
            }
            iconName = sectionIconNames[index - 1000];
        } else {
            iconName = iconNames[index];
        }
        // The engine title names the top resource folder, with "im" used when it is empty.
        String appDirName = AppContext.engine.getTitle();
        if (isEmpty(appDirName)) {
            appDirName = "im";
        }
        return loadIcon(iconName, skinDir, appDirName, frameCount, frameIndex);
    }

    /**
     * Builds a resource path, returns a cached image when present, and otherwise loads, crops and
     * caches it; a failed load returns null and is not cached, so the next call tries again.
     */
    private static Image loadIcon(String iconName, String skinDir, String appDir, int frameCount, int frameIndex) {
        if (iconName == null) {
            return null;
        }
        boolean hasSkinDir = skinDir != null;
        // The two caches keep skinned and unskinned icons apart.
        Hashtable hashtable = hasSkinDir ? namedIconCache : iconCache;
        StringBuffer sb = new StringBuffer();
        if (appDir != null) {
            sb.append('/');
            sb.append(appDir);
        }
        sb.append("/icons/");
        if (hasSkinDir) {
            sb.append(skinDir);
            sb.append('/');
        }
        sb.append(iconName);
        sb.append(".png");
        // Taken before the frame number is added: every frame loads from the same strip file, e.g.
        // path /im/icons/skin/peel.png, while the cache key becomes /im/icons/skin/peel.png2 for
        // frame 2.
        String resourcePath = sb.toString();
        if (frameCount != 0) {
            sb.append(frameIndex);
        }
        Image image;
        if ((image = (Image) hashtable.get(sb.toString())) == null) {
            try {
                image = Image.createImage(resourcePath);
                if (frameCount != 0) {
                    // Frames lie side by side, e.g. a 45-pixel-wide strip with 3 frames gives
                    // 15-pixel frames, and frame 2 starts at x = 30.
                    int frameWidth = image.getWidth() / frameCount;
                    image = Image.createImage(image, frameIndex * frameWidth, 0, frameWidth, image.getHeight(), 0);
                }
                hashtable.put(sb.toString(), image);
            } catch (IOException e) {
                return null;
            }
        }
        return image;
    }

    /**
     * Empties both icon caches, so later getIcon calls reload from resources.
     */
    public static void clearImageCaches(boolean bForce) {
        if (iconCache != null) {
            iconCache.clear();
        }
        if (namedIconCache != null) {
            namedIconCache.clear();
        }
    }

    private static synchronized void clearThumbnailCache() {
        thumbnailCache.clear();
    }

    /**
     * Drops every cached thumbnail and then asks the VM to collect garbage.
     */
    public static synchronized void releaseMemory() {
        clearThumbnailCache();
        System.gc();
    }

    public static synchronized Image getPlaceholderImage() {
        Image image = (Image) null;
        return image;
    }

    /**
     * Reads an image from a file URL (file:///...). Any failure gives null.
     */
    public static synchronized Image loadImage(String path) {
        Image image = null;
        try {
            byte[] data = MiscUtil.readFile(path);
            System.gc();
            image = Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
            image = null;
        }
        return image;
    }

    /**
     * Stores the value under the decimal form of targetId and replaces an existing entry only when
     * it differs; a null value throws NullPointerException from Hashtable.put.
     */
    public static void setStringValue(String value, int targetId) {
        synchronized(lock) {
            String idStr = Integer.toString(targetId);
            String existingValue = (String) stringValues.get(idStr);
            if (existingValue == null || !existingValue.equals(value)) {
                stringValues.put(idStr, value);
            }
        }
    }

    public static void setAuxValue(String value, int targetId) {
        synchronized(lock) {
            String key = Integer.toString(0);
            auxValues.put(key, value);
        }
    }

    /**
     * Produces "/appDir/icons/skinDir/", the same prefix that loadIcon builds for skinned icons.
     */
    public static String getIconPath(String appDir, String skinDir) {
        StringBuffer sb = new StringBuffer();
        sb.append("/");
        sb.append(appDir);
        sb.append("/icons/");
        sb.append(skinDir);
        sb.append("/");
        return sb.toString();
    }

    /**
     * Loads an icon by id and draws one frame of it; frameCount must be at least 1 because
     * drawIconFrame divides the width by it.
     */
    public static void drawIcon(int index, String sectionName, Graphics g, int frameCount, int frameIndex, int align) {
        Image icon = getIcon(index, sectionName);
        drawIconFrame(icon, g, frameCount, frameIndex, align);
    }

    /**
     * Thumbnails and full images share one cache but use separate keys through the "thmb_" prefix.
     */
    public static void drawThumbnail(String url, Graphics g, int frameCount, int frameIndex, int align, boolean isThumbnail) {
        System.gc();
        Image thumbImage = null;
        final String key;
        if (isThumbnail) {
            key = "thmb_" + url;
        } else {
            key = url;
        }
        if (thumbnailCache.containsKey(key)) {
            thumbImage = (Image) thumbnailCache.get(key);
        } else {
            getPlaceholderImage();
            releaseMemory();
            getPlaceholderImage();
            // The broken-image icon stands in for the thumbnail
            thumbImage = getIcon(6, null);
            thumbnailCache.put(key, thumbImage);
        }
        if (thumbImage != null) {
            drawIconFrame(thumbImage, g, frameCount, frameIndex, align);
        }
        System.gc();
    }

    /**
     * Draws at y = 0, with x set by align relative to the clip width: HCENTER centres one frame
     * and RIGHT puts it flush right; any other value draws at x = 0.
     */
    public static void drawIconFrame(Image image, Graphics g, int frameCount, int frameIndex, int align) {
        if (image != null) {
            int frameWidth = image.getWidth() / frameCount;
            int x = 0;
            if (align == Graphics.HCENTER) {
                x = (g.getClipWidth() - frameWidth) / 2;
            } else if (align == Graphics.RIGHT) {
                x = g.getClipWidth() - frameWidth;
            }
            // For a strip, the clip is narrowed to one frame's window and the image is shifted
            // left by frameIndex times frameWidth, so only that frame shows; the clip saved first
            // is put back after drawing.
            if (frameCount > 1) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int frameOffset = frameIndex * frameWidth;
                g.clipRect(x, 0, frameWidth, image.getHeight());
                g.drawImage(image, x - frameOffset, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                g.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static final String getEncoding() {
        if (encoding == null) {
            initEncoding();
        }
        return encoding;
    }

    /**
     * Encodes with the detected charset and returns an empty array if that charset is unsupported.
     */
    public static byte[] toBytes(String s) {
        if (encoding == null) {
            initEncoding();
        }
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Tries the detected charset, then the platform default, and returns "" only when both fail.
     */
    public static String fromBytes(byte[] input) {
        if (encoding == null) {
            initEncoding();
        }
        try {
            return new String(input, encoding);
        } catch (Exception e) {

        }
        try {
            return new String(input);
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Returns hex instead of text when any byte is below 0x0A, which includes tab; e.g. {0x41,
     * 0x05} gives "4105", while {0x41, 0x42} decodes to "AB".
     */
    public static String bytesToString(byte[] input) {
        if (input == null) {
            return "";
        }
        boolean binary = false;
        for (int i = 0; i < input.length; i++) {
            if ((input[i] & 0xff) < 0x0A) {
                binary = true;
                break;
            }
        }
        return binary ? toHex(input) : fromBytes(input);
    }

    /**
     * Uses UTF-8 when getBytes accepts it, and otherwise the microedition.encoding system
     * property, which may be null.
     */
    private static void initEncoding() {
        try {
            "".getBytes("UTF-8");
            encoding = "UTF-8";
        } catch (UnsupportedEncodingException e) {
            encoding = System.getProperty("microedition.encoding");
        }
    }

    /**
     * Reads one token of markupText output starting at pos and returns the position after it.
     * textCharHolder gets the span or emoticon marker, or 0 for plain text, and textIndexHolder
     * gets the emoticon code or -1. sb gets the token's text.
     */
    public static int readToken(char[] message, int pos, int messageLength, StringBuffer sb, char[] textCharHolder, short[] textIndexHolder) {
        sb.setLength(0);
        textCharHolder[0] = 0;
        textIndexHolder[0] = -1;
        int start = pos;
        char c;
        c = message[pos++];
        boolean isEmoticon = false;
        if (isEmoticonChar(c)) {
            if ((c & 0x100) == 256) {
                textCharHolder[0] = (char)(c ^ 0x100);
                textIndexHolder[0] = (short)(message[pos++] - 0xe100);
                return pos;
            }
            textCharHolder[0] = c;
            isEmoticon = true;
        } else {
            // Plain text: pos steps back so the loop reads the first char again.
            pos--;
        }
        while (pos < messageLength) {
            c = message[pos++];
            if (!isEmoticonChar(c) || c == '\ue008') {
                if (isEmoticon && c == '\ue008') {
                    return pos;
                }
            } else {
                if (pos - 1 > start) {
                    return pos - 1;
                }
            }
            sb.append(c);
        }
        return pos;
    }

    /**
     * Copies the message while replacing emoticon texts with code pairs, and passes the text
     * between them to flushMarked for span marking. Control chars other than newline become spaces
     * first.
     */
    public static StringBuffer markupText(char[] message, boolean isSystem) {
        int messageLength = message.length;
        StringBuffer out = new StringBuffer(messageLength);
        StringBuffer token = new StringBuffer();
        String strMessage = new String(message);
        for (int i = 0; i < messageLength; i++) {
            char c = message[i];
            if (c < ' ' && c != '\n') {
                c = ' ';
            }
            int emoticonIndex;
            // The match window is the longest emoticon text but never past the end of the message.
            if ((emoticonIndex = findEmoticon(strMessage, i, Math.min(maxEmoticonLength, messageLength - i))) >= 0) {
                if (token.length() > 0) {
                    flushMarked(out, token, isSystem);
                    token.setLength(0);
                }
                appendEmoticonCode(out, '\uE004', emoticonCodes[emoticonIndex]);
                // Skips the rest of the matched text; the loop's own increment supplies the last
                // step.
                i += emoticonTexts[emoticonIndex].length() - 1;
            } else {
                boolean flush = false;
                if (c != ' ') {
                    if (c == '\n') {
                        flush = true;
                    }
                }
                // A newline flushes the text gathered so far, so each newline starts a new token
                // at index 0.
                if (flush) {
                    flushMarked(out, token, isSystem);
                    token.setLength(0);
                }
                token.append(c);
            }
        }
        flushMarked(out, token, isSystem);
        return out;
    }

    // Marks e-mail addresses (only when isSystem), URLs, phone numbers and line breaks as spans
    private static void flushMarked(StringBuffer out, StringBuffer token, boolean isSystem) {
        while (token.length() > 0) {
            String message = token.toString();
            int newlinePos = token.toString().indexOf('\n');

            int[] emailIndices = {-1, message.length()};
            int atIndex = message.indexOf('@');
            if ((newlinePos == -1 || atIndex < newlinePos) && message.length() > 3 && atIndex != -1) {
                int emailStart = findDelimiter(atIndex, message, true, false);
                if (emailStart > 0) {
                    emailIndices[0] = emailStart;
                } else {
                    emailIndices[0] = 0;
                }
                int emailEnd = findDelimiter(emailIndices[0], message, false, true);
                if (emailEnd > 0) {
                    emailIndices[1] = emailEnd;
                }
                int dotPos = message.indexOf('.', atIndex);
                // Without a '.' after the '@' and inside the span, the candidate is dropped by
                // setting its start to -1.
                if (dotPos == -1 || dotPos > emailIndices[1]) {
                    emailIndices[0] = -1;
                }
            }
            int[] selected = null;
            int firstPos = newlinePos;
            int lastKind = 57345;
            // E-mail is only marked for system messages, and a newline after its start no longer
            // competes with it.
            if (isSystem && emailIndices[0] > -1) {
                if (newlinePos > -1 && newlinePos > emailIndices[0]) {
                    newlinePos = -1;
                }
                selected = emailIndices;
            }
            if (selected != null && selected[0] > -1) {
                firstPos = Math.min(selected[0], firstPos);
            }

            int urlLimit = firstPos;
            int[] urlIndices = {-1, message.length()};
            if (message.length() > 4) {
                urlIndices[0] = message.toLowerCase().indexOf("http");
                int wwwPos;
                if (urlIndices[0] != -1) {
                    wwwPos = message.toLowerCase().indexOf("www.", urlIndices[0]);
                } else {
                    wwwPos = message.toLowerCase().indexOf("www.");
                }
                if (wwwPos > -1 && (urlIndices[0] == -1 || wwwPos < urlIndices[0])) {
                    urlIndices[0] = wwwPos;
                }
            }
            int urlEnd;
            // The end is searched for only when the URL starts before the earlier span or newline;
            // otherwise the span runs to the end of the token.
            if (urlIndices[0] > -1 && (urlIndices[0] < urlLimit || urlLimit == -1)
                    && (urlEnd = findDelimiter(urlIndices[0], message, false, true)) > -1) {
                urlIndices[1] = urlEnd;
            }
            if (urlIndices[0] > -1) {
                if (selected != null && selected[0] > -1 && selected[0] > urlIndices[0] || selected == null) {
                    selected = urlIndices;
                    lastKind = 57346;
                }
                if (newlinePos > -1 && newlinePos > urlIndices[0]) {
                    newlinePos = -1;
                }
                if (selected[0] < firstPos || firstPos == -1) {
                    firstPos = selected[0];
                }
            }

            int phoneLimit = firstPos;
            int messageLength = message.length();
            int[] phoneNumberIndexes = {-1, message.length()};
            int start;
            // The phone search starts at the first digit, and only when that digit comes at or
            // before the earlier span or newline.
            if ((start = indexOfDigit(message, 0)) <= phoneLimit || phoneLimit == -1) {
                while (start != -1 && start < message.length()) {
                    int digitStart = start;
                    // Takes in one separator char just before the digits, so "+15551234567" starts
                    // at the '+'.
                    if (start > 0) {
                        start--;
                        if (".-()+".indexOf(message.charAt(start)) == -1) {
                            start++;
                        }
                    }
                    int pos = digitStart;
                    char digit;
                    while (pos < messageLength && (digit = message.charAt(pos)) >= '0' && digit <= '9') {
                        pos++;
                    }
                    // A run of more than 16 chars counted from start is skipped, and the search
                    // resumes one char past its end, or stops when the run reaches the end.
                    if (pos - start > 16) {
                        start = pos == messageLength ? -1 : pos + 1;
                        continue;
                    }
                    int digitCount = 0;
                    int letterCount = 0;
                    int separatorRun = 0;
                    int i = start;
                    int lastDigitPos = start;
                    int separatorCount = 0;
                    boolean openParens = false;
                    // Scans at most until 11 digits or 4 non-'+' separators are counted, or a char
                    // that is neither digit, separator nor uppercase letter shows up.
                    for (; i < messageLength && digitCount < 11 && separatorCount < 4; i++) {
                        char ch = message.charAt(i);
                        if (Character.isDigit(ch)) {
                            digitCount++;
                            separatorRun = 0;
                            lastDigitPos = i;
                        } else if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(ch) != -1 && ".-()+".indexOf(ch) == -1
                                && ch != ' ') {
                            // More than four uppercase letters cut the number back to its last
                            // digit.
                            if (letterCount > 4) {
                                i = lastDigitPos;
                                break;
                            }
                            letterCount++;
                            separatorRun = 0;
                        } else {
                            if (".-()+".indexOf(ch) == -1 && ch != ' ') {
                                break;
                            }
                            separatorRun++;
                            if (ch != '+') {
                                separatorCount++;
                            }
                            // A separator followed by '(' consumes the '(' too, and a ')' followed
                            // by a separator consumes that separator.
                            if (i + 1 < message.length() && message.charAt(i + 1) == '(') {
                                i++;
                                openParens = true;
                            }
                            if (ch == '(') {
                                openParens = true;
                            }
                            if (ch == ')' && openParens && i + 1 < message.length()) {
                                char following = message.charAt(i + 1);
                                if (".-()+".indexOf(following) != -1 || following == ' ') {
                                    i++;
                                    openParens = false;
                                }
                            }
                            // Two separators in a row end the number before the second one.
                            if (separatorRun > 1) {
                                i--;
                                break;
                            }
                        }
                    }
                    if (i == messageLength) {
                        i--;
                    }
                    // Unless exactly 4 or 7 letters were seen, trailing letters or separators are
                    // dropped by ending at the last digit.
                    if (letterCount != 4 && letterCount != 7) {
                        i = lastDigitPos;
                    }
                    // A number needs at least 7 chars and 7 digits; e.g. "call 555-1234 now"
                    // yields the span 5 to 13.
                    if (i - start + 1 >= 7 && digitCount >= 7) {
                        phoneNumberIndexes[0] = start;
                        phoneNumberIndexes[1] = i + 1;
                        break;
                    }
                    start = indexOfDigit(message, i + 1);
                }
            }
            if (phoneNumberIndexes[0] > -1) {
                if (selected != null && selected[0] > -1 && selected[0] > phoneNumberIndexes[0] || selected == null) {
                    selected = phoneNumberIndexes;
                    lastKind = 57349;
                }
                if (newlinePos > -1 && newlinePos > phoneNumberIndexes[0]) {
                    newlinePos = -1;
                }
            }
            if (selected != null && selected[0] > -1 && newlinePos == -1) {
                appendSpan(out, (char) lastKind, token, selected);
            } else {
                if (newlinePos == -1) {
                    out.append(token);
                    return;
                }
                selected = new int[] {newlinePos, newlinePos + 1};
                appendSpan(out, '\uE009', token, selected);
            }
            token.delete(0, selected[1]);
        }
    }

    /**
     * Chars in the Unicode private-use area mark spans and emoticons in the markup stream.
     */
    private static boolean isEmoticonChar(char c) {
        return (c >= '\uE000') && (c < '\uF8FF');
    }

    /**
     * Fills the emoticon tables from three resource strings. Texts are separated by spaces, so an
     * escaped quote becomes '"' and ".." stands for a space inside a text.
     */
    public static void initEmoticons() {
        String namesStr = Strings.getString(1042);
        String codesStr = Strings.getString(1043);
        String descriptionsStr = Strings.getString(1044);
        emoticonTexts = split(namesStr, ' ', false);
        emoticonCodes = new short[emoticonTexts.length];
        emoticonNames = split(descriptionsStr, ';', false);
        emoticonLookup = new Hashtable();
        for (int i = 0; i < emoticonTexts.length; i++) {
            if (emoticonTexts[i].indexOf("\\\"") != -1) {
                emoticonTexts[i] = replaceAll(emoticonTexts[i], "\\\"", "\"");
            }
            if (emoticonTexts[i].indexOf("..") != -1) {
                emoticonTexts[i] = replaceAll(emoticonTexts[i], "..", " ");
            }
            Character firstChar = new Character(emoticonTexts[i].charAt(0));
            emoticonLookup.put(firstChar, firstChar);
        }
        String[] counts = split(codesStr, ' ', false);
        emoticonCount = emoticonNames.length;
        minEmoticonLength = 255;
        maxEmoticonLength = 0;
        short currentCode = -1;
        int currentCount = 0;
        // Each entry of the codes string is read as the exclusive end index of one code's group,
        // e.g. "2 5" gives texts 0 and 1 code 0, and texts 2 to 4 code 1. An entry that fails to
        // parse extends the current code to all remaining texts.
        for (int i = 0; i < emoticonTexts.length; i++) {
            if (i == currentCount) {
                currentCode++;
                currentCount = parseIntOr(counts[currentCode], emoticonTexts.length);
            }
            if (i < emoticonCodes.length) {
                emoticonCodes[i] = currentCode;
            }
            int currentLength = emoticonTexts[i].length();
            maxEmoticonLength = Math.max(maxEmoticonLength, currentLength);
            minEmoticonLength = Math.min(minEmoticonLength, currentLength);
        }
        sortIndices(emoticonTexts, false);
    }

    /**
     * Returns the index of the longest emoticon text that starts at pos and fits in avail chars,
     * taking the first in array order on a tie; it returns -1 on no match and on any exception,
     * including tables not yet filled.
     */
    private static int findEmoticon(String message, int pos, int avail) {
        int longestLength = 0;
        Character byteCharacter;
        int lastIndex = -1;
        try {
            if (isEmpty(message)) {
                return -1;
            }
            byteCharacter = new Character(message.charAt(pos));
            if (emoticonLookup.get(byteCharacter) == null) {
                return -1;
            }
            int len = emoticonTexts.length;
            for (int i = 0; i < len; i++) {
                if (emoticonTexts[i].length() > avail) {
                    continue;
                }
                else if (emoticonTexts[i].charAt(0) != byteCharacter.charValue()) {
                    continue;
                }
                else if (emoticonTexts[i].compareTo(message.substring(pos, pos + emoticonTexts[i].length())) == 0) {
                    if (emoticonTexts[i].length() > longestLength) {
                        longestLength = emoticonTexts[i].length();
                        lastIndex = i;
                    }
                }
            }
            if (lastIndex < 0) {
                return -1;
            }
            return lastIndex;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * With isOpenDelimiter it looks backward: it returns the end of the last open delimiter found
     * before pos, or -1 when there is none. Otherwise, with isSystem true, it returns the nearest
     * close delimiter after pos, or -1.
     */
    private static int findDelimiter(int pos, String message, boolean isOpenDelimiter, boolean isSystem) {
        int bestPos = 0;
        int delimLength = 0;
        String[] delimiters = (isOpenDelimiter) ? openDelimiters : closeDelimiters;
        int newPos = -1;
        int found = -1;
        if (isSystem) {
            for (int i = 0; i < delimiters.length; i++) {
                found = message.indexOf(delimiters[i], pos + 1);
                if ((found != -1) && (found < newPos)) {
                    newPos = found;
                    if (isOpenDelimiter) {
                        delimLength = delimiters[i].length();
                    }
                } else {
                    if ((found != -1) && (newPos == -1)) {
                        newPos = found;
                        if (isOpenDelimiter) {
                            delimLength = delimiters[i].length();
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < delimiters.length; i++) {
                // newPos carries over from earlier delimiters, and only later matches before pos
                // replace it, so the overall last one wins.
                while ((bestPos != -1) && (bestPos < pos)) {
                    bestPos = message.indexOf(delimiters[i], newPos + 1);
                    if ((bestPos > newPos) && (bestPos < pos)) {
                        newPos = bestPos;
                        if (isOpenDelimiter) {
                            delimLength = delimiters[i].length();
                        }
                    }
                }
                bestPos = 0;
            }
        }
        return newPos + delimLength;
    }

    /**
     * Tries each digit with indexOf and keeps the smallest hit, or -1 when the text has no digit
     * after pos.
     */
    private static int indexOfDigit(String message, int pos) {
        int best = -1;
        for (char c = '0'; c <= '9'; c++) {
            int r = message.indexOf(c, pos);
            if (r != -1) {
                if (best == -1) {
                    best = r;
                } else {
                    best = Math.min(best, r);
                }
            }
        }
        return best;
    }

    private static void appendSpan(StringBuffer out, char item, StringBuffer token, int[] indices) {
        if (indices[0] > 0) {
            out.append(token.toString().substring(0, indices[0]));
        }
        out.append(item);
        out.append(token.toString().substring(indices[0], indices[1]));
        out.append('\ue008');
    }

    /**
     * Sets bit 0x100 on the type and offsets the code by 0xE100, so both chars stay in the
     * private-use range that readToken checks.
     */
    public static void appendEmoticonCode(StringBuffer out, char type, short addition) {
        out.append((char)(type | 0x100));
        out.append((char)(addition + 0xe100));
    }

    /**
     * Returns the first text with this code, or "" when the code is unknown.
     */
    public static String getEmoticonText(int code) {
        for (int i = 0; i < emoticonCodes.length; i++) {
            if (emoticonCodes[i] == code) {
                return emoticonTexts[i];
            }
        }
        return "";
    }

    /**
     * Puts element first, then the rest in case-insensitive order, leaving out every copy of
     * element; e.g. {"b","A","c"} with "c" gives {"c","A","b"}.
     */
    public static String[] sortedExcluding(String[] data, String element) {
        int[] order = sortIndices(data, true);
        Vector v = new Vector(order.length);
        if (!isEmpty(element)) {
            v.addElement(element);
        }
        for (int i = 0; i < order.length; i++) {
            if (!isEmpty(element) && data[order[i]].equals(element)) {
                continue;
            }
            v.addElement(data[order[i]]);
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Bubble-sorts an index permutation and leaves data untouched; the sort is stable and stops
     * early after a pass with no swap.
     */
    public static int[] sortIndices(String[] data, boolean caseInsensitive) {
        int[] order = new int[data.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = 0; i < order.length - 1; i++) {
            boolean swapped = false;
            for (int j = 0; j < order.length - 1 - i; j++) {
                if (caseInsensitive && data[order[j]].toLowerCase().compareTo(data[order[j + 1]].toLowerCase()) > 0 ||
                    !caseInsensitive && data[order[j]].compareTo(data[order[j + 1]]) > 0) {
                    int temp = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = temp;
                    swapped = true;
                }
            }
            if (!swapped) {
                break;
            }
        }
        return order;
    }

    /**
     * A null field is written as empty, and every field except the last gets a ';' after it.
     */
    public static void appendField(StringBuffer buf, String field, boolean last) {
        buf.append(field != null ? field : "");
        if (!last) {
            buf.append(';');
        }
    }

    public static int parseIntOr(String text, int onError) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return onError;
        }
    }

    public static final boolean isEmpty(String input) {
        return (input == null) || (input.length() == 0);
    }

    /**
     * Returns the text before the first c, or the whole string when c does not occur.
     */
    public static String firstWord(String s, char c) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    /**
     * Writes two lowercase hex digits per byte, e.g. 0x0F gives "0f" and 0xAB gives "ab".
     */
    private static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int unsigned = data[i] & 0xff;
            if (unsigned < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toString(unsigned, 16));
        }
        return sb.toString();
    }

    /**
     * A null value fails the instanceof test and gives ""; otherwise the text is cut to param
     * chars, e.g. ("hello", 3) gives "hel".
     */
    public static String truncate(String value, int param) {
        if (!(value instanceof String)) {
            return "";
        }
        return value.length() > param ?
            value.substring(0, param) :
            value;
    }

    public static String encryptToHex(String key, String data) {
        return
            toHex(
                cipher(
                    toBytes(data),
                    toBytes(key),
                    true
                )
            );
    }

    /**
     * Reads each pair of hex digits as one byte, e.g. "ff" becomes -1; an odd trailing char is
     * ignored, and a non-hex pair throws NumberFormatException.
     */
    public static String decryptFromHex(String key, String data) {
        int len = data.length();
        int byteCount = len / 2;
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            int offset = i << 1;
            bytes[i] = (byte)Integer.parseInt(data.substring(offset, offset + 2), 0x10);
        }
        return
            fromBytes(
                cipher(
                    bytes,
                    toBytes(key),
                    false
                )
            );
    }

    // Triple DES (EDE) over 8-byte blocks; decryption strips trailing zero padding
    private static byte[] cipher(byte[] data, byte[] key, boolean encrypt) {
        // Rounds up to whole 8-byte blocks with zero fill and uses at least one block, e.g. 13
        // bytes become 16; the key is zero-filled or cut to 24 bytes.
        int blocks = (data.length + 7) / 8;
        if (blocks == 0) {
            blocks++;
        }
        byte[] message = copyPadded(data, blocks << 3);
        byte[] rawKey = copyPadded(key, 24);
        DesCipher cryptoDES = new DesCipher();
        // Each block is processed on its own. Encryption uses key bytes 0, 8 and 16 in the order
        // encrypt, decrypt, encrypt, and decryption runs the reverse: decrypt with 16, encrypt
        // with 8, decrypt with 0.
        for (int i = 0; i < blocks; i++) {
            int offset = i << 3;
            boolean even = encrypt;
            int keyOffset = 0;
            int keyStep = 8;
            if (!encrypt) {
                even = false;
                keyOffset = 16;
                keyStep = -8;
            }
            for (int j = 0; j < 3; j++) {
                cryptoDES.setKey(rawKey, keyOffset);
                if (even) {
                    cryptoDES.encryptBlock(message, offset, message, offset);
                } else {
                    cryptoDES.decryptBlock(message, offset, message, offset);
                }
                even = !even;
                keyOffset += keyStep;
            }
        }
        if (!encrypt) {
            int fixedLength;
            // Finds the last nonzero byte, so plaintext that itself ends in zero bytes also loses
            // them, and an all-zero result becomes empty.
            for (fixedLength = message.length - 1; (fixedLength >= 0) && (message[fixedLength] == 0); fixedLength--);
            message = copyPadded(message, fixedLength + 1);
        }
        return message;
    }


    /**
     * Returns a new array of exactly len bytes, cut or zero-filled.
     */
    private static byte[] copyPadded(byte[] in, int len) {
        byte[] out = new byte[len];
        System.arraycopy(in, 0, out, 0, Math.min(len, in.length));
        return out;
    }

    /**
     * Reads a MIDlet property and falls back to defaultValue when it is missing or empty.
     */
    public static final String getAppProperty(String key, String defaultValue) {
        String value = AppContext.midlet.getAppProperty(key);
        return !isEmpty(value) ? value : defaultValue;
    }

    /**
     * Returns null for null or empty input. A trailing separator adds no empty element, while two
     * in a row give one, e.g. "a  b" gives {"a","","b"} and "a b " gives {"a","b"}. With
     * bKeepQuotes each token keeps its separator, e.g. "a b" gives {"a ","b"}.
     */
    public static final String[] split(String stringToSplit, char cQuote, boolean bKeepQuotes) {
        int nNextTokenIndex = 0;
        int nQuoteCount = 0;
        if (isEmpty(stringToSplit)) {
            return null;
        }
        while (-1 != (nNextTokenIndex = stringToSplit.indexOf(cQuote, nNextTokenIndex))) {
            nNextTokenIndex++;
            nQuoteCount++;
        }
        if (stringToSplit.charAt(stringToSplit.length() - 1) != cQuote) {
            nQuoteCount++;
        }
        String[] v = new String[nQuoteCount];
        nQuoteCount = 0;
        int tokenStart = 0;
        int tokenIndex;
        while (-1 != (tokenIndex = stringToSplit.indexOf(cQuote, tokenStart))) {
            if (!bKeepQuotes) {
                v[nQuoteCount] = stringToSplit.substring(tokenStart, tokenIndex);
                tokenStart = tokenIndex + 1;
            } else {
                v[nQuoteCount] = stringToSplit.substring(tokenStart, tokenIndex + 1);
                tokenStart = tokenIndex + 1;
            }
            nQuoteCount++;
        }
        if (nQuoteCount < v.length) {
            v[v.length - 1] = stringToSplit.substring(tokenStart);
        }
        return v;
    }

    public static final String[] splitSemicolon(String name) {
        return split(name, ';', false);
    }

    /**
     * Returns the label when it fits strictly inside the width; otherwise it cuts chars from the
     * end until the rest plus the suffix fits, returning "" if nothing does. A null font means
     * proportional, plain, medium.
     */
    public static final String fitWithSuffix(String label, int availableWidth, String suffix, Font pFont) {

        Font font = pFont;
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        if (font.stringWidth(label) < availableWidth) {
            return label;
        }
        availableWidth -= font.stringWidth(suffix);
        int endIndex = label.length();
        while (endIndex > 0) {
            String segment = label.substring(0, endIndex);
            if (font.stringWidth(segment) < availableWidth) {
                return new StringBuffer().append(segment).append(suffix).toString();
            }
            endIndex--;
        }
        return "";
    }

    public static void splitUrl(String url, String[] outputArray) {
        String suffix = null;
        String host = null;
        final String protocolDelimiter = "://";
        int protocolPos = url.indexOf(protocolDelimiter);
        String path = "/";
        if (protocolPos != -1) {
            int pathPos = url.indexOf('/', protocolPos + protocolDelimiter.length());
            if (pathPos != -1) {
                path = url.substring(pathPos);
                host = url.substring(protocolPos + protocolDelimiter.length(), pathPos);
            } else {
                host = url.substring(protocolPos + protocolDelimiter.length());
            }
            suffix = url.substring(0, protocolPos + protocolDelimiter.length());
            outputArray[0] = suffix;
            outputArray[1] = host;
            outputArray[2] = path;
        }
    }

    /**
     * Builds the result piece by piece; with no match the whole string is returned, and an empty
     * str gives "".
     */
    public static String replaceAll(String str, String original, String replacement) {
        int pos = 0;
        int endPos = 0;
        String result = "";
        while ((endPos = str.indexOf(original, pos)) >= 0) {
            result = new StringBuffer().append(result).append(str.substring(pos, endPos)).append(replacement).toString();
            pos = endPos + original.length();
        }
        if (pos < str.length()) {
            result = new StringBuffer().append(result).append(str.substring(pos)).toString();
        }
        return result;
    }

    /**
     * Null or empty input gives "".
     */
    public static String removeSpaces(String in) {
        String out = null;
        int length = 0;
        if ((in == null) || ((length = in.length()) == 0)) {
            out = "";
        } else {
            StringBuffer stripped = new StringBuffer(length);
            for (int i = 0; i < length; i++) {
                if (in.charAt(i) == ' ') {
                    continue;
                }
                stripped.append(in.charAt(i));
            }
            out = stripped.toString();
        }
        return out;
    }

    /**
     * Writes each String key followed by ';' in Hashtable enumeration order, which the code does
     * not fix.
     */
    public static String joinKeys(Hashtable table) {
        StringBuffer keys = new StringBuffer();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            keys.append(key);
            keys.append(';');
        }
        return keys.toString();
    }

    /**
     * Adds each ';'-ended piece as a key with an empty value; a last piece without a ';' is not
     * added, e.g. "a;b" adds only "a".
     */
    public static void addKeys(String keyString, Hashtable table) {
        int pos = 0;
        int keyStart = pos;
        while (-1 != (pos = keyString.indexOf(';', keyStart))) {
            table.put(keyString.substring(keyStart, pos), "");
            keyStart = pos + 1;
        }
    }

    /**
     * Writes "key;value;" for each entry, the format parsePairs reads back; keys and values must
     * not contain ';' for the round trip to hold.
     */
    public static String joinPairs(Hashtable table) {
        if (table == null) {
            return "";
        }
        StringBuffer pairs = new StringBuffer();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            pairs.append(key);
            pairs.append(';');
            pairs.append(table.get(key));
            pairs.append(';');
        }
        return pairs.toString();
    }

    /**
     * Reads alternating keys and values, each ended by ';', and stops at a key that has no closing
     * ';' after its value.
     */
    public static void parsePairs(String keyValuePairs, Hashtable table) {
        if (keyValuePairs == null || table == null) {
            return;
        }
        int pos = 0;
        int startPos = pos;
        while (-1 != (pos = keyValuePairs.indexOf(';', startPos))) {
            String key = keyValuePairs.substring(startPos, pos);
            pos++;
            startPos = pos;
            if ((pos = keyValuePairs.indexOf(';', startPos)) == -1) {
                break;
            }
            String value = keyValuePairs.substring(startPos, pos);
            pos++;
            startPos = pos;
            table.put(key, value);
        }
    }

    /**
     * Lays the text out in the activity's full view width.
     */
    public static FormItem[] layoutText(MenuScreen pActivity, char[] pText, boolean async, boolean bTap, boolean bLink, Font font) {
        return layoutTextInWidth(pActivity, pText, async, bTap, font, pActivity.getViewWidth());
    }

    /**
     * Reads markup tokens in order and turns each into FormItems via ItemFactory. Plain text is
     * wrapped word by word, while link spans are wrapped whole. A line-break span highlights the
     * previous item, or adds a blank label when there is none. An emoticon pair leaves wordBuf
     * empty, so split returns null and no item is added for it.
     */
    public static FormItem[] layoutTextInWidth(MenuScreen activity, char[] text, boolean async, boolean bTap, Font font, int maxWidth) {
        int startIndex = 0;
        Vector resultList = new Vector();
        int length = text.length;
        StringBuffer wordBuf = new StringBuffer();
        char[] oneChar = new char[1];
        short[] oneShort = new short[1];
        boolean isLink = false;
        while (startIndex < length) {
            startIndex = readToken(text, startIndex, length, wordBuf, oneChar, oneShort);
            char nextChar = oneChar[0];
            // E-mail, URL and phone spans are kept as one piece
            if (nextChar == '\uE001' || nextChar == '\uE005' || nextChar == '\uE002') {
                isLink = true;
            }
            if (nextChar == '\uE009') {
                if (resultList.size() > 0) {
                    FormItem wordItem = (FormItem) resultList.elementAt(resultList.size() - 1);
                    wordItem.setHighlighted(true);
                } else {
                    resultList.addElement(ItemFactory.createTitledLabel(activity, " ", false, true, -1, false, false));
                }
            } else if (!isLink) {
                // Keeping the spaces lets each word item carry its trailing space into the wrapped
                // line.
                String[] wordTokens = split(wordBuf.toString(), ' ', true);
                if (wordTokens != null) {
                    for (int k = 0; k < wordTokens.length; k++) {
                        if (!isEmpty(wordTokens[k])) {
                            ItemFactory.wrapWord(
                                activity,
                                resultList,
                                font,
                                wordTokens[k],
                                async,
                                -1,
                                false,
                                false,
                                false,
                                0);
                        }
                    }
                }
            } else {
                ItemFactory.wrapWord(
                    activity,
                    resultList,
                    font,
                    wordBuf.toString(),
                    async,
                    -1,
                    false,
                    false,
                    false,
                    0);
            }
            // Reset each time, since the link flag applies to one token only.
            isLink = false;
        }
        FormItem[] retFormItems = new FormItem[resultList.size()];
        for (int i = 0; i < resultList.size(); i++) {
            retFormItems[i] = (FormItem) resultList.elementAt(i);
        }
        if (retFormItems.length >= 1) {
            // Only the last item takes the bTap highlight state.
            retFormItems[retFormItems.length - 1].setHighlighted(bTap);
        }
        return retFormItems;
    }

    /**
     * Several of these getters pass identical face, style and size arguments to Font.getFont.
     */
    public static Font getSystemFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Font getRegularFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Font getLargeFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    public static Font getMediumFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Font getStandardFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Font getBoldFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static Font getStrongFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static Font getEmphasisFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static Font getHeavyFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static Font getMonospaceBoldFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static Font getMonospaceFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Font getMonoFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
}
