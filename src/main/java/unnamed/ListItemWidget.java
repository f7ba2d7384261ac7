package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One list row; its height is fixed in create from the font and icon, and its text is truncated
 * lazily when it is painted.
 */
public final class ListItemWidget extends Widget
{
    private String label3;
    private String displayText = null;

    private int width;
    private int height;
    public short imageIndex;
    

    public final void paint(Graphics graphics, boolean focused, boolean active)
    {
        this.drawItem(graphics, focused);
    }

    public final void setFocused(boolean focused)
    {
    }

    public final int getWidth3()
    {
        return this.width;
    }

    public final int getHeight3()
    {
        return this.height;
    }

    public final int getContentHeight()
    {
        return this.height;
    }

    /**
     * Height is the larger of font height plus 4 and icon height. For example, a 12-pixel font and
     * a 20-pixel icon give 20. A focusable row needs at least icon height plus 2 (22 here) to fit
     * the border.
     */
    public static ListItemWidget create(MenuScreen form, String label3, short imageIndex, int width, boolean focusable)
    {
        ListItemWidget item;

        item = new ListItemWidget();
        item.imageIndex = imageIndex;
        item.label3 = label3;
        item.width = width;
        Image image = StringUtil.getImage(imageIndex);
        item.height = Math.max(StringUtil.getFont().getHeight() + 4, image.getHeight());
        item.form = form;
        item.focusable = focusable;
        if (focusable)
        {
            item.height = Math.max(item.height, image.getHeight() + 2);
        }
        return item;
    }

    /**
     * A selected row shows the label as given. Otherwise displayText is cleared so drawItem
     * truncates the label to the clip width again on the next paint.
     */
    public final void setLabel(String label, boolean selected)
    {
        this.label3 = label;
        if (selected)
        {
            this.displayText = label;
        }
        else
        {
            this.displayText = null;
        }
    }

    private void drawItem(Graphics graphics, boolean selected)
    {
        int clipWidth = graphics.getClipWidth();
        int yOffset = 0;
        int yOffset2 = 0;
        int textX = 0;
        int textX2 = 0;
        Image icon = null;
        int itemWidth = this.width;
        if (this.imageIndex >= 0)
        {
            icon = StringUtil.getImage(this.imageIndex);
        }
        // The truncated text is cached and recomputed only after setLabel clears it. The icon
        // width plus a 2-pixel gap is kept free.
        if (this.displayText == null)
        {
            String label = this.label3;
            Font font = StringUtil.getFont();
            int available = clipWidth - icon.getWidth() - 2;
            this.displayText = MenuScreen.truncateText(font, label, available);
        }
        boolean yahoo = Config.isYahoo();
        if (yahoo)
        {
            if (selected)
            {
                graphics.setColor(MenuScreen.scrollThumbColor);
            }
            else
            {
                graphics.setColor(13750737);
            }
        }
        else if (selected)
        {
            graphics.setColor(MenuScreen.scrollThumbColor);
        }
        else
        {
            graphics.setColor(14737632);
        }
        // A focusable row is inset 2 pixels, filled only when selected, and always outlined in
        // black. Other rows fill the whole item width.
        if (this.focusable)
        {
            if (selected)
            {
                graphics.fillRect(2, 0, clipWidth - 4 - 1, this.height - 1);
            }
            graphics.setColor(0);
            graphics.drawRect(2, 0, clipWidth - 4 - 1, this.height - 1);
        }
        else
        {
            graphics.fillRect(0, 0, itemWidth, this.height);
        }
        if (icon != null)
        {
            // Centres the icon vertically, with any odd leftover pixel going above it. For
            // example, height 22 and icon 15 give 3 + 1, so y is 4.
            yOffset2 = (this.height - icon.getHeight()) / 2;
            textX2 = yOffset2 + ((this.height - icon.getHeight()) % 2);
            int iconX = 2;
            if (this.focusable)
            {
                iconX += 2;
            }
            graphics.drawImage(icon, iconX, textX2, 20);
            // Text starts after the icon and a 2-pixel gap.
            textX += iconX + icon.getWidth() + 2;
        }
        
        if (this.label3 == null)
        {
            this.label3 = "";
        }
        if (selected && !yahoo)
        {
            graphics.setColor(MenuScreen.selectionColor);
        }
        else
        {
            graphics.setColor(MenuScreen.focusBorderColor);
        }
        // Same vertical centring as the icon, applied to the font height.
        yOffset = (this.height - StringUtil.getFont().getHeight()) / 2;
        textX2 = yOffset + ((this.height - StringUtil.getFont().getHeight()) % 2);
        graphics.setFont(StringUtil.getFont());
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawString(this.displayText, 0 + textX, 0 + textX2, 20);
        
        
    }
}
