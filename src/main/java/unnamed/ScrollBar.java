/*
 * Draws a vertical scroll bar made of a track, an optional highlight behind it, a thumb sized and
 * placed in proportion to the item count, and optional edge lines. Scaled integer arithmetic keeps
 * every step in ints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This is a simple scroll bar
 */
public final class ScrollBar {

    private int thumbOffset, thumbHeight;

    private boolean highlighted, showMarkers;

    /**
     * Shared by all instances and recomputed on every paint.
     */
    private static int scale = 1000;

    public ScrollBar() {

    }

    public final void paint(Graphics g, final int height, int items,
                    int firstVisibleItem, int xlocation, int ylocation,
                    int[] colorSet) {
        int barHeight = 0;

        thumbOffset = 0;

        // determine the scale (in order to account for numbers too large to
        // handle)
        scale = (items > 10000) ? 10000 : 1000;

        // items must be positive. With height 100 and 400 items, barHeight is 100000/400 = 250,
        // the thumb is 100*250/1000 = 25 pixels, and first item 40 gives an offset of 40*250/1000
        // = 10.
        barHeight = (height * scale) / items;

        thumbHeight = (height * barHeight) / scale;
        // A thumb of 0 or 1 pixel is widened to 3 so it stays visible.
        if (thumbHeight <= 1)
            thumbHeight = 3;

        thumbOffset = (firstVisibleItem * barHeight) / scale;

        if (highlighted) {
            if (colorSet != null)
                g.setColor(colorSet[11]);
            g.fillRect(xlocation - ChatForm.itemSpacing, ylocation + 1,
                            ChatForm.itemSpacing, height - 1);
        }

        // Track, thumb and marker colours come from settings 130, 131 and 132.
        g.setColor(AppContext.resources.getSettingHex(130));
        g.fillRect(xlocation - ChatForm.itemSpacing, ylocation + 1,
                        ChatForm.itemSpacing, height - 1);
        g.setColor(AppContext.resources.getSettingHex(131));

        g.fillRect(xlocation - ChatForm.itemSpacing, (thumbOffset + ylocation + 1),
                        ChatForm.itemSpacing, thumbHeight);

        if (showMarkers) {
            g.setColor(AppContext.resources.getSettingHex(132));
            g.drawLine(xlocation - ChatForm.itemSpacing, ylocation, xlocation - ChatForm.itemSpacing, ylocation
                            + height);
            g.drawLine(xlocation - 1, ylocation, xlocation - 1, ylocation
                            + height);
        }

    }

    public final void setHighlighted(boolean highlight) {
        this.highlighted = highlight;
    }

    public final void enableMarkers(boolean enable) {
        this.showMarkers = enable;
    }

}
