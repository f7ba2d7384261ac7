package unnamed;

/**
 * Chooses the language map for the phone's locale: the map of its language where one is
 * shipped, else English.
 */
public final class LocaleReset {
    /** Languages a map may be shipped for; English is the fallback. */
    static final String[] LANGUAGES = {"en", "es", "fr", "de"};

    private LocaleReset() {
    }

    public static void reset() {
        String locale = System.getProperty("microedition.locale");
        String language = "en";
        if (locale != null && locale.length() >= 2) {
            String prefix = locale.substring(0, 2).toLowerCase();
            for (int i = 0; i < LANGUAGES.length; i++) {
                if (LANGUAGES[i].equals(prefix) && isShipped(prefix)) {
                    language = prefix;
                }
            }
        }
        ResourceCache.setLanguage(language);
    }

    /** Whether the map of the language ships. */
    static boolean isShipped(String language) {
        return LocaleReset.class.getResourceAsStream("/lang_" + language + ".map") != null;
    }
}
