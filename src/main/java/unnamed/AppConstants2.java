/*
 * Static values shared by the whole MIDlet: small system fonts, a colour table, labelled commands,
 * short command codes, MIME type lists, keypad character groups, the photos directory, and mutable
 * mode state read and written through static getters and setters. Static initializers run in
 * textual order when the class is first used. So APPMODE copies defaultMode, declared above it,
 * and PHOTOS_DIR is filled by calling photosDir during that same initialization.
 */
package unnamed;

/**
 * Application constants.
 */
public class AppConstants2 {
    
    /**
     * Built once at class initialization with Font.getFont, so every user shares this one Font
     * object.
     */
    public static final javax.microedition.lcdui.Font boldSmallFont 
        = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
            javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL);

    public static final javax.microedition.lcdui.Font plainSmallFont 
        = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
            javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);

    /**
     * Packed 0xRRGGBB ints read by index. The trailing comma adds no element, so the array has
     * five entries.
     */
    public static final int[] palette = { 
        0x2F73AE, 0xA2C0DB, 0x0A4579,
        0x000000, 0x000000, 
    };
    
    /**
     * One shared command instance with label "Select", type SCREEN and priority 1. Screens that
     * add it all hold the same object.
     */
    public static final LabelCommand CMD_3_BUFFERED_SEARCH = 
            new LabelCommand("Select", javax.microedition.lcdui.Command.SCREEN, 1);
    
    /**
     * Current application mode.
     */
    public static int currentMode = 0;

    /**
     * Last application mode.
     */
    private static int lastMode = 0;

    /**
     * Default application mode.
     */
    private static int defaultMode = 1;

    /**
     * Public and not final, so any code can change the limit at run time.
     */
    public static int MAX_SEND_ATTEMPTS = 3;

    /**
     * Initial mode, taken from the default mode.
     */
    public static int APPMODE = defaultMode;
    
    /**
     * These shorts are not final, so they are not compile-time constants and readers see whatever
     * value is current. Together with MENU_TOP_ITEM, MENU_GROUP, navigate, toggle, check and
     * uncheck, they use each value from 1 to 31 once.
     */
    public static short CODE_1 = 1;
    public static short CODE_4 = 4;
    public static short CODE_5 = 5;
    public static short CODE_6 = 6;
    public static short CODE_7 = 7;
    public static short CODE_8 = 8;
    public static short CODE_9 = 9;
    public static short CODE_10 = 10;
    public static short CODE_11 = 11;
    public static short CODE_12 = 12;
    public static short CODE_13 = 13;
    public static short CODE_14 = 14;
    public static short CODE_15 = 15;
    public static short CODE_16 = 16;
    public static short CODE_17 = 17;
    public static short CODE_21 = 21;
    public static short CODE_22 = 22;
    public static short CODE_23 = 23;
    public static short CODE_24 = 24;
    public static short CODE_25 = 25;
    public static short CODE_26 = 26;
    public static short CODE_27 = 27;
    public static short CODE_28 = 28;
    public static short CODE_29 = 29;
    public static short CODE_30 = 30;
    /** Menu parents of the contact list and the picture grid's commands. */
    public static short MENU_TOP_ITEM = 2;
    public static short MENU_GROUP = 3;
    /**
     * These fill the gaps 18, 19, 20 and 31 left in the CODE_ numbering.
     */
    public static short navigate = 18;
    public static short toggle = 19;
    public static short check = 20;
    public static short uncheck = 31;
    
    /**
     * Public, mutable byte starting at 1.
     */
    public static byte flags = 1;
    
    /**
     * Despite the name, this list includes two video types besides the three audio types, five
     * entries in all.
     */
    public static final String[] MIME_TYPES_AUDIO = {
        "audio/midi", "audio/wav", "audio/mpeg", 
        "video/3gpp", "video/mpeg",
    };
    
    /**
     * Shared command labelled "Search", with the same type and priority as CMD_3_BUFFERED_SEARCH.
     */
    public static final LabelCommand DEFAULT_CHAR_PICK_LABEL =
            new LabelCommand("Search", javax.microedition.lcdui.Command.SCREEN, 1);
    
    /**
     * Characters displayed on SMS keypad
     */
    public static final String[] SMS_KEYPAD_CHARS = {
        " 0", ".,'?!\"1-()@/:_", "ABC2", "DEF3",
        "GHI4", "JKL5", "MNO6", "PQRS7",
        "TUV8", "WXYZ9"
    };
    
    /**
     * Both "image/jpeg" and "image/jpg" appear, so either spelling matches.
     */
    public static final String[] MIME_TYPES_IMAGE = {
        "image/jpeg", "image/jpg", "image/gif", "image/png",
    };
    
    /**
     * Underlined text font.
     */
    public static final javax.microedition.lcdui.Font underlinedFont 
            = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_UNDERLINED, javax.microedition.lcdui.Font.SIZE_SMALL);

    /**
     * Set current application mode.
     * 
     * @param mode current application mode
     */
    public static void setCurrentMode(int mode) {
        // No range check is done, and lastMode is not touched; callers that track the previous
        // mode must call setLastMode themselves.
        currentMode = mode;
    }

    /**
     * Get current application mode.
     * 
     * @return current application mode
     */
    public static int getCurrentMode() {
        return currentMode;
    }
    
    /**
     * Get last application mode.
     * 
     * @return last application mode
     */
    public static int getLastMode() {
        return lastMode;
    }

    /**
     * Set last application mode.
     * 
     * @param mode last application mode
     */
    public static void setLastMode(int mode) {
        lastMode = mode;
    }
    
    /**
     * Device's photos directory.
     */
    public static final String PHOTOS_DIR = photosDir();

    /**
     * Reads the optional fileconn.dir.photos system property. It yields an empty string when the
     * property is not defined, and the trimmed value otherwise.
     */
    private static String photosDir() {
        String dir = System.getProperty("fileconn.dir.photos");
        return dir == null ? "" : dir.trim();
    }
}
