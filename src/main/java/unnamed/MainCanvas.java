package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.oz.mobile.libraries.application.AppContext;

/**
 * The one canvas that DisplayManager shows. It paints the current Screen, passes keys to it and
 * holds the refresh timer that DisplayManager starts at the screen's requested interval.
 */
public final class MainCanvas extends Canvas
{
    /** The screen drawn on the canvas; null while a native displayable is shown. */
    Screen screen;
    /** Runs a RefreshTask for the screen; DisplayManager restarts it. */
    Timer refreshTimer;

    public MainCanvas()
    {
        // Screens draw their own soft key bar, so they get the whole display.
        setFullScreenMode(true);
    }

    /**
     * A null screen detaches the current one and stops its timer. A newly attached screen gets its
     * refresh timer started.
     */
    public final void setScreen(Screen newScreen)
    {
        if (newScreen == screen)
        {
            return;
        }
        screen = newScreen;
        if (screen == null)
        {
            stopRepaint();
        }
        else
        {
            DisplayManager.restartRefreshTimer(true);
        }
    }

    public final void stopRepaint()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    protected final void paint(Graphics g)
    {
        Screen current = screen;
        if (current != null)
        {
            current.paint(g);
        }
    }

    /**
     * Every key press counts as user activity for the idle timer. The canvas is repainted after
     * the screen has handled the key.
     */
    protected final void keyPressed(int keyCode)
    {
        AppContext.touchActivity();
        Screen current = screen;
        if (current != null)
        {
            current.onKeyDown(keyCode);
            repaint();
        }
    }

    protected final void keyRepeated(int keyCode)
    {
        Screen current = screen;
        if (current != null)
        {
            current.onKeyUp(keyCode);
            repaint();
        }
    }

    protected final void sizeChanged(int w, int h)
    {
        Screen current = screen;
        if (current != null)
        {
            current.onLayout();
        }
    }
}
