package unnamed;

/**
 * Sizes of the setting and text id ranges, and the text ids (counted after the settings) of the
 * status names and notices.
 */
public final class Opcodes {
    /** Settings have ids 0 .. settingCount - 1 (config.dat and the stored values). */
    public static final int settingCount = 500;
    /** Texts have ids below settingCount + langCount. */
    public static final int langCount = 1500;
    public static final int offlineKey = settingCount + 627;
    public static final int onlineKey = settingCount + 628;
    public static final int awayKey = settingCount + 629;
    public static final int busyKey = settingCount + 630;
    public static final int invisibleKey = settingCount + 631;
    public static final int idleKey = settingCount + 632;
    public static final int fallbackKey = settingCount + 633;
    /** Text code (in the network's map) of the notice an SMS wake-up for a user shows. */
    public static final int serviceNoticeKey = 1330;

    private Opcodes() {
    }
}
