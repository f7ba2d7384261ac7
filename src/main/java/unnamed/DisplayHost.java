/*
 * Routes the app's screens to the MIDlet's Display. Screens wrapping a native displayable are
 * shown directly, and every other screen is painted on one shared MainCanvas. ensureInit binds the
 * Display and creates that canvas on first use, so setMidlet must be called before any other
 * method. Until setup succeeds, setScreen does nothing, the size getters return -1 and getCanvas
 * returns null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class DisplayHost {

    private static boolean initialized = false;
    private static MIDlet midlet;
    private static MainCanvas canvas;
    private static Display display;
    private static BaseCanvas screen;

    public static void setScreen(final BaseCanvas screen) {
        if (ensureInit()) {
            // Stored before showing, so getScreen returns the requested screen once setup has
            // succeeded.
            DisplayHost.screen = screen;
            if (screen == null) {
                show((Displayable) null);
            } else if (screen instanceof DisplayableScreen) {
                // Show native displayables directly
                canvas.setScreen(null);
                show(((DisplayableScreen) screen).displayable);
            } else {
                // Draw other screens on the shared canvas
                canvas.setScreen(screen);
                show(canvas);
                // The canvas may already be current, so an explicit repaint makes it draw the
                // newly set screen.
                canvas.repaint();
            }
        }
    }

    public static BaseCanvas getScreen() {
        return screen;
    }

    public static void setMidlet(final MIDlet midlet) {
        DisplayHost.midlet = midlet;
    }

    public static int getWidth() {
        if (ensureInit()) {
            return canvas.getWidth();
        }
        return -1;
    }

    public static int getHeight() {
        if (ensureInit()) {
            return canvas.getHeight();
        }
        return -1;
    }

    public static Canvas getCanvas() {
        if (ensureInit()) {
            return canvas;
        }
        return null;
    }

    private static void show(final Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * Double-checked on the midlet's lock so that concurrent first calls create only one canvas;
     * initialized stays false if no Display was obtained.
     */
    private static boolean ensureInit() {
        if (!initialized) {
            synchronized (midlet) {
                if (!initialized) {
                    display = Display.getDisplay(midlet);
                    if ((midlet != null) && (display != null)) {
                        canvas = new MainCanvas();
                        initialized = true;
                    }
                }
            }
        }

        return initialized;
    }

}
