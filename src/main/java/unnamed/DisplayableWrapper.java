/*
 * Wraps a plain Displayable as a Screen so DisplayManager.show displays it directly instead of
 * painting on the canvas; paint does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DisplayableWrapper
  extends Screen
{
    private Displayable displayable;

    public DisplayableWrapper(Displayable d)
    {
        this.displayable = d;
    }

    protected final void paint(Graphics g)
    {
    }

    public final Displayable getDisplayable()
    {
        return this.displayable;
    }
}
