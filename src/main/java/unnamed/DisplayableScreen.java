package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Displayable as a screen; paints nothing itself.
 */
public final class DisplayableScreen extends BaseCanvas {
    public DisplayableScreen(Displayable d) {
        displayable = d;
    }

    public Displayable displayable;

    public final void paint(Graphics g) {
    }
}
