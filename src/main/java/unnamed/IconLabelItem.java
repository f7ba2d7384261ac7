/*
 * Builds and paints a fixed-height form row that shows an optional icon followed by a label.
 * create works out the row height from the standard font and the icon, and paintItem later fills
 * the background, draws an optional frame, and then draws the icon and the text. The text is cut
 * to the clip width on the first paint and cached, so later paints reuse the same string until
 * setText changes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLabelItem extends FormItem {
    private String labelText;

    /**
     * Label as it was last drawn. It is null until the first paint truncates labelText, or until
     * setText supplies a final string.
     */
    private String cachedText = null;

    public short iconId;

    private int itemWidth;

    private int itemHeight;

    private boolean framed;

    public void paintItem(Graphics g, boolean focused, boolean compact) {
        paintItem(g, focused);
    }

    public void toggleItem(boolean highlighted) {
    }

    public int getMinWidth() {
        return itemWidth;
    }

    public int getMinHeight() {
        return itemHeight;
    }

    public int getPreferredHeight() {
        return itemHeight;
    }

    public static IconLabelItem create(MenuScreen form, String label, short icon, int width, boolean framed, boolean compact) {
        IconLabelItem item = new IconLabelItem();
        item.iconId = icon;
        item.labelText = label;
        item.itemWidth = width;
        // A negative icon id means there is no icon, so it then adds nothing to the height.
        Image iconImg = (icon >= 0) ? ChatTextUtil.getIcon(icon) : null;
        int iconHeight = (iconImg != null) ? iconImg.getHeight() : 0;
        // The height is the font height plus 4, or the icon height if that is larger. For example,
        // a 14-pixel font with a 16-pixel icon gives max(18, 16) = 18.
        item.itemHeight = Math.max(ChatTextUtil.getStandardFont().getHeight() + 4, iconHeight);
        item.owner = form;
        item.framed = framed;
        if (framed) {
            // fit the icon into the frame
            item.itemHeight = Math.max(item.itemHeight, iconHeight + 2);
        }
        return item;
    }

    public void setText(String text, boolean finalText) {
        labelText = text;
        // A final text is drawn as given. Otherwise cachedText is cleared so that the next paint
        // truncates the new label to the available width.
        if (finalText) {
            cachedText = text;
        }
        else {
            cachedText = null;
        }
    }

    private void paintItem(Graphics g, boolean focused) {
        int clipWidth = g.getClipWidth();
        int tx = 0;

        Image iconImg = null;
        int iconWidth = 0;
        int iconHeight = 0;
        int w = itemWidth;
        if ((iconId >= 0) && ((iconImg = ChatTextUtil.getIcon(iconId)) != null)) {
            iconWidth = iconImg.getWidth();
            iconHeight = iconImg.getHeight();
        }

        if (cachedText == null) {
            int maxStrWidth;
            // The text may use the clip width minus the icon width and 8 pixels of padding. For
            // example, 176 - 16 - 8 = 152 pixels.
            maxStrWidth = clipWidth - iconWidth - 0 - 8;
            cachedText = MenuScreen.truncate(ChatTextUtil.getStandardFont(), labelText, maxStrWidth);
        }
        int strWidth = ChatTextUtil.getStandardFont().stringWidth(cachedText);

        // Both branches use the highlight colour for the focused row. Only the unfocused
        // background colour depends on this setting, and it also decides the text colour further
        // down.
        boolean hasRoster = NetworkConfig.isAimSelected();
        if (hasRoster) {
            if (focused) {
                g.setColor(MenuScreen.highlightBackgroundColor);
            }
            else {
                g.setColor(0xd1d5d9);
            }
        }
        else {
            if (focused) {
                g.setColor(MenuScreen.highlightBackgroundColor);
            }
            else {
                g.setColor(0xe0e0e0);
            }
        }
        if (framed) {
            // A framed row is filled only while focused. The black outline is always drawn, inset
            // by 2 pixels on the left.
            if (focused) {
                g.fillRect(2, 0, clipWidth - 4 - 1, itemHeight - 1);
            }
            g.setColor(0x000000);
            g.drawRect(2, 0, clipWidth - 4 - 1, itemHeight - 1);
        }
        else {
            g.fillRect(0, 0, w, itemHeight);
        }

        if (iconImg != null) {
            // center icon and text together horizontally, icon vertically
            int gap = owner.getContentWidth() - 0 - iconWidth - strWidth - 4;
            // Adding the remainder rounds an odd margin down the row. For example, (19 - 14) / 2 +
            // 1 = 3.
            int iconY = (itemHeight - iconHeight) / 2 + (itemHeight - iconHeight) % 2;
            int iconX = 2 + gap / 2;
            if (framed) {
                iconX += 2;
            }
            g.drawImage(iconImg, iconX, iconY, Graphics.LEFT | Graphics.TOP);
            tx = 0 + (iconX + iconWidth + 2);
        }

        if (labelText == null) {
            labelText = "";
        }
        if (focused && !hasRoster) {
            g.setColor(MenuScreen.highlightTextColor);
        }
        else {
            g.setColor(MenuScreen.textColor);
        }
        int fontHeight = ChatTextUtil.getStandardFont().getHeight();
        int ty = (itemHeight - fontHeight) / 2 + (itemHeight - fontHeight) % 2;
        g.setFont(ChatTextUtil.getStandardFont());
        g.drawString(cachedText, tx, ty, Graphics.LEFT | Graphics.TOP);
    }
}
