/*
 * A chat item that shows one image and steps through image frames 7000 to 7002, one step per
 * advanceFrame call. paintItem draws the current frame. Its size is measured once, from frame
 * 7000, and key code -5 opens a contact.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImageItem
  extends ChatItem
{
    protected AnimatedImageItem(MenuScreen menuScreen, int index, String imageName)
    {
        super(menuScreen);
        this.visible = true;
        this.focusable = false;
        this.active = true;
        this.padding = 8;
        this.anchor = 1;
        this.highlighted = true;
        this.frame = 7000;

        this.imageName = imageName;
        Image img;
        // Width and height come from frame 7000 only; if that image is missing, the item is 0 by
        // 0.
        if ((img = ChatTextUtil.getImage(7000, imageName)) != null)
        {
            this.width3 = img.getWidth();

            this.height3 = img.getHeight();
        }
        else
        {
            this.height3 = 0;
            this.width3 = 0;
        }
    }

    protected final void paintItem(Graphics g, boolean focused, boolean highlighted)
    {
        Image image;
        image = ChatTextUtil.getImage(this.frame, this.imageName);
        ChatTextUtil.drawIconFrame(image, g, 1, 0, 8);
        if (focused)
        {
            g.setColor(this.frameColor);
            // The outline is aligned to the right edge of the clip, using the size measured at
            // construction.
            g.drawRect(g.getClipWidth() - this.width3, 0, this.width3, this.height3);
        }
    }

    protected final void onRelease() {}

    public final boolean handleKey(int keyCode)
    {
        if (keyCode == -5)
        {
            ImMidlet.instance.openContact(null, true);
            return true;
        }
        return false;
    }

    /**
     * Returns true while the frame moved, so a caller can keep stepping; from 7000 it succeeds
     * twice, then returns false at 7002.
     */
    public final boolean advanceFrame()
    {
        if (this.frame < 7002)
        {
            this.frame += 1;

            return true;
        }
        return false;
    }
}
