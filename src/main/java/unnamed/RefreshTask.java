package unnamed;

import java.util.TimerTask;

/**
 * The task of MainCanvas's refresh timer. Each run ticks the screen it was started for, which
 * steps the screen's timed items and timeout, and then repaints the canvas.
 */
final class RefreshTask extends TimerTask
{
    private final MainCanvas canvas;
    private final Screen screen;

    public RefreshTask(MainCanvas canvas, Screen screen)
    {
        this.canvas = canvas;
        this.screen = screen;
    }

    public final void run()
    {
        // A task left running for a screen that is no longer on the canvas does nothing.
        if (canvas.screen != screen)
        {
            return;
        }
        if (screen instanceof MenuScreen)
        {
            ((MenuScreen) screen).onTick();
        }
        canvas.repaint();
    }
}
