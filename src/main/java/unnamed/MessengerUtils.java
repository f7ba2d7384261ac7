/*
 * Gathers static helpers used across the messenger: URL encoding and decoding, emoticon matching
 * and splitting, status icon and resource lookups, SIM and device identity read from platform
 * properties, and small record-store persistence. The one instance exists only to serve as the
 * Notifier for avatar downloads. requestImage stores the contact in pendingContact and starts the
 * shared store, and onNotify later consumes that contact, so only one avatar request can be
 * pending at a time. Record-store helpers work in pairs on the same store name: saveImsi with
 * hasImsiChanged, writeRecordStore with readRecordBytes, and markFirstLaunched with isFirstLaunch.
 * Many methods swallow exceptions and return null, false or their input instead of throwing.
 */
package unnamed;

import com.nokia.mid.s40.sim.MultiSIMUtils;
import com.nokia.mid.ui.DeviceControl;
import com.oz.mobile.libraries.application.Messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Notifier so the shared store can call onNotify when an avatar file is ready; every
 * other member is static.
 */
public final class MessengerUtils implements Notifier {
    /**
     * Created lazily by requestImage and passed to the shared store as the callback; the
     * constructor also stores itself here.
     */
    private static MessengerUtils instance;
    /**
     * Name of the record store whose emptiness isFirstLaunch tests and to which markFirstLaunched
     * adds a record.
     */
    public static String firstLaunchStoreName = "NokiaFirstLaunch";
    /**
     * Contact whose avatar is awaited; a newer requestImage replaces it, and onNotify clears it
     * only after a successful save.
     */
    private static Account pendingContact;
    /**
     * Chooses the path in onNotify: true decodes and saves the avatar here, false hands the file
     * path to ChatController.loadImageFile.
     */
    public static boolean saveAvatarToFile = true;
    /**
     * Plain flag and string that this class only stores and returns through the accessors near the
     * end.
     */
    private static boolean enabled = false;
    private static String cachedValue = "";

    private MessengerUtils() {
        instance = this;
    }

    /**
     * Removes the domain marker searched for below and everything after it, keeping the part
     * before its '@'. A marker at index 0 is not cut, and a string ending with the domain tested
     * first is returned whole; null and empty input come back unchanged.
     */
    public static String stripYahooSuffix(String s) {
        if (MiscUtil.isNullOrEmpty(s)) {
            return s;
        }

        if (s.endsWith("@yahoo.cn")) {
            return s;
        }

        int idx = s.indexOf("@yahoo.");

        if (idx > 0) {
            return s.substring(0, idx);
        }

        return s;
    }

    public static String stripAtDomain(String s) {
        if (MiscUtil.isEmptyText(s)) {
            return s;
        }

        int idx = s.indexOf('@');

        if (idx == 0) {
            return "";
        } else if (idx > 0) {
            return s.substring(0, idx);
        } else {
            return s;
        }
    }

    ///
    // Plays the notification sound and vibrates if enabled.
    // newLine is part of the sound file name.
    ///
    public static void playNotification(String networkId, String newLine) {
        ChatController controller = ChatController.getInstance();

        // Sound needs both the alert and audio switches; vibration below is decided separately, so
        // it can run while sound is off.
        if (ChatController.messageAlerts && ChatController.audioEnabled) {
            Account contact = controller.findItem(networkId);
            String sTypeM = "audio/midi";
            String sTypeS = ".mid";
            // A null or unknown media type keeps the MIDI defaults set above.
            if (ResourceCache.mediaType != null) {
                if (ResourceCache.mediaType.equals("mp3")) {
                    sTypeM = "audio/mpeg";
                    sTypeS = ".mp3";
                } else if (ResourceCache.mediaType.equals("mid")) {
                    sTypeM = "audio/midi";
                    sTypeS = ".mid";
                } else if (ResourceCache.mediaType.equals("wav")) {
                    sTypeM = "audio/x-wav";
                    sTypeS = ".wav";
                }
            }
            // Example: networkId "abc", newLine "_in" and media type "mp3" give "/abc_in.mp3",
            // played as "audio/mpeg".
            String fullPath = new StringBuffer().append("/").append(networkId).append(newLine).append(sTypeS).toString();

            // When the contact found for networkId passes ChatController.isValid, the network part
            // of the name is replaced by the fixed "/amx" prefix, so the example above becomes
            // "/amx_in.mp3".
            if (ChatController.isValid(contact)) {
                fullPath = new StringBuffer().append("/amx").append(newLine).append(sTypeS).toString();
            }

            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            audioPlayer.play(fullPath, sTypeM);
        }

        // vibration
        if (ChatController.vibrateEnabled && ChatController.profileVibrates) {
            try {
                // First argument 50, duration 500 ms; any failure ends the method silently.
                DeviceControl.startVibra(50, 500L);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Returns the "_avatars/" path under the private directory and creates that directory when it
     * is missing. Errors are only printed and the path is still returned, so callers cannot tell
     * from the result whether the directory exists; saveFile checks again with
     * MiscUtil.createDirectory.
     */
    public static String getAvatarDir() {
        String result;
        result = getPrivateDir() + "_avatars/";

        FileConnection fc = null;

        try {
            fc = (FileConnection) Connector.open(result);

            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Opens the directory named by the private-directory platform property and calls create() when
     * it does not exist; the property value is returned whatever the outcome.
     */
    private static String getPrivateDir() {
        String s = System.getProperty("fileconn.dir.private");
        FileConnection fc = null;

        try {
            fc = (FileConnection) Connector.open(s);

            if (!fc.exists()) {
                fc.create();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }

        return s;
    }

    /**
     * Requests the avatar at 60 by 40.
     */
    public static void requestImageDefault(String networkId, Account item) {
        requestImage(networkId, item, 60, 40);
    }

    /**
     * The contact is recorded before the request starts so onNotify can find it. The shared store
     * receives the single instance as its callback, with the size and the value 3 passed through
     * unchanged.
     */
    public static void requestImage(String networkId, Account item, int width, int height) {
        pendingContact = item;

        if (instance == null) {
            instance = new MessengerUtils();
        }

        Messenger.getSharedStore().init(networkId, width, height, 3, instance);
    }

    /**
     * Called back with the downloaded avatar path. It works on pendingContact, which requestImage
     * set, and on the chat view held by ChatController.
     */
    @Override
    public final void onNotify(String path) {
        ChatController controller = ChatController.getInstance();

        // check whether the pendingContact is valid or not
        if (pendingContact == null || pendingContact.getFlags() < 9 || path == null) {
            // Returns without work when no contact is pending, its flags are below 9, or no path
            // was given; the pending contact stays set in each case.
            return;
        }

        // With saving on, the file bytes become the contact's cached bytes and image, are written
        // to <statusKey>.jpg in the avatar folder, and the <statusKey>_temp.jpg file is deleted
        // before the shared store is reset.
        if (saveAvatarToFile) {
            try {
                pendingContact.cacheBytes = MiscUtil.readFile(path);

                if (pendingContact.cacheBytes != null) {
                    pendingContact.avatarImage = Image.createImage(pendingContact.cacheBytes, 0, pendingContact.cacheBytes.length);
                }

                MiscUtil.saveFile(pendingContact.cacheBytes, new StringBuffer().append(getAvatarDir()).append(pendingContact.getStatusKey()).append(".jpg").toString(), true);
                MiscUtil.deleteFile(new StringBuffer().append(getAvatarDir()).append(pendingContact.getStatusKey()).append("_temp.jpg").toString());
                Messenger.getSharedStore().reset();

                // current screen is ChatListScreen
                boolean update = (controller.display.getCurrent() instanceof CanvasView ? true : false);

                // The header avatar is refreshed only when the current displayable is a CanvasView
                // and the contact has avatars both enabled and loaded.
                if (update) {
                    if (pendingContact.avatarsEnabled && pendingContact.avatarLoaded) {
                        controller.chatView.headerPanel.setAvatar(pendingContact.avatarImage);

                        controller.chatView.scheduleRepaint();
                    }
                }

                // Cleared only after every step above succeeded; an exception returns early and
                // leaves the contact pending.
                pendingContact = null;
            } catch (Exception e) {
                return;
            }
        } else {
            // This branch does not clear pendingContact, so a later onNotify still refers to the
            // same contact.
            controller.loadImageFile(path);
        }
    }

    /**
     * Builds "Mmm-DD-YYYY_HH:MM:SS" from the current local Calendar. Calendar.MONTH is zero-based
     * and indexes monthName directly, HOUR_OF_DAY gives a 24-hour clock, and the year is written
     * as returned.
     */
    public static String getTimestamp() {
        String month;
        String date;
        String year;
        String hour;
        String min;
        String sec;
        String[] monthName = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
        Calendar calendar = Calendar.getInstance();

        date = new StringBuffer().append("").append(calendar.get(Calendar.DATE)).toString();
        month = new StringBuffer().append("").append(monthName[calendar.get(Calendar.MONTH)]).toString();
        year = new StringBuffer().append("").append(calendar.get(Calendar.YEAR)).toString();
        hour = new StringBuffer().append("").append(calendar.get(Calendar.HOUR_OF_DAY)).toString();
        min = new StringBuffer().append("").append(calendar.get(Calendar.MINUTE)).toString();
        sec = new StringBuffer().append("").append(calendar.get(Calendar.SECOND)).toString();

        // Single-digit fields get a leading zero, so minute 7 becomes "07"; the month is a fixed
        // three-letter name and needs none.
        if (date.trim().length() == 1) {
            date = padZero(date);
        }

        if (hour.trim().length() == 1) {
            hour = padZero(hour);
        }

        if (min.trim().length() == 1) {
            min = padZero(min);
        }

        if (sec.trim().length() == 1) {
            sec = padZero(sec);
        }

        StringBuffer timestamp = new StringBuffer();

        timestamp.append(month);
        timestamp.append("-");
        timestamp.append(date);
        timestamp.append("-");
        timestamp.append(year);
        timestamp.append("_");
        timestamp.append(hour);
        timestamp.append(":");
        timestamp.append(min);
        timestamp.append(":");
        timestamp.append(sec);

        return timestamp.toString();
    }

    /**
     * Prepends exactly one '0'; it is only called for one-character values.
     */
    private static String padZero(String s) {
        StringBuffer padded = new StringBuffer();

        padded.append("0");
        padded.append(s);

        return padded.toString();
    }

    /**
     * Sorts the whole vector with MiscUtil.sortByLength.
     */
    public static void sortVector(Vector vec) {
        int n = vec.size();
        MiscUtil.sortByLength(vec, 0, n - 1, false);
    }

    /**
     * Same as splitWithEmoticonsFlag, but plain text is not split at spaces.
     */
    public static void splitWithEmoticons(String message, Vector v, Account emoticons) {
        splitWithEmoticonsFlag(message, v, emoticons, false);
    }

    /**
     * Each IntPair holds the emoticon's index in the list (first) and its start in the message
     * (second). idx is inside when start <= idx < start + emoticon length, so ":)" recorded at 4
     * covers 4 and 5.
     */
    private static boolean isInsideMatch(Vector emoticons, int idx, Vector matches) {
        for (int i = 0; i < matches.size(); ++i) {
            IntPair match = (IntPair) matches.elementAt(i);

            int matchLen = emoticons.elementAt(match.first).toString().length();

            if (idx >= match.second && idx < match.second + matchLen) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests every position of the span [start, start + len), so a partial overlap at either end
     * counts. The cost grows with span length times the number of recorded matches.
     */
    private static boolean overlapsMatch(Vector emoticons, int start, int len, Vector matches) {
        for (int k = start; k < start + len; ++k) {
            if (isInsideMatch(emoticons, k, matches)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits a message into text parts and emoticon indexes.
     * 
     * @param message   The string to split
     * @param v         [out] Vector of string + emoticon key index
     * @param smileyRef The contact whose smiley list is used
     * @param splitStr  Whether to divide the non-emoticons part by space
     */
    public static synchronized void splitWithEmoticonsFlag(String message, Vector v, Account smileyRef, boolean splitStr) {
        int i;
        Vector matches = new Vector();
        // Every non-blank entry of the contact's smiley list is searched for. The matches are then
        // ordered by position, and the message is emitted as alternating text Strings and Integer
        // smiley indexes.
        Vector emoticons = smileyRef.getSmileyList();

        for (i = 0; i < emoticons.size(); ++i) {
            String str = emoticons.elementAt(i).toString();

            // Blank entries are skipped; an empty entry would be found at every index and the
            // search below would never advance.
            if (str.trim().length() == 0) {
                continue;
            }

            int j = message.indexOf(str);

            if (j == -1) {
                continue;
            }

            // The search resumes after the end of each occurrence, so overlapping occurrences of
            // one entry are found once: "aa" in "aaa" is found only at 0.
            while (j != -1) {
                // The whole span is checked against earlier matches. Emoticons earlier in
                // the smiley list win: a later entry that overlaps an already recorded match
                // is dropped.
                if (overlapsMatch(emoticons, j, str.length(), matches) == false) {
                    matches.addElement(new IntPair(i, j));
                }

                // Index of the next match.
                j = message.indexOf(str, j + str.length());
            }
        }

        // Sort the matches by position.
        for (i = 0; i < matches.size(); i++) {
            for (int j = 0; j < matches.size() - i - 1; j++) {
                IntPair currentMatch = (IntPair) matches.elementAt(j);
                IntPair nextMatch = (IntPair) matches.elementAt(j + 1);

                // Bubble sort by start position: the current element is removed and reinserted one
                // slot to the right. Two matches never share a start, because overlapping ones
                // were rejected above.
                if (currentMatch.second > nextMatch.second) {
                    matches.removeElementAt(j);
                    matches.insertElementAt(currentMatch, j + 1);
                }
            }
        }

        // First message index not yet emitted.
        int currentPos = 0;

        for (i = 0; i < matches.size(); ++i) {
            IntPair match = (IntPair) matches.elementAt(i);
            // Text between the previous emoticon and this one; it is empty when two emoticons
            // touch.
            String sub = message.substring(currentPos, match.second);

            // With splitStr, each space-terminated word is emitted with its trailing space, so "hi
            // there " gives "hi " and "there ". Whatever follows the last space goes through the
            // check below.
            if (splitStr && sub.trim().length() > 0) {
                while (sub.indexOf(" ") != -1) {
                    // In mirrored layouts every piece is inserted at index 0, so v ends up in the
                    // reverse order of the message.
                    if (AppContext.mirrored) {
                        v.insertElementAt(sub.substring(0, sub.indexOf(" ") + 1), 0);
                    } else {
                        v.addElement(sub.substring(0, sub.indexOf(" ") + 1));
                    }

                    sub = sub.substring(sub.indexOf(" ") + 1);
                }
            }

            // Whitespace-only text before an emoticon is dropped.
            if (sub.trim().length() > 0) {
                if (AppContext.mirrored) {
                    v.insertElementAt(sub, 0);
                } else {
                    v.addElement(sub);
                }
            }

            String tmp = emoticons.elementAt(match.first).toString();

            // The Integer added is what findSmileyIndex returns for the matched text, not
            // match.first.
            int idx = smileyRef.findSmileyIndex(tmp);

            if (AppContext.mirrored) {
                v.insertElementAt(Integer.valueOf(Integer.toString(idx)), 0);
            } else {
                v.addElement(Integer.valueOf(Integer.toString(idx)));
            }

            // Moves past the emoticon text.
            currentPos = match.second + emoticons.elementAt(match.first).toString().length();
        }

        // Text after the last emoticon is added even when it is only whitespace, and it is never
        // split at spaces. Example: "hi :) ok" with ":)" in the list yields "hi ", that smiley's
        // index, then " ok".
        if (currentPos < message.length()) {
            String substr = message.substring(currentPos, message.length());
            if (AppContext.mirrored) {
                v.insertElementAt(substr, 0);
            } else {
                v.addElement(substr);
            }
        }
    }

    ///
    // Returns true if the message has a character that may start an emoticon
    // and contains no URL.
    ///
    public static boolean containsSpecialChars(String msg) {
        // One of these characters is enough to go on; they are the same characters that
        // matchEmoticonLength accepts as a first character.
        if (msg.indexOf(':') == -1 && msg.indexOf('8') == -1 && msg.indexOf('>') == -1 && msg.indexOf(';') == -1 && msg.indexOf('O') == -1 && msg.indexOf('=') == -1 && msg.indexOf('(') == -1 && msg.indexOf('@') == -1 && msg.indexOf('B') == -1 && msg.indexOf('X') == -1 && msg.indexOf('~') == -1 && msg.indexOf('3') == -1 && msg.indexOf('%') == -1 && msg.indexOf('*') == -1 && msg.indexOf('L') == -1 && msg.indexOf('<') == -1 && msg.indexOf('[') == -1 && msg.indexOf('$') == -1 && msg.indexOf('0') == -1 && msg.indexOf('b') == -1 && msg.indexOf('|') == -1 && msg.indexOf('^') == -1 && msg.indexOf('+') == -1 && msg.indexOf(')') == -1 && msg.indexOf(']') == -1 && msg.indexOf('#') == -1 && msg.indexOf('/') == -1 && msg.indexOf('}') == -1 && msg.indexOf('-') == -1 && msg.indexOf('Q') == -1 && msg.indexOf('P') == -1 && msg.indexOf('I') == -1 && msg.indexOf('x') == -1 && msg.indexOf('o') == -1 && msg.indexOf('i') == -1) {
            return false;
        }

        boolean flag = true;

        // A message with a URL gives false even when it has emoticon characters.
        if (TextFormatter.containsUrl(msg)) {
            return false;
        }

        return flag;
    }

    ///
    // Try to match 11, 10, 9 .. 2 chars as a smiley and return the matched
    // length minus one.
    // Returns 0 if couldn't find any
    ///
    public static int matchEmoticonLength(Account contact, char[] cs, int start) {
        // A search starts only at these first characters; any other character returns 0 at once.
        if (cs[start] == ':' || cs[start] == '8' || cs[start] == '>' || cs[start] == ';' || cs[start] == 'O' || cs[start] == '=' || cs[start] == '(' || cs[start] == '@' || cs[start] == 'B' || cs[start] == 'X' || cs[start] == '~' || cs[start] == '3' || cs[start] == '%' || cs[start] == '*' || cs[start] == 'L' || cs[start] == '<' || cs[start] == '[' || cs[start] == '$' || cs[start] == '0' || cs[start] == 'b' || cs[start] == '|' || cs[start] == '^' || cs[start] == '+' || cs[start] == ')' || cs[start] == ']' || cs[start] == '#' || cs[start] == '/' || cs[start] == '}' || cs[start] == '-' || cs[start] == 'Q' || cs[start] == 'P' || cs[start] == 'I' || cs[start] == 'x' || cs[start] == 'o' || cs[start] == 'i') {
            int res = -1;

            // Lengths are tried longest first, 11 down to 2, and each only when the whole span
            // fits in cs, so the longest listed smiley at start wins. Example: ":-)x" at 0 with
            // ":-)" listed skips lengths 11 to 5, misses ":-)x", finds ":-)" and returns 2. A
            // one-character smiley is never matched, so 0 can only mean no match.
            if (start + 10 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 11));
                if (res >= 0) {
                    return 10;
                }
            }

            if (start + 9 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 10));
                if (res >= 0) {
                    return 9;
                }
            }

            if (start + 8 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 9));
                if (res >= 0) {
                    return 8;
                }
            }

            if (start + 7 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 8));
                if (res >= 0) {
                    return 7;
                }
            }

            if (start + 6 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 7));
                if (res >= 0) {
                    return 6;
                }
            }

            if (start + 5 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 6));
                if (res >= 0) {
                    return 5;
                }
            }

            if (start + 4 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 5));
                if (res >= 0) {
                    return 4;
                }
            }

            if (start + 3 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 4));
                if (res >= 0) {
                    return 3;
                }
            }

            if (start + 2 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 3));
                if (res >= 0) {
                    return 2;
                }
            }

            if (start + 1 < cs.length) {
                res = contact.findSmileyIndex(new String(cs, start, 2));
                if (res >= 0) {
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Returns the trimmed text before the first '/' of the platform property, so "X-1/ABC" gives
     * "X-1", or null when there is no '/'. The property must be set, because indexOf on null
     * throws here.
     */
    public static String getPlatformName() {
        String uaProf = null;

        String platform = System.getProperty("microedition.platform");

        int index = platform.indexOf("/");

        if (index != -1) {
            uaProf = platform.substring(0, index).trim();
        }

        return uaProf;
    }

    /**
     * Encodes a String to be used in a URL
     * 
     * Every byte of the UTF-8 form that is not a letter, a digit, '_', '-', '.'
     * or '*' is percent-encoded.
     * 
     * @param str       a String to be used in a URL
     * @return          a String encoded for use in a URL
     */
    public static String encodeUrl(String str) {
        byte[] byteParam = null;

        try {
            byteParam = str.getBytes("UTF-8");
        } catch (Exception e) {
        }

        return percentEncode(byteParam);
    }

    /**
     * Makes two passes over the UTF-8 bytes. The first escapes '/', '@', '+', space, tab and '%'.
     * The second escapes every other byte outside letters, digits and "_-.*" but keeps '%', so
     * first-pass escapes survive. Example: "a/b%" becomes "a%2fb%25", with lowercase hex from
     * toHexPair.
     */
    public static String encodeUrlFully(String str) {
        byte[] byteParam = null;

        try {
            try {
                byteParam = str.getBytes("UTF-8");
            } catch (Exception e) {
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            /********** Percent-encode reserved characters **********/
            for (int i = 0; i < byteParam.length; i++) {
                byte b = byteParam[i];

                if (b == '/' || b == '@' || b == '+' || b == ' ' || b == '\t' || b == '%') {
                    out.write('%');
                    out.write(toHexPair(byteParam[i]).getBytes());
                } else {
                    out.write(b);
                }
            }

            byteParam = out.toByteArray();
            out.reset();

            /********** Percent-encode everything else that is not unreserved **********/
            for (int i = 0; i < byteParam.length; i++) {
                byte b = byteParam[i];

                // '%' is kept so the escapes written above stay intact
                boolean unreserved = (b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b == '_') || b == '-' || b == '.' || b == '*' || b == '%';

                // Multi-byte UTF-8 characters are escaped byte by byte, so "é" (bytes C3 A9) gives
                // "%c3%a9".
                if (!unreserved) {
                    out.write('%');
                    out.write(toHexPair(byteParam[i]).getBytes());
                } else {
                    out.write(b);
                }
            }

            byteParam = out.toByteArray();
        } catch (Exception e) {
        }

        return new String(byteParam);
    }

    ///
    // This is the general method to encode a URL string.
    ///
    private static String percentEncode(byte[] bytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            /********** Percent-encode reserved characters **********/
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];

                if (b == '/' || b == '@' || b == '+' || b == ' ' || b == '\t') {
                    out.write('%');
                    out.write(toHexPair(bytes[i]).getBytes());
                } else {
                    out.write(b);
                }
            }

            bytes = out.toByteArray();
            out.reset();

            /********** Percent-encode everything else that is not unreserved **********/
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];

                boolean unreserved = (b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b == '_') || b == '-' || b == '.' || b == '*';

                if (!unreserved) {
                    out.write('%');
                    out.write(toHexPair(bytes[i]).getBytes());
                } else {
                    out.write(b);
                }
            }

            bytes = out.toByteArray();
        } catch (Exception e) {
        }

        return new String(bytes);
    }

    ///
    // Convert byte to base16
    ///
    private static String toHexPair(byte b) {
        StringBuffer sb = new StringBuffer();

        char c;

        c = (char) ((b & 0xf0) >> 4);

        if (c > 9) {
            c += 'a' - 10;
        } else {
            c += '0';
        }

        sb.append(c);

        c = (char) (b & 0x0f);

        if (c > 9) {
            c += 'a' - 10;
        } else {
            c += '0';
        }

        sb.append(c);

        return sb.toString();
    }

    ///
    // Decodes every percent escape of the string.
    ///
    public static String decodePercent(String str) {
        // Any type other than 2 decodes every escape; 1 is passed here.
        return decodePercentSelective(str, 1);
    }

    ///
    // Decodes percent escapes. With type 2, an escape is only decoded when it
    // stands for '/', '@', '+', ' ', ':' or a tab; other escapes stay unchanged.
    // Returns null on failure, e.g. for an empty string.
    ///
    public static String decodePercentSelective(String str, int type) {
        String ret = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int i = 0;

            do {
                // A '%' starts an escape only when another character follows and that character is
                // not '%'. In "%%41" the first '%' is copied as is, and the second is examined on
                // the next turn of the loop and treated as the escape "%41".
                if (str.charAt(i) == '%' && i + 1 < str.length() && str.charAt(i + 1) != '%') {
                    // Without two characters after the '%', as in a trailing "%4", the '%' is
                    // copied and the remaining characters follow one by one.
                    if (i + 2 < str.length()) {
                        char[] ch = new char[2];
                        ch[0] = str.charAt(i + 1);
                        ch[1] = str.charAt(i + 2);

                        // MiscUtil.encodeToBytes turns the two characters into bytes. For type 2,
                        // the resulting text is compared with the listed characters to decide
                        // whether to decode.
                        byte[] temp = MiscUtil.encodeToBytes(new String(ch));

                        String tempStr = new String(temp);

                        if (type == 2 && !MiscUtil.matchesText(tempStr, "/") && !MiscUtil.matchesText(tempStr, "@") && !MiscUtil.matchesText(tempStr, "+") && !MiscUtil.matchesText(tempStr, " ") && !MiscUtil.matchesText(tempStr, ":")
                                && !MiscUtil.matchesText(tempStr, "\t")) {
                            // A kept escape is copied as its original three characters.
                            bos.write(str.charAt(i));
                            bos.write(ch[0]);
                            bos.write(ch[1]);
                        } else {
                            bos.write(temp, 0, temp.length);
                        }

                        // Skips the two consumed characters; the i++ below then moves past them.
                        i += 2;
                    } else {
                        bos.write(str.charAt(i));
                    }
                } else {
                    // write(int) keeps only the low 8 bits of each char, so the input is expected
                    // to be ASCII.
                    bos.write(str.charAt(i));
                }
                i++;
            } while (i < str.length());

            byte[] buf = bos.toByteArray();

            // The bytes are turned back into text with the platform default encoding.
            ret = new String(buf);
        } catch (Exception e) {
        }

        return ret;
    }

    ///
    // Loads the bytes of the contact's icon resource.
    ///
    private static byte[] loadIconBytes(Account contact, String name) {
        // The resource path comes from ChatController.getNetworkImagePath, so the same icon name
        // can resolve to a different file depending on the contact.
        ChatController controller = ChatController.getInstance();
        return AppContext.resources.loadResourceBytes(controller.getNetworkImagePath(contact, name));
    }

    public static byte[] getStatusIcon(Account contact) {
        int flags = contact.getFlags();
        byte[] img = null;

        // Flag value 5 is replaced by MessageDispatcher.computeStatus before the switch. Values 1
        // to 4 share one offline choice, 9 to 13 each name one icon, and any other value returns
        // null.
        if (flags == 5) {
            flags = MessageDispatcher.computeStatus(contact, true);
        }

        switch (flags) {
        // offline states
        case 1:
        case 2:
        case 3:
        case 4:
            // One protocol uses the not-logged-in icon for the offline values; every other
            // protocol gets the offline icon.
            if (contact.getProtocol().equals("msn") == true) {
                img = loadIconBytes(contact, "/not_logged_in");
                break;
            }
            img = loadIconBytes(contact, "/status_offline");
            break;
        case 9:
            img = loadIconBytes(contact, "/status_online");
            break;
        case 10:
            img = loadIconBytes(contact, "/status_away");
            break;
        case 11:
            img = loadIconBytes(contact, "/status_busy");
            break;
        case 12:
            img = loadIconBytes(contact, "/status_invisible");
            break;
        case 13:
            img = loadIconBytes(contact, "/status_idle");
            break;
        default:
            break;
        }

        return img;
    }

    /**
     * Uses the same flag mapping as getStatusIcon, but returns a resource key's local index as a
     * decimal string instead of image bytes; unmapped flags give null.
     */
    public static String getStatusIconPath(Account contact, int protocolType) {
        int flags = contact.getFlags();
        String ret = null;

        if (flags == 5) {
            flags = MessageDispatcher.computeStatus(contact, true);
        }

        switch (flags) {
        // offline states
        case 1:
        case 2:
        case 3:
        case 4:
            ret = getResourceString(Opcodes.offlineKey, protocolType);
            break;

        case 9:
            ret = getResourceString(Opcodes.onlineKey, protocolType);
            break;
        case 10:
            ret = getResourceString(Opcodes.awayKey, protocolType);
            break;
        case 11:
            ret = getResourceString(Opcodes.busyKey, protocolType);
            break;
        case 12:
            ret = getResourceString(Opcodes.invisibleKey, protocolType);
            break;
        case 13:
            ret = getResourceString(Opcodes.idleKey, protocolType);
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * Returns ResourceCache.toLocalIndex(defKey) as text; protocolType does not change the result.
     */
    private static String getResourceString(int defKey, int protocolType) {
        return new StringBuffer().append("").append(ResourceCache.toLocalIndex(defKey)).toString();
    }

    /**
     * Reads the setting at defKey + row, so 261 with row 2 reads setting 263.
     */
    public static String getStringById(int defKey, int row) {
        return AppContext.resources.getSetting(defKey + row);
    }

    ///
    // Appends the account's status line suffix to the statusText.
    ///
    public static String appendStatusSuffix(String statusText, Account contact) {
        if (statusText == null) {
            return statusText;
        }

        int defKey = Opcodes.fallbackKey; // Fall to our resources if we have no better idea
        int row = 0;

        row = ChatController.getInstance().indexOfAccount(contact);

        // An invalid contact gets no suffix.
        if (ChatController.isValid(contact) == false) {
            return statusText;
        }

        // get the suffix for the account
        String s = getStringById(261, ChatController.getInstance().getAccountRow(contact));
        // When the per-account setting is empty, the local index of Opcodes.fallbackKey is used as
        // text instead.
        if (MiscUtil.isEmptyText(s)) {
            s = getResourceString(defKey, row);
        }
        // When MiscUtil.lookupStringId knows s as a string id, its localized text replaces s;
        // otherwise s itself is appended. A null s leaves statusText unchanged.
        int sId = MiscUtil.lookupStringId(s);
        s = (sId != -1) ? AppContext.resources.getLocalizedText(sId) : s;

        return (s == null) ? statusText : statusText + s;
    }

    ///
    // A user name with the account's domain ("user" becomes "user@domain").
    ///
    public static String qualifyUserName(String userName, Account account) {
        // Example: "bob" with domain "host" gives "bob@host", and with domain "@host" no second
        // '@' is added. A name with an '@' after its first character, or an account with no
        // domain, is returned unchanged.
        String domain = account.getDomain();
        if (MiscUtil.isEmptyText(domain) || userName.indexOf('@') > 0) {
            return userName;
        }
        return userName + (domain.charAt(0) == '@' ? "" : "@") + domain;
    }

    public static boolean isSpecialContact(Object data) {
        // Accepts an Account, tested with isProtocol, or a protocol String, tested with
        // MiscUtil.matchesText, against the same four codes. Any other object, including null,
        // gives false.
        boolean isTelePlat = false;
        if (data instanceof Account) {
            Account account = (Account) data;
            if (account.isProtocol("tel") || account.isProtocol("cla") || account.isProtocol("cme") || account.isProtocol("por")) {
                isTelePlat = true;
            }
        } else if (data instanceof String) {
            String plat = (String) data;
            if (MiscUtil.matchesText(plat, "tel") || MiscUtil.matchesText(plat, "cla") || MiscUtil.matchesText(plat, "cme") || MiscUtil.matchesText(plat, "por")) {
                isTelePlat = true;
            }
        }
        return isTelePlat;
    }

    public static String[] getEmoticons(Account contact) {
        // Special contacts read setting 214 directly. Others first read an integer setting at the
        // contact's smiley set id (default 10) and add 255 to pick the list setting, so a value of
        // 3 reads setting 258. The list is split on "[EMOT]" and each piece is trimmed.
        int emoticonId = contact.getSmileySet();
        String imgList = "";

        if (isSpecialContact(contact)) {
            imgList = AppContext.resources.getSetting(214);
        } else {
            int defLength = 10;
            int emCount = AppContext.resources.getSettingInt(emoticonId + 0, defLength);
            imgList = AppContext.resources.getSetting(emCount + 255);
        }

        Vector outVec = null;
        outVec = MiscUtil.splitByDelimiter(imgList, "[EMOT]");
        String[] emotString = new String[outVec.size()];
        for (int i = 0; i < outVec.size(); ++i) {
            emotString[i] = outVec.elementAt(i).toString().trim();
        }

        return emotString;
    }

    ///
    // Save personalized messages.
    ///
    public static void savePersonalMessages(Account contact) {
        // A null or empty map leaves the store untouched.
        if (contact.nameMap == null || contact.nameMap.size() <= 0) {
            return;
        }

        // Record numbers start at 1 and follow the Hashtable's enumeration order, which is not
        // defined.
        int i = 1;
        RecordStoreStream output = new RecordStoreStream();

        for (Enumeration keys = contact.nameMap.keys(); keys.hasMoreElements();) {
            // The stream is reset for each entry, so each record holds one trimmed key followed by
            // its trimmed value; loadPersonalMessages reads them back in that order.
            output.reset();

            String key = (String) keys.nextElement();
            String value = (String) contact.nameMap.get(key);

            output.writeString(key.trim());
            output.writeString(value.trim());

            int result = -1;

            try {
                result = RecordStoreStream.saveRecord(new StringBuffer().append(contact.getLocalizedName()).append("_PERSONAL_MSG").toString(), i, output.toByteArray(), output.size());
            } catch (Exception e) {
            }

            // The first failed save, shown by a negative result or an exception, stops the loop,
            // and later entries are not written.
            if (result < 0) {
                return;
            }

            ++i;
        }
    }

    ///
    // Load personalized messages.
    ///
    public static void loadPersonalMessages(Account contact) {
        // Opens the store without creating it, so a contact with no saved messages throws and the
        // error is ignored. Loaded pairs go into nameMap, replacing the values of keys already
        // present.
        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append(contact.getLocalizedName()).append("_PERSONAL_MSG").toString(), false);

            if (recordStore != null && recordStore.getNumRecords() > 0) {
                RecordEnumeration recordID = recordStore.enumerateRecords(null, null, false);

                RecordStoreStream input = new RecordStoreStream();

                if (contact.nameMap == null) {
                    contact.nameMap = new Hashtable();
                }

                while (recordID.hasNextElement()) {
                    int id = recordID.nextRecordId();
                    byte[] data = recordStore.getRecord(id);

                    if (data != null) {
                        input.setBuffer(data);

                        String key = input.readString();
                        String val = input.readString();

                        contact.nameMap.put(key, val);
                    }
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    ///
    // Registers the default resource entries.
    ///
    public static void registerDefaults() {
        // Each call registers one entry with a resource id string and two integers passed through
        // to ResourceCache. The order is kept as written: protocolCode103 is registered twice, and
        // protocolCode188 gets setEntryValue right after its registerEntry.
        ResourceCache.registerEntry(AppConstants.protocolCode102, "677", 1, 3, null);
        ResourceCache.registerEntry(AppConstants.protocolCode163, "609", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode241, "713", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode165, "620", 2, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode149, "622", 4, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode238, "607", 4, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode128, "697", 4, 1, null);
        ResourceCache.registerEntry(AppConstants2.CODE_27, "610", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode167, "617", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode168, "616", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCode173, "702", 1, 12, null);
        ResourceCache.registerEntry(AppConstants2.CODE_28, "587", 1, 12, null);
        ResourceCache.registerEntry(AppConstants2.CODE_29, "615", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCode172, "703", 4, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode148, "", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode130, "", 2, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode131, "702", 2, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCodeFullNamePrompt, "598", 2, 2, null);
        ResourceCache.registerEntry(AppConstants.protocolCode122, "583", 2, 2, null);
        ResourceCache.registerEntry(AppConstants.protocolCode143, "", 2, 3, null);
        ResourceCache.registerEntry(AppConstants.protocolCode103, "677", 1, 3, null);
        ResourceCache.registerEntry(AppConstants.protocolCode103, "677", 1, 2, null);
        ResourceCache.registerEntry(AppConstants.protocolCode156, "", 1, 4, null);
        ResourceCache.registerEntry(AppConstants.protocolCode105, "", 1, 4, null);
        ResourceCache.registerEntry(AppConstants.protocolCode158, "626", 1, 5, null);
        ResourceCache.registerEntry(AppConstants.protocolCode136, "613", 1, 5, null);
        ResourceCache.registerEntry(AppConstants.protocolCode114, "587", 1, 3, null);
        ResourceCache.registerEntry(AppConstants.protocolCode157, "614", 1, 5, null);
        ResourceCache.registerEntry(AppConstants.protocolCode107, "", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode151, "", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode152, "", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode111, "584", 1, 5, null);
        ResourceCache.registerEntry(AppConstants.protocolCode153, "", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode150, "", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode154, "", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode129, "", 1, 7, null);
        ResourceCache.registerEntry(AppConstants.protocolCode188, "686", 1, 7, null);
        ResourceCache.setEntryValue(AppConstants.protocolCode188, "710");
        ResourceCache.registerEntry(AppConstants.protocolCode179, "686", 1, 7, null);
        ResourceCache.registerEntry(AppConstants.protocolCode189, "604", 1, 7, null);
        ResourceCache.registerEntry(AppConstants2.CODE_30, "685", 1, 9, null);
        ResourceCache.registerEntry(AppConstants.protocolCode146, "", 1, 20, null);
        ResourceCache.registerEntry(AppConstants.protocolCode119, "", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCode132, "611", 1, 8, null);
        ResourceCache.registerEntry(AppConstants.protocolCode138, "705", 4, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode137, "704", 2, 1, null);
        ResourceCache.registerEntry(AppConstants2.CODE_25, "596", 1, 1, null);
        ResourceCache.registerEntry(AppConstants2.CODE_26, "591", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode139, "708", 8, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode161, "715", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode104, "580", 1, 2, null);
        ResourceCache.registerEntry(AppConstants.protocolCode147, "621", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCode108, "", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCode106, "581", 1, 7, null);
        ResourceCache.registerEntry(AppConstants.protocolCode166, "698", 1, 7, null);
        ResourceCache.registerEntry(AppConstants2.CODE_1, "683", 2, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode133, "Parsed Line", 1, 3, null);
        ResourceCache.registerEntry(AppConstants.protocolCode121, "702", 1, 7, null);
        ResourceCache.registerEntry(AppConstants.protocolCode140, "708", 1, 7, null);
        ResourceCache.registerEntry(AppConstants.protocolCode109, "585", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCode124, "599", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCode227, "", 8, 3, null);
        ResourceCache.registerEntry(AppConstants.protocolCode141, "708", 1, 3, null);
        ResourceCache.registerEntry(AppConstants.protocolCode142, "708", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode115, "589", 1, 6, null);
        ResourceCache.registerEntry(AppConstants.protocolCode113, "588", 1, 2, null);
        ResourceCache.registerEntry(AppConstants.protocolCode208, "681", 1, 20, null);
        ResourceCache.registerEntry(AppConstants.protocolCode204, "", 1, 2, null);
        ResourceCache.registerEntry(AppConstants.protocolCode215, "678", 1, 20, null);
        ResourceCache.registerEntry(AppConstants.protocolCode205, "582", 1, 20, null);
        ResourceCache.registerEntry(AppConstants.protocolCode206, "592", 1, 20, null);
        ResourceCache.registerEntry(AppConstants.protocolCode190, "612", 1, 10, null);
        ResourceCache.registerEntry(AppConstants.protocolCode191, "595", 1, 10, null);
        ResourceCache.registerEntry(AppConstants.protocolCode210, "605", 1, 4, null);
        ResourceCache.registerEntry(AppConstants.protocolCode211, "606", 1, 5, null);
        ResourceCache.registerEntry(AppConstants.protocolCode212, "", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode214, "682", 2, 3, null);
        ResourceCache.registerEntry(AppConstants2.CODE_8, "702", 2, 1, null);
        ResourceCache.registerEntry(AppConstants2.CODE_21, "Test", 4, 1, null);
        ResourceCache.registerEntry(AppConstants2.CODE_23, "Test", 4, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCode196, "484", 2, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCodeListOptions, "590", 1, 12, null);
        ResourceCache.registerEntry(AppConstants.protocolCodeOpenItem, "601", 1, 1, null);
        ResourceCache.registerEntry(AppConstants.protocolCodeSwitchAccount, "602", 1, 7, null);
        ResourceCache.registerEntry(AppConstants2.MENU_TOP_ITEM, "603", 1, 7, null);
        ResourceCache.registerEntry(AppConstants2.MENU_GROUP, "618", 1, 7, null);
        ResourceCache.registerEntry(AppConstants2.navigate, "619", 1, 1, null);
        ResourceCache.registerEntry(AppConstants2.toggle, "623", 1, 1, null);
        ResourceCache.registerEntry(AppConstants2.check, "680", 2, 1, null);
        ResourceCache.registerEntry(AppConstants2.uncheck, "684", 2, 1, null);

        System.currentTimeMillis();
    }

    // Network code of the active SIM
    public static String getMnc() {
        String mnc = null;
        try {
            // MultiSIMUtils.getActiveSIMSlot(4) picks the per-SIM property for slot 1 or 2. Any
            // other slot, or an empty value, falls back to the single-SIM property, and an
            // exception gives null.
            if (Messenger.isMultiSim) {
                int subId = MultiSIMUtils.getActiveSIMSlot(4);

                if (subId == 1) {
                    mnc = System.getProperty("com.nokia.multisim.mnc.sim1");
                } else if (subId == 2) {
                    mnc = System.getProperty("com.nokia.multisim.mnc.sim2");
                }

                // If the mnc is empty use the single sim getter to fetch the MNC
                if (MiscUtil.isEmptyText(mnc) == true) {
                    mnc = System.getProperty("com.nokia.mid.mnc");
                }
            } else {
                mnc = System.getProperty("com.nokia.mid.mnc");
            }
        } catch (Exception e) {
            mnc = null;
        }

        return mnc;
    }

    /**
     * Returns the code from index 3 on, so "12345" gives "45".
     */
    public static String getMncSuffix() {
        String mnc = null;

        // A per-SIM value shorter than 3 characters throws inside mncPart, and the method then
        // returns null without trying the single-SIM property.
        try {
            if (Messenger.isMultiSim) {
                int subId = MultiSIMUtils.getActiveSIMSlot(4);

                if (subId == 1) {
                    // A missing per-SIM property leaves mnc null, so the single-SIM fallback below
                    // is used.
                    mnc = mncPart(System.getProperty("com.nokia.multisim.mnc.sim1"), 3, -1);
                } else if (subId == 2) {
                    mnc = mncPart(System.getProperty("com.nokia.multisim.mnc.sim2"), 3, -1);
                }

                // If the mnc is empty use the single sim getter to fetch the MNC
                if (MiscUtil.isEmptyText(mnc) == true) {
                    mnc = System.getProperty("com.nokia.mid.mnc").substring(3);
                }
            } else {
                mnc = System.getProperty("com.nokia.mid.mnc").substring(3);
            }
        } catch (Exception e) {
            mnc = null;
        }

        return mnc;
    }

    /**
     * Returns the first 3 characters, so "12345" gives "123"; a shorter value throws and yields
     * null.
     */
    public static String getMncPrefix() {
        String mnc = null;

        try {
            if (Messenger.isMultiSim) {
                int subId = MultiSIMUtils.getActiveSIMSlot(4);

                if (subId == 1) {
                    mnc = mncPart(System.getProperty("com.nokia.multisim.mnc.sim1"), 0, 3);
                } else if (subId == 2) {
                    mnc = mncPart(System.getProperty("com.nokia.multisim.mnc.sim2"), 0, 3);
                }

                // If the mnc is empty use the single sim getter to fetch the MNC
                if (MiscUtil.isEmptyText(mnc) == true) {
                    mnc = System.getProperty("com.nokia.mid.mnc").substring(0, 3);
                }

            } else {
                mnc = System.getProperty("com.nokia.mid.mnc").substring(0, 3);
            }
        } catch (Exception e) {
            mnc = null;
        }

        return mnc;
    }

    /**
     * A negative end means up to the end of the string; null input stays null, so the caller's
     * empty check falls back.
     */
    private static String mncPart(String s, int begin, int end) {
        if (s == null) {
            return null;
        }
        return end < 0 ? s.substring(begin) : s.substring(begin, end);
    }

    /**
     * Unlike the MNC getters this method has no try block, and a missing property gives null.
     */
    public static String getNetworkId() {
        String networkId = "";

        if (Messenger.isMultiSim) {
            int subId = MultiSIMUtils.getActiveSIMSlot(4);

            if (subId == 1) {
                networkId = System.getProperty("com.nokia.multisim.networkID.sim1");
            } else if (subId == 2) {
                networkId = System.getProperty("com.nokia.multisim.networkID.sim2");
            }

            // If the networkId is empty use the single sim getter to fetch the id
            if (MiscUtil.isEmptyText(networkId) == true) {
                networkId = System.getProperty("com.nokia.mid.networkID");
            }

        } else {
            networkId = System.getProperty("com.nokia.mid.networkID");
        }

        return networkId;
    }

    ///
    // Store the IMSI on Record Store
    ///
    public static void saveImsi() {
        // Writes ChatController.sImsi followed by an int 0 into record 1 of the "IMSI" store;
        // hasImsiChanged reads only the string back.
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("IMSI", true);

            RecordStoreStream recordStream = new RecordStoreStream();
            recordStream.reset();
            recordStream.writeString(ChatController.sImsi);
            recordStream.writeInt(0);

            int size = recordStream.size();

            RecordStoreStream.saveRecord("IMSI", 1, recordStream.toByteArray(), size);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    ///
    // Load IMSI
    ///
    public static String getImsi() {
        // Uses the same slot and fallback choice as getMnc; an empty result becomes "unassigned".
        String imsi = "unassigned";

        try {
            if (Messenger.isMultiSim) {
                int subId = MultiSIMUtils.getActiveSIMSlot(4);

                if (subId == 1) {
                    imsi = System.getProperty("com.nokia.multisim.imsi.sim1");
                } else if (subId == 2) {
                    imsi = System.getProperty("com.nokia.multisim.imsi.sim2");
                }

                // If the imsi is empty use the single sim getter to fetch the IMSI
                if (MiscUtil.isEmptyText(imsi) == true) {
                    imsi = System.getProperty("com.nokia.mid.imsi");
                }

            } else {
                imsi = System.getProperty("com.nokia.mid.imsi");
            }

            if (MiscUtil.isEmptyText(imsi)) {
                imsi = "unassigned";
            }
        } catch (Exception e) {
        }

        return imsi;
    }

    ///
    // Load MSISDN
    ///
    public static String getMsisdn() {
        // The variable named imsi holds the MSISDN here; the result is null when no property is
        // set.
        String imsi = null;

        try {
            if (Messenger.isMultiSim) {
                int subId = MultiSIMUtils.getActiveSIMSlot(4);

                if (subId == 1) {
                    imsi = System.getProperty("com.nokia.multisim.msisdn.sim1");
                } else if (subId == 2) {
                    imsi = System.getProperty("com.nokia.multisim.msisdn.sim2");
                }

                // If the msisdn is empty use the single sim getter to fetch the MSISDN
                if (MiscUtil.isEmptyText(imsi) == true) {
                    imsi = System.getProperty("com.nokia.mid.msisdn");
                }

            } else {
                imsi = System.getProperty("com.nokia.mid.msisdn");
            }
        } catch (Exception e) {
        }

        return imsi;
    }

    ///
    // Load phone IMEI number
    ///
    public static String getImei() {
        // Reads a single property; the result is null when it is unset or on an exception.
        String imei = null;

        try {
            imei = System.getProperty("com.nokia.mid.imei");
        } catch (Exception e) {
            return null;
        }

        return imei;
    }

    ///
    // Removes spaces and dashes from the string.
    ///
    public static String stripSpaceDashes(String str) {
        // Example: " 12-34 56 " gives "123456"; the final trim removes any other whitespace left
        // at the ends.
        char[] hyphenArray = new char[] { ' ', '-' };
        StringBuffer sb = new StringBuffer();
        boolean bFlag = false;
        for (int i = 0; i < str.length(); i++) {
            for (int loop = 0; loop < hyphenArray.length; loop++) {
                if (str.charAt(i) == hyphenArray[loop]) {
                    bFlag = true;
                }
            }
            if (bFlag != true) {

                sb.append(str.charAt(i));
            }
            bFlag = false;
        }
        return sb.toString().trim();
    }

    ///
    // Compare stored IMSI with current
    ///
    public static boolean hasImsiChanged() {
        // Returns true only when record 1 of "IMSI" holds a non-empty IMSI and
        // ChatController.sImsi is non-empty and differs from it.
        RecordStore rs = null;
        String imsi = null;
        boolean bFlag = false;

        try {
            rs = RecordStore.openRecordStore("IMSI", true);
            int count = rs.getNumRecords();

            if (count > 0) {
                byte[] imsiloaded = rs.getRecord(1);
                RecordStoreStream recordStream = new RecordStoreStream();
                recordStream.setBuffer(imsiloaded);
                imsi = recordStream.readString();
                imsi = imsi.trim();
            } else {
                bFlag = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        // For an empty store bFlag was set to true above, but imsi is still null here, so the
        // result becomes false.
        if (MiscUtil.isEmptyText(imsi)) {
            bFlag = false;
        } else {
            if (MiscUtil.isEmptyText(ChatController.sImsi) == false && ChatController.sImsi.equals(imsi) == false) {
                bFlag = true;
            }
        }

        return bFlag;
    }

    ///
    // Read bytes from record stores.
    ///
    public static byte[] readRecordBytes(String str) {
        // Reads a length-prefixed byte block from record 1, the layout writeRecordStore writes. A
        // missing store, an empty store or a read error returns null.
        RecordStore rs = null;
        byte[] bytes = null;

        try {
            rs = RecordStore.openRecordStore(str, false);

            if (rs.getNumRecords() > 0) {
                byte[] bytesLoaded = rs.getRecord(1);
                RecordStoreStream recordStream = new RecordStoreStream();
                recordStream.setBuffer(bytesLoaded);
                bytes = recordStream.readBytes();
                RecordStoreStream.stripLengthPrefix(bytes);
            }
        } catch (Exception e) {
            bytes = null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        return bytes;
    }

    ///
    // Write bytes to record stores.
    ///
    public static boolean writeRecordStore(String iDStore, byte[] bytes) {

        // Replaces the whole store: it is deleted first, ignoring errors such as a missing store,
        // and then recreated with one record holding the bytes through
        // RecordStoreStream.writeBytes. Null or empty bytes only delete the store and return
        // false; false also comes back for an empty id or a failed write.
        if (MiscUtil.isEmptyText(iDStore)) {
            return false;
        }

        try {
            if (null != bytes && bytes.length > 0) {
                RecordStore.deleteRecordStore(iDStore);
            } else {
                RecordStore.deleteRecordStore(iDStore);
                return false;
            }
        } catch (Exception e) {
        }

        RecordStore rs = null;
        boolean bRet = true;

        try {
            rs = RecordStore.openRecordStore(iDStore, true);
            RecordStoreStream recordStream = new RecordStoreStream();
            recordStream.reset();
            recordStream.writeBytes(bytes, 0, bytes.length);
            // In a newly created store the first record gets id 1, which is the record
            // readRecordBytes reads.
            rs.addRecord(recordStream.toByteArray(), 0, recordStream.size());

        } catch (Exception e) {
            bRet = false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        return bRet;
    }

    ///
    // helper method to save a byte array to the given file once the _avatars
    // folder of the private folder is available
    ///
    public static void saveFile(byte[] fileBytes, String fileName) {
        // Null bytes are ignored. The file is written only when MiscUtil.createDirectory reports
        // the avatar folder available, and fileName is used as given rather than joined to that
        // folder.
        if (fileBytes == null) {
            return;
        }

        try {
            if (MiscUtil.createDirectory(getAvatarDir()) == true) {
                MiscUtil.saveFile(fileBytes, fileName, true);
            }
        } catch (Exception ex) {
            return;
        }
    }

    public static void setEnabled(boolean enabled) {
        MessengerUtils.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setCachedValue(String value) {
        MessengerUtils.cachedValue = value;
    }

    public static String getCachedValue() {
        return cachedValue;
    }

    ///
    // To check whether the application is launched first time or NOT.
    // Returns false if the record store can't be opened.
    ///

    public static boolean isFirstLaunch() {
        boolean result = false;
        RecordStore rs = null;

        try {
            // Opening with create set to true leaves the store in place from here on, but it stays
            // empty until markFirstLaunched adds a record.
            rs = RecordStore.openRecordStore(firstLaunchStoreName, true);
            // True only when the store is new or holds no records.
            result = (rs.getNumRecords() <= 0);
        } catch (Exception ex) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception exx) {

            }
        }

        return result;
    }

    ///
    // Marks the application as launched.
    ///

    public static void markFirstLaunched() {
        // Adds a new record on every call; any record makes isFirstLaunch return false, so
        // repeated calls do not change that result.
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(firstLaunchStoreName, true);
            String str = "FirstTimeLaunched";
            rs.addRecord(str.getBytes(), 0, str.getBytes().length);
        } catch (Exception ex) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Removes one leading "wv:" in any letter case, so "WV:bob" gives "bob"; null passes through.
     */
    public static final String stripWvPrefix(String username) {
        if (username != null && username.regionMatches(true, 0, "wv:", 0, 3)) {
            username = username.substring(3);
        }

        return username;
    }

    /**
     * encode some reserved characters for authentication interface purpose
     * 
     * @param str   input string that contains reserved characters
     * @return      the encoded string
     */
    public static String urlEncodeReserved(String str) {
        // Escapes only the characters listed, with uppercase hex, and copies every other character
        // unchanged, non-ASCII included. '%' itself becomes "%25", so "50% off" gives
        // "50%25%20off".
        StringBuffer out = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
            case '+':
                out.append("%2B");
                break;
            case ',':
                out.append("%2C");
                break;
            case '/':
                out.append("%2F");
                break;
            case ':':
                out.append("%3A");
                break;
            case ';':
                out.append("%3B");
                break;
            case '=':
                out.append("%3D");
                break;
            case '?':
                out.append("%3F");
                break;
            case '&':
                out.append("%26");
                break;
            case '#':
                out.append("%23");
                break;
            case '$':
                out.append("%24");
                break;
            case '\\':
                out.append("%5C");
                break;
            case ' ':
                out.append("%20");
                break;
            case '<':
                out.append("%3C");
                break;
            case '>':
                out.append("%3E");
                break;
            case '%':
                out.append("%25");
                break;
            case '~':
                out.append("%7E");
                break;
            default:
                out.append(str.charAt(i));
                break;
            }
        }

        return out.toString();
    }
}
