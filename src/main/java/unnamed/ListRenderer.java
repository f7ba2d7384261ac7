/*
 * Paints a TextLayout into a Graphics at the position set by setPosition. The layout supplies
 * lines as a Vector of DisplayItem chains, the first visible line index, the view size and the
 * focused item. paint walks each chain left to right, advancing x by each item's width, and moves
 * down by the layout's line height until the view height is used up. Kind 1 draws an image-strip
 * frame, kind 6 an image from the optional ImageLoader, kinds 2 and 3 nothing, and the rest styled
 * text. When AppContext.mirrored is set, the alignments swap sides.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListRenderer {
    private int x;
    private int y;
    private TextLayout list;
    /**
     * Null when the no-argument constructor was used, in which case kind 6 items draw nothing.
     */
    private ImageLoader imageProvider;

    public ListRenderer(ImageLoader iconProvider) {
        this.imageProvider = iconProvider;
    }

    public ListRenderer() {
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getY() {
        return this.y;
    }

    public final void setList(TextLayout list) {
        this.list = list;
    }

    public final void paint(Graphics g) {
        try {
            // Any exception while painting is caught at the end, and the handler also restores a
            // full-screen clip so later drawing is not confined to the list area.
            Vector lines = this.list.lines;
            int startY = this.list.scrollTop;
            // With no focused item both values stay 0, so items with key 0, and grouped items
            // whose groupId is 0, are drawn as focused.
            int activeItemKey = 0;
            int activeGroupId = 0;
            if (this.list.focusItem != null) {
                activeItemKey = this.list.focusItem.key;
                activeGroupId = this.list.focusItem.groupId;
            }
            if (lines != null) {
                // Remaining vertical space; the loop only checks it before each line, so a partly
                // visible last line is still drawn and the clip cuts it off.
                int maxHeight = this.list.viewHeight;
                int xi = this.x;
                int yi = this.y;
                // The clip reaches 5 pixels past each side of maxWidth: x 10 and maxWidth 200 give
                // a clip from 5 to 215.
                g.setClip(xi - 5, this.y, this.list.maxWidth + 10, this.list.viewHeight);
                for (int j = startY; j < lines.size() && maxHeight > 0; j++) {
                    DisplayItem first;
                    DisplayItem curr;
                    curr = first = (DisplayItem) lines.elementAt(j);
                    // Saved from the line's first item for the centred pass that follows the chain
                    // walk.
                    String altText = curr.text;
                    do {
                        switch (curr.kind) {
                            case 1: {
                                ImageStrip strip;
                                if ((strip = this.list.getImage()) != null) {
                                    // Mirrored, align 2 or 0 goes to the right side and 1 to the
                                    // left; unmirrored, 1 or 0 goes left and 2 right. A right-side
                                    // item starts at currentMode - xi - width: currentMode 240, xi
                                    // 10 and width 30 give 200.
                                    if (AppContext.mirrored) {
                                        if (curr.align == (byte) 2 || (byte) 0 == curr.align) {
                                            strip.drawFrame(g, AppConstants2.currentMode - xi - curr.width, yi, curr.imageWidth);
                                        } else {
                                            strip.drawFrame(g, xi, yi, curr.imageWidth);
                                        }
                                    } else if (curr.align == (byte) 1 || (byte) 0 == curr.align) {
                                        strip.drawFrame(g, xi, yi, curr.imageWidth);
                                    } else {
                                        strip.drawFrame(g, AppConstants2.currentMode - xi - curr.width, yi, curr.imageWidth);
                                    }
                                }
                                break;
                            }
                            case 2:
                            case 3:
                                break;
                            case 6: {
                                Image img;
                                // The image is looked up by the item's prefix string and centred
                                // horizontally on the whole screen, not on the list's x.
                                if (this.imageProvider != null && (img = this.imageProvider.loadImage(curr.prefix)) != null) {
                                    img.getWidth();
                                    int height = img.getHeight();
                                    // Mode 2 items shorter than the view are centred vertically in
                                    // the view; otherwise the image's centre sits half its height
                                    // below yi, which puts its top edge on the line top.
                                    if (curr.mode == 2 && this.list.viewHeight > curr.height) {
                                        g.drawImage(img, ChatForm.screenWidth >> 1, yi + (this.list.viewHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                                    } else {
                                        g.drawImage(img, ChatForm.screenWidth >> 1, yi + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                break;
                            }
                            default: {
                                // An item counts as focused if it has the focused key or shares a
                                // real group (not -1) with the focused item, so a whole group
                                // highlights together.
                                boolean box = curr.key == activeItemKey || curr.groupId != -1 && activeGroupId == curr.groupId;
                                if (box && curr.isBoxed()) {
                                    // The box colour comes from the style's lineSpacing field;
                                    // items without a style use a fixed colour.
                                    if (curr.style != null) {
                                        g.setColor(curr.style.lineSpacing);
                                    } else {
                                        g.setColor(9483476);
                                    }
                                    if (AppContext.mirrored) {
                                        if (curr.align == (byte) 2 || (byte) 0 == curr.align) {
                                            g.fillRect(AppConstants2.currentMode - xi - curr.width, yi, curr.width, curr.height);
                                        } else {
                                            g.fillRect(xi, yi, curr.width, curr.height);
                                        }
                                    } else if (curr.align == (byte) 1 || (byte) 0 == curr.align) {
                                        g.fillRect(xi, yi, curr.width, curr.height);
                                    } else {
                                        g.fillRect(AppConstants2.currentMode - xi - curr.width, yi, curr.width, curr.height);
                                    }
                                }
                                applyStyle(g, curr, box);
                                String dataText = curr.text;
                                int textY = yi;
                                // Kind 8 text is centred vertically in the item: height 40 and
                                // font height 16 put it 20 - 8 = 12 pixels below the line top.
                                if (curr.kind == 8) {
                                    int fontHeight = g.getFont().getHeight();
                                    textY = yi + (curr.height >> 1) - (fontHeight >> 1);
                                }
                                // Mode 1 text is not drawn per item; it is drawn once, centred,
                                // after the chain walk.
                                if (curr.mode != 1) {
                                    if (!AppContext.mirrored) {
                                        if (curr.align == (byte) 1 || (byte) 0 == curr.align) {
                                            // The suffix goes on the inner side of the text:
                                            // left-anchored text becomes text, suffix and a space,
                                            // right-anchored text becomes a space, suffix and
                                            // text.
                                            if (!MiscUtil.isEmptyText(curr.suffix)) {
                                                dataText = new StringBuffer().append(dataText).append(curr.suffix).append(" ").toString();
                                            }
                                            g.drawString(dataText, xi, textY, Graphics.LEFT | Graphics.TOP);
                                        } else {
                                            if (!MiscUtil.isEmptyText(curr.suffix)) {
                                                dataText = new StringBuffer().append(" ").append(curr.suffix).append(dataText).toString();
                                            }
                                            // Right-anchored text has its right end at currentMode
                                            // - xi, mirroring the left start xi.
                                            g.drawString(dataText, AppConstants2.currentMode - xi, textY, Graphics.RIGHT | Graphics.TOP);
                                        }
                                    } else if (curr.align == (byte) 2 || (byte) 0 == curr.align) {
                                        if (!MiscUtil.isEmptyText(curr.suffix)) {
                                            dataText = new StringBuffer().append(" ").append(curr.suffix).append(dataText).toString();
                                        }
                                        g.drawString(dataText, AppConstants2.currentMode - xi, textY, Graphics.RIGHT | Graphics.TOP);
                                    } else {
                                        if (!MiscUtil.isEmptyText(curr.suffix)) {
                                            dataText = new StringBuffer().append(dataText).append(curr.suffix).append(" ").toString();
                                        }
                                        g.drawString(dataText, xi, textY, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                break;
                            }
                        }
                        // x advances by every item's width, including kinds that draw nothing, so
                        // they still take up horizontal space.
                        xi += curr.width;
                    } while ((curr = curr.next) != null);
                    // Line height comes from the layout, not from the items, and the same value
                    // both moves yi down and reduces the remaining height.
                    int lineHeight = this.list.lineHeight(j);
                    // Centered text is drawn once for the whole line
                    if (first.kind != 6 && first.kind != 1 && first.mode == 1 && !MiscUtil.isEmptyText(altText)) {
                        // Only the first item's text, style and key decide the centred line; here
                        // focus is judged by key alone, without the group test.
                        applyStyle(g, first, first.key == activeItemKey);
                        g.drawString(altText, this.x + (this.list.maxWidth >> 1), yi, Graphics.HCENTER | Graphics.TOP);
                    }
                    maxHeight -= lineHeight;
                    xi = this.x;
                    yi += lineHeight;
                }
                // Restores a full-screen clip so drawing after the list is not confined to it.
                g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
            }
        } catch (Exception e) {
            g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
            e.printStackTrace();
        }
    }

    /**
     * Focused items take style.descent as colour and others style.ascent, but boxed kinds are then
     * reset to ascent, so their text colour stays the same while the box behind them marks focus.
     * Without a style only the layout's font is set, and the colour is whatever the previous item
     * left.
     */
    private void applyStyle(Graphics g, DisplayItem data, boolean active) {
        TextStyle style = data.style;
        if (style == null) {
            g.setFont(this.list.font);
            return;
        }
        if (active) {
            g.setColor(style.descent);
        } else {
            g.setColor(style.ascent);
        }
        if (data.isBoxed()) {
            g.setColor(style.ascent);
        }
        // A style that lacks its own font borrows the layout's matching one, so each branch sets
        // some font.
        if (style.underlined) {
            if (style.boldFont != null) {
                g.setFont(style.boldFont);
            } else {
                g.setFont(this.list.boldFont);
            }
        } else if (style.normalFont != null) {
            g.setFont(style.normalFont);
        } else {
            g.setFont(this.list.font);
        }
    }
}
