/*
 * Holds a Displayable so it can stand where a Scene is expected; its paint draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ScreenWrapper extends Scene {
    public Displayable displayable;

    public ScreenWrapper(Displayable d) {
        displayable = d;
    }

    public final void paint(Graphics g) {
        /* empty */
    }
}
