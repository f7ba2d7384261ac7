package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for all screens.
 */
public abstract class Screen {
    /** Screen width taken at construction. */
    private int screenWidth = 0;
    
    /** Shortest requested repaint delay. */
    int pendingDelay;
    /**
     * A value of -1 in delayMs and deadline means no delayed repaint has been requested.
     */
    int delayMs = -1;
    long deadline = -1;
    
    /** Current inset area. */
    protected boolean fixedLayout = false;
    protected int marginLeft  = 30;
    protected int marginTop  = 45;
    protected int contentWidth = 116;
    protected int contentHeight = 146;

    /** Constructor — match phone display size. */
    public Screen() {
        // Width is read once here, while getContentHeight reads the canvas height on every call.
        screenWidth = DisplayManager.getCanvas().getWidth();
    }

    /** Paint this screen's content. */
    protected abstract void paint(Graphics g);

    /** Called on key press. */
    protected void onKeyDown(int key) {}

    /** Called while a held key repeats. */
    protected void onKeyUp(int key) {}

    /**
     * Request a repaint if this is the active screen.
     */
    public final void repaint() {
        if (this == DisplayManager.getCurrentScreen()) {
            DisplayManager.getCanvas().repaint();
        }
    }

    /** Immediately flush pending repaints. */
    public final void flushRepaint() {
        if (this == DisplayManager.getCurrentScreen()) {
            DisplayManager.getCanvas().serviceRepaints();
        }
    }

    /** Usable width for this screen. */
    public int getContentWidth() {
        if (fixedLayout) {
            return contentWidth;
        }
        return screenWidth;
    }

    /** Usable height for this screen. */
    public int getContentHeight() {
        if (fixedLayout) {
            return contentHeight;
        }
        return DisplayManager.getCanvas().getHeight();
    }

    /** Schedule a delayed repaint. */
    public final void scheduleRepaint(int delay) {
        // Keeps the shortest pending delay, where 0 or less means none is pending. With 500
        // pending, a request for 1000 is ignored, while 200 replaces it and restarts the refresh
        // timer.
        if (pendingDelay <= 0 || pendingDelay > delay) {
            pendingDelay = delay;
            DisplayManager.restartRefreshTimer(true);
        }
    }

    /** Called on rotation or dynamic layout changes. */
    protected void onLayout() {}
    
    /** Schedule a repaint after a 1-second delay. */
    public final void scheduleDelayed(int reason) {
        // The deadline is one second from now. The reason argument is not stored.
        delayMs = 1000;
        deadline = System.currentTimeMillis() + delayMs;
        scheduleRepaint(delayMs);
    }

    /** Set margins and dimensions for inset area. */
    public final void setMargins(int left, int top, int right, int bottom) {
        // right and bottom are stored as the content width and height. These are used only when
        // fixedLayout is true.
        marginLeft = left;
        marginTop = top;
        contentWidth = right;
        contentHeight = bottom;
    }
}
