/*
 * Keeps one shared MainCanvas and the current Screen in static fields and switches the display
 * between them. Plain screens are drawn on the canvas, while DisplayableWrapper screens show their
 * own Displayable. ensureInitialized creates the canvas on first use and locks on the midlet, so
 * setMidlet must be called first. shutdown stops repainting and clears the state, so the next call
 * initializes again.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.oz.mobile.libraries.application.AppContext;

public final class DisplayManager
{
    private static boolean initialized = false;
    private static MIDlet midlet;
    private static MainCanvas canvas;
    private static Display display;
    private static Screen currentScreen;

    public static void show(Screen screen)
    {
        if (ensureInitialized())
        {
            currentScreen = screen;
            // A null screen is passed on to AppContext as a null displayable.
            if (screen == null)
            {
                showDisplayable(null);
            }
            else if ((screen instanceof DisplayableWrapper))
            {
                canvas.setScreen(null);
                showDisplayable(((DisplayableWrapper)screen).getDisplayable());
            }
            else
            {
                canvas.setScreen(null);
                canvas.setScreen(screen);
                showDisplayable(canvas);
                canvas.repaint();
            }
        }
    }

    /**
     * Always cancels the running refresh timer, then, if the canvas shows a screen with a positive
     * pendingDelay, starts a Timer that runs a RefreshTask every pendingDelay ms. For example, 500
     * gives runs at 500, 1000, 1500 ms and so on.
     */
    public static void restartRefreshTimer(boolean immediately)
    {
        if (canvas != null)
        {
            MainCanvas target = canvas;
            boolean cancelRunning = true;
            if (cancelRunning && target.refreshTimer != null)
            {
                target.refreshTimer.cancel();
                target.refreshTimer = null;
            }
            // schedule periodic repaints only when the shown screen asks for them
            if ((target.refreshTimer == null) && (target.screen != null) && (target.screen.pendingDelay > 0))
            {
                target.refreshTimer = new Timer();
                target.refreshTimer.schedule(new RefreshTask(target, target.screen), target.screen.pendingDelay, target.screen.pendingDelay);
            }
        }
    }

    public static Screen getCurrentScreen() {
        return currentScreen;
    }

    public static void setMidlet(MIDlet midletInstance)
    {
        midlet = midletInstance;
    }

    /**
     * Returns -1 while initialization cannot complete, e.g. when no display is available yet.
     */
    public static int getWidth()
    {
        if (ensureInitialized()) {
            return canvas.getWidth();
        }
        return -1;
    }

    public static int getHeight() {
        if (ensureInitialized()) {
            return canvas.getHeight();
        }
        return -1;
    }

    protected static Canvas getCanvas() {
        if (ensureInitialized())
            return canvas;
        return null;
    }

    private static void showDisplayable(Displayable displayable)
    {
        // AppContext is called only when the displayable differs from the current one, so showing
        // the canvas again does not switch the display.
        if ((display != null) && (display.getCurrent() != displayable))
            AppContext.setCurrent(displayable);
    }

    public static void shutdown()
    {
        if (canvas != null) {
            canvas.stopRepaint();
        }
        currentScreen = null;
        if (canvas != null) {
            canvas.setScreen(null);
        }
        display = null;
        initialized = false;
        System.gc();
    }

    private static boolean ensureInitialized()
    {
        // Checked again under the midlet lock so only one canvas is created; initialization
        // succeeds only with both midlet and display non-null, and is otherwise retried on the
        // next call.
        if (!initialized)
            synchronized (midlet)
            {
                if (!initialized)
                {
                    display = AppContext.getDisplayInstance();
                    if ((midlet != null) && (display != null))
                    {
                        canvas = new MainCanvas();
                        initialized = true;
                    }
                }
            }
        return initialized;
    }
}
