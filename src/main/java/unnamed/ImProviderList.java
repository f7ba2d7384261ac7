/*
 * Draws the network providers as a row of icons and lets the arrow keys move a wrapping selection
 * that ImMenuScreen reads. The constructor loads each provider's icon and name string, then
 * restores the string variant from settings and preselects the saved network. paintItem lays out a
 * caption, a rule, a heading and the icon row centred in the view, and labels and outlines only
 * the selected icon.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImProviderList extends FormItem {
    private Image[] images = null;
    private String[] labels = null;
    private boolean[] enabledFlags = null;
    private int[] imageIds = null;
    private int count;
    private Font font;
    private String heading;
    private String caption;
    private int selectedColor;
    private int textColor;
    private int borderWidth;
    /**
     * -1 when the saved network is not found; handleKey moves on from there.
     */
    public int selectedIndex = -1;
    public int itemWidth;
    public int itemHeight;
    public int totalWidth;
    public int maxIndex;
    public int itemSpacing;
    public int startX;
    public int gap;

    public ImProviderList(MenuScreen form, Font font, int selectedColor, int textColor, int borderWidth) {
        this.owner = form;
        focusable = true;
        this.font = font;
        this.selectedColor = selectedColor;
        this.textColor = textColor;
        this.borderWidth = borderWidth;
        count = NetworkConfig.getProviderCount();
        images = new Image[count];
        labels = new String[count];
        enabledFlags = new boolean[count];
        imageIds = new int[count];
        if (ChatTextUtil.isEmpty(this.labels[0])) {
            String savedNetwork = NetworkConfig.getStringSetting((short) 0);
            for (int i = 0; i < count; i++) {
                images[i] = ChatTextUtil.getIcon(8000, NetworkConfig.networkNames[i]);
                if (NetworkConfig.isCheckedFor(NetworkConfig.networkNames[i])) {
                    enabledFlags[i] = true;
                }
                imageIds[i] = 8001;
                // Each provider's name is string 1093 read under variant i + 1, so the shared
                // variant is restored from setting 106 afterwards.
                Strings.setVariant(i + 1);
                this.labels[i] = Strings.getString(1093);
            }
            Strings.setVariant(NetworkConfig.getIntSetting((short) 106) + 1);
            selectedIndex = NetworkConfig.indexOfNetwork(savedNetwork);
        }
        this.heading = Strings.getString(84);
        this.caption = Strings.getString(82);
        // Item size comes from the first icon, so every icon is laid out at that size and at least
        // one provider is needed.
        itemWidth = images[0].getWidth();
        itemHeight = images[0].getHeight();
    }

    public final void paintItem(Graphics g, boolean focused, boolean selected) {
        int x;
        Log.log(new StringBuffer().append("OZC_IMProviders.paint() translate y = ").append(g.getTranslateY()).toString());
        g.setColor(textColor);
        g.setFont(font);
        int lineHeight = font.getHeight();
        int canvasWidth = g.getClipWidth();
        int viewHeight = owner.getViewHeight();
        int centerX = canvasWidth / 2;
        int ph = viewHeight / 8;
        int totalHeight = lineHeight;
        g.drawString(caption, centerX, ph, Graphics.TOP | Graphics.HCENTER);
        int captionY = ph;
        int lineX = canvasWidth / 10;
        // The 2 px rule sits halfway between the caption's top and the heading's bottom edge, with
        // a tenth of the width as margin on each side.
        int lineY = captionY + (viewHeight / 2 - itemHeight / 2 - totalHeight * 5 / 4 - captionY) / 2;
        g.fillRect(lineX, lineY, canvasWidth - 2 * lineX, 2);
        Log.log(new StringBuffer().append("OZC_IMProviders.paint() isSelected = ").append(focused).toString());
        int imageY = (viewHeight / 2) - (itemHeight / 2);
        int labelY = imageY + itemHeight + (font.getHeight() * 4 / 5);
        Log.log(new StringBuffer().append("IMAGE X SPACE = ").append(gap).toString());

        maxIndex = count - 1;
        // Example: clip width 240 with three 40 px icons leaves 120 px free; spacing is 120 / 5 =
        // 24, and the start is 36 plus half the rounding remainder (0). The icons sit at 36, 100
        // and 164, with 36 px on each side.
        totalWidth = g.getClipWidth() - (count * itemWidth);
        itemSpacing = totalWidth / (maxIndex + 3);
        startX = (3 * itemSpacing) / 2;
        startX = startX + (totalWidth - (maxIndex + 3) * itemSpacing) / 2;
        gap = itemSpacing;
        g.drawString(heading, centerX, imageY - (font.getHeight() * 5 / 4),
                Graphics.BOTTOM | Graphics.HCENTER);
        Font previous = g.getFont();
        font = ChatTextUtil.getBoldFont();
        g.setFont(font);
        for (int i = 0; i < count; i++) {
            x = startX + i * (itemWidth + gap);
            g.drawImage(images[i], x, imageY, Graphics.TOP | Graphics.LEFT);
            // Only the selected icon gets its name under the row. The colour switches after the
            // label is drawn, so the border uses selectedColor, and the border is drawn only when
            // the item has focus.
            if (selectedIndex == i) {
                g.drawString(labels[i], centerX, labelY, Graphics.TOP | Graphics.HCENTER);
                g.setColor(selectedColor);
                if (focused) {
                    drawBorder(g, x, imageY, itemWidth, itemHeight, borderWidth);
                }
            }
        }
        // The bold font is used only for the labels, and the previous font is put back.
        font = previous;
        g.setFont(font);
    }

    /**
     * Draws thickness rectangles, each one pixel further out. Since drawRect covers width + 1
     * pixels, rectangle i spans from startX − i to startX + width − 1 + i, framing the icon
     * without touching it.
     */
    private static void drawBorder(Graphics g, int startX, int startY, int width, int height, int thickness) {
        for (int i = 1; i <= thickness; i++) {
            g.drawRect(startX - i, startY - i, width + 2 * i - 1, height + 2 * i - 1);
        }
    }

    public final void toggleItem(boolean focused) {
    }

    public final int getMinWidth() {
        return -1;
    }

    public final int getPreferredHeight() {
        return itemHeight;
    }

    public final int getMinHeight() {
        return itemHeight;
    }

    /**
     * Keys -1 and -3 move to the previous provider and -2 and -4 to the next, wrapping at both
     * ends. Other keys are left unhandled and cause no repaint.
     */
    public final boolean handleKey(int key) {
        boolean handled = true;
        switch (key) {
            case -1:
            case -3:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = count - 1;
                }
                break;
            case -2:
            case -4:
                selectedIndex++;
                if (selectedIndex >= count) {
                    selectedIndex = 0;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            Log.log(new StringBuffer().append("OZC_IMProviders.keyPressed() mImageIndex = ").append(selectedIndex).toString());
            owner.repaint();
        }
        return handled;
    }
}
