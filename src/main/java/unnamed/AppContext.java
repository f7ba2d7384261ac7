/*
 * Singleton holding global UI flags and shared objects for the MIDlet. getInstance builds it on
 * first use; the constructor clears ready and creates the shared ResourceCache with argument 100,
 * so resources is null until then. start records the MIDlet and loads the config file, and
 * initialize records the screen and prepares the splash, touch flag, arrow images and record keys.
 * populateMenu binds commands to the screen stored by setScreen or initialize, so one of those
 * must run first.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppContext {
    public static String locale = "en-US";
    public static boolean mirrored = false;
    public static boolean animationEnabled = true;
    public static boolean skipSplash = false;
    public static boolean ready = false;
    public static boolean showHints = true;
    public static boolean hasTouch = false;
    /** Set while the MIDlet is paused: screens skip their drawing. */
    public static boolean suspended = false;
    /** Time of the last key the user pressed. */
    public static long lastActivity = 0L;
    
    public static ResourceCache resources;
    public static DisplayStack config;
    private static AppContext instance;
    private static MIDlet midlet;
    private CommandTarget screen;
    private MessageBox splash;
    
    /**
     * Private, so instances come only from getInstance. Creating the ResourceCache here fills the
     * static resources field that start and initialize rely on.
     */
    private AppContext() {
        ready = false;
        resources = ResourceCache.getInstance(100);
    }

    public final void setScreen(CommandTarget newScreen) {
        screen = newScreen;
    }

    public final void start(MIDlet app, String configFile) {
        midlet = app;
        resources.init(configFile);
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public static void notifyActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Only fetches the MessageBox into splash; the result is always false.
     */
    public final boolean initDisplay() {
        splash = MessageBox.getInstance();
        
        return false;
    }

    /**
     * Binds command CODE_4 and a secondary navigator CODE_15 to the current screen. The centre
     * item CODE_11 is set only when softMenu is non-null, and the title only when menuName is
     * non-null.
     */
    public final void populateMenu(ChatForm menu, CommandMenu softMenu, String menuName) {
        menu.bindCommand(screen, AppConstants2.CODE_4);
        menu.setNavigatorWithSecondary(screen, AppConstants2.CODE_15);
        
        if (softMenu != null) {
            menu.setCenterItem(AppConstants2.CODE_11);
        }
        if (menuName != null) {
            menu.setTitle(menuName);
        }
    }

    /**
     * Steps run in this order: store the screen, fetch the splash box, probe pointer support, load
     * the arrow images, load the record keys, show the splash, then choose the menu icons.
     */
    public final boolean initialize(CommandTarget newScreen) {
        screen = newScreen;
        
        splash = MessageBox.getInstance();
        hasTouch = AppCanvas.getInstance().hasPointerEvents();
        ChatForm.setBackgroundImage(
            resources.getImage("/downarrow"),
            resources.getImage("/uparrow"));
        
        String versionInfo = "744";
    
        resources.loadRecordKeys();
        
        // When skipSplash is set, neither the image nor the text splash is shown.
        if (!skipSplash) {
            Image splashLogo = resources.getImage("/splashscrn", false);
            if (splashLogo != null) {
                AppCanvas.getInstance().setAnimating(true);
                // Turns on canvas animation before showing the logo. When the logo image cannot be
                // loaded, the versionInfo text is shown instead.
                splash.showImage(splashLogo, 2147483647L, 200);
            } else {
                splash.showTextTyped(versionInfo, 2147483647L, 200, 3);
            }
        }
                                
        // In mirrored layouts, the left-pointing arrow images serve as the menu icons instead of
        // the right-pointing ones.
        if (mirrored) {
            CommandMenu.setIcons(
                resources.getImage("/leftarrow"),
                resources.getImage("/leftdisabled"));        
        } else {
            CommandMenu.setIcons(
                resources.getImage("/rightarrow"),
                resources.getImage("/rightdisabled"));        
        }

        return false;
    }
    
    /**
     * Drops the logo from the cache under the same "/splashscrn" key that initialize loads it
     * with.
     */
    public static void clearSplash() {
        resources.removeObject("/splashscrn");
    }
}
