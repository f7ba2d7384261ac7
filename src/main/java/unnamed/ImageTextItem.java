/*
 * Draws one fixed-width row made of an optional icon and a single line of text, both centred
 * vertically. create fixes the size once, and setText decides whether the text is drawn as given
 * or truncated to the clip width on the next paint. paint draws background, border, icon and text,
 * with colours that depend on the highlight flag and AppConfig.isSpecialNetwork().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem extends BaseItem {

    private String text, displayText = null;
    private int width, height;
    /**
     * Public so the owner can swap the icon; a negative value makes paint skip the icon entirely.
     */
    public short imageId;

    public final void paint(Graphics g, boolean hl) {
        paintContent(g, hl);
    }

    /**
     * Highlight is passed to paint instead, so nothing is stored here.
     */
    public final void setHighlighted(boolean hl) {
        //nothing
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight2() {
        return height;
    }

    public static ImageTextItem create(MenuScreen owner, String text, short imageId, int size, boolean border) {
        ImageTextItem i = new ImageTextItem();

        i.imageId = imageId;
        i.text = text;
        i.width = size;

        Image ii = IconText.getIcon(imageId);
        // Height is the larger of font height plus 4 and icon height, and a bordered row needs
        // icon height plus 2. Font 14 with icon 20 gives 20, or 22 with a border. The icon must
        // exist, because its height is read directly.
        i.height = Math.max(AppConfig.getDefaultFont().getHeight() + 4, ii.getHeight());
        i.owner = owner;
        i.bordered = border;

        if (border) i.height = Math.max(i.height, ii.getHeight() + 2);

        return i;
    }

    public final void setText(String text, boolean hl) {
        this.text = text;
        // A null displayText makes the next paint compute and cache a truncated copy, which stays
        // until setText is called again.
        if (hl) this.displayText = text;
        else this.displayText = null;
    }

    private void paintContent(Graphics g, boolean nhl) {
        int limit = g.getClipWidth();
        int iw = 0, ih = 0, x = 0, y = 0;
        Image icon = null;
        int w = this.width;
        if (this.imageId >= 0) icon = IconText.getIcon(this.imageId);
        if (this.displayText == null)
            this.displayText = MenuScreen.truncateText(AppConfig.getDefaultFont(), this.text, limit - (icon != null ? icon.getWidth() : 0) - 2);
        boolean hl = AppConfig.isSpecialNetwork();
        if (hl) {
            if (nhl) g.setColor(0x00ffeb87);
            else g.setColor(0x00d1d1d1);
        } else {
            if (nhl) g.setColor(MenuScreen.dimColor);
            else g.setColor(0xe0e0e0);
        }
        if (this.bordered) {
            // Bordered rows are filled only when highlighted, inset 2 pixels, and always get a
            // black outline.
            if (nhl) g.fillRect(2, 0, (limit - 4) - 1, this.height - 1);
            g.setColor(0);
            g.drawRect(2, 0, (limit - 4) - 1, this.height - 1);
        } else {
            g.fillRect(0, 0, w, height);
        }
        if (icon != null) {
            // Centring rounds up: height 20 and icon 15 give 2 plus 1, so the icon is drawn at y
            // 3.
            ih = (this.height - icon.getHeight()) / 2;
            ih += (this.height - icon.getHeight()) % 2;
            // The icon starts 2 pixels in, or 4 with a border, and the text starts 2 pixels after
            // it; without an icon the text starts at x 0.
            x = 2;
            if (this.bordered) x += 2;
            g.drawImage(icon, x, ih, Graphics.TOP | Graphics.LEFT);
            x += icon.getWidth();
            x += 2;
        }
        if (this.text == null) this.text = "";
        if (nhl && !hl) g.setColor(0x00ffffff);
        else g.setColor(0x00000080);
        y = (this.height - AppConfig.getDefaultFont().getHeight()) / 2;
        y += (this.height - AppConfig.getDefaultFont().getHeight()) % 2;
        g.setFont(AppConfig.getDefaultFont());
        g.drawString(displayText, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
