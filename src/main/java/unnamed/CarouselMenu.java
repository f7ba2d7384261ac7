/*
 * Draws a one-row carousel of ListItem entries across the top of the screen, with the selected
 * item in the widest middle slot and its neighbours in narrower slots on each side. addItem and
 * removeItem update itemCount and call layout. layout sets the strip height from the tallest item,
 * the font height and minHeight, works out where the content starts and how wide it is, and
 * rebuilds the four GradientBar frames that paint uses. scrollLeft and scrollRight step
 * selectedIndex through MiscUtil.wrapIndex and mark an arrow as pressed; paint then hides that
 * arrow until the shared arrowTick counter reaches 2. During paint, leftX serves as a moving x
 * cursor and is reset from startX at the start of each pass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarouselMenu {
   /**
    * Vertical inset of the selected slot; side slots are inset by twice this and outer slots by
    * three times it.
    */
   private int margin = 2;
   /**
    * Number of slots the widest layout shows; addItem and resetSelectionIfFits compare itemCount
    * against it.
    */
   private int visibleCount = 5;
   private Vector items;
   private int minHeight = 0;
   private int itemCount = 0;
   /**
    * Computed only in addItem; it limits how far the outer slots search past their default item.
    */
   private int overflow = 0;
   private int verticalPad = 0;
   /**
    * Inner height plus verticalPad; set only by layout, so it keeps its old value while the list
    * is empty.
    */
   private int totalHeight = 0;
   private boolean showText = false;
   private Image leftIcon;
   private Image rightIcon;
   private int borderWidth;
   /**
    * These defaults are replaced by settings in the constructor.
    */
   private int backColor = 16777215;
   private int focusColor = 16777215;
   private int textColor = 16777215;
   private int highlightColor = 16711680;
   private boolean selectionEnabled = false;
   private Font font;
   private int spare = 0;
   private boolean arrowsVisible;
   private int width;
   private int contentWidth;
   private int fontHeight;
   private int selectedIndex;
   /**
    * Cursor that paint advances slot by slot; startX holds the value it restarts from.
    */
   private int leftX;
   private int startX;
   private int pad;
   /**
    * Shared by both arrows, so one arrow's hidden period also advances the other's count.
    */
   private int arrowTick;
   private GradientBar frameNormal;
   private GradientBar frameBold;
   private GradientBar frameSelected;
   private GradientBar frameDisabled;
   private boolean highlightActive;
   private boolean ellipsis;
   private boolean leftArrowPressed;
   private boolean rightArrowPressed;
   /**
    * Stays -1 until release sets it to 3; after that, rebuildFrames also resets the bars it
    * creates.
    */
   private int stateFlag;

    public final void setIcons(Image left, Image right) {
        this.leftIcon = left;
        this.rightIcon = right;
    }

    /**
     * Only frameNormal receives these values, and rebuildFrames replaces it, so the next layout
     * discards them.
     */
    public void setFrameSize(int newWidth, int newHeight) {
        this.frameNormal.setColors(newWidth, newHeight);
    }

    public boolean isArrowPressed() {
        return this.leftArrowPressed || this.rightArrowPressed;
    }

    public CarouselMenu() {
        this.font = AppConstants2.plainSmallFont;
        this.spare = 0;
        this.pad = 0;
        this.arrowTick = 0;
        this.leftX = 0;
        this.startX = 0;
        this.arrowsVisible = true;
        this.selectedIndex = 0;
        this.ellipsis = false;
        this.leftArrowPressed = false;
        this.rightArrowPressed = false;
        this.stateFlag = -1;
        this.items = new Vector(this.visibleCount, 1);
        AppContext.resources.getSettingHex(57);
        this.textColor = AppContext.resources.getSettingHex(72);
        this.backColor = AppContext.resources.getSettingHex(58);
        this.focusColor = AppContext.resources.getSettingHex(59);
        this.highlightColor = AppContext.resources.getSettingHex(122);
        this.borderWidth = 3;
        // When this is skipped, the frames are null until layout or rebuild runs; setFrameSize and
        // release need them.
        if (!AppContext.skipSplash) {
            this.rebuildFrames();
        }

        this.pad = AppContext.resources.getSettingInt(12, 10);
        // The width is fixed when the object is built, so layout uses this value even if the
        // screen width changes later.
        this.width = ChatForm.screenWidth;
        this.fontHeight = this.font.getHeight();
    }

    private void rebuildFrames() {
        this.frameNormal = new GradientBar(AppContext.resources.getSettingHex(92), AppContext.resources.getSettingHex(91), false);
        this.frameNormal.setBorder(true, this.borderWidth, this.highlightColor);
        this.frameBold = new GradientBar(AppContext.resources.getSettingHex(96), AppContext.resources.getSettingHex(95), false);
        this.frameBold.setBorder(true, this.borderWidth, this.highlightColor);
        // frameSelected uses the same two settings as frameBold, but it is a separate bar and is
        // drawn only in the outer slots.
        this.frameSelected = new GradientBar(AppContext.resources.getSettingHex(96), AppContext.resources.getSettingHex(95), false);
        this.frameSelected.setBorder(true, this.borderWidth, this.highlightColor);
        this.frameDisabled = new GradientBar(AppContext.resources.getSettingHex(120), AppContext.resources.getSettingHex(120), false);
        this.frameDisabled.setBorder(true, this.borderWidth, this.highlightColor);
        // Keeps newly built bars in the same reset state that release put the old ones in.
        if (this.stateFlag != -1) {
            this.frameNormal.reset();
            this.frameBold.reset();
            this.frameSelected.reset();
            this.frameDisabled.reset();
        }

    }

    public final void setMinHeight(int height) {
        this.minHeight = height;
        this.layout();
    }

    /**
     * With no items nothing is recomputed, so the height, content width and frames stay as they
     * were.
     */
    public final void layout() {
        int h = 0;
        if (this.itemCount != 0) {
            int k = 0;

            ListItem item;
            for(item = null; k < this.itemCount; ++k) {
                item = (ListItem)this.items.elementAt(k);
                if (item.getMaxHeight() > h) {
                    h = item.getMaxHeight();
                }
            }

            // The content area leaves room for an icon on each side, sized by the left icon.
            // Example: pad 10, icon width 16 and width 240 give leftX 30 and contentWidth 240 -
            // (32 + 8 + 10) = 190.
            if (this.leftIcon != null) {
                this.leftX = this.pad + this.leftIcon.getWidth() + 4;
                this.contentWidth = this.width - (2 * this.leftIcon.getWidth() + 8 + this.pad);
            } else {
                this.leftX = this.pad + 4;
                this.contentWidth = this.width - (8 + this.pad);
            }

            this.startX = this.leftX;
            if (h < this.fontHeight) {
                h = this.fontHeight;
            }

            if (h < this.minHeight) {
                h = this.minHeight;
            }

            // With margin 2 this is 8. Example: tallest item 20, font height 14 and minHeight 0
            // give totalHeight 28.
            this.verticalPad = 6 + this.margin;
            this.totalHeight = h + this.verticalPad;
            this.rebuildFrames();
        }
    }

    public final void addItem(ListItem item) {
        this.items.addElement(item);
        this.itemCount = this.items.size();
        this.layout();
        if (this.itemCount > this.visibleCount) {
            // half of the items that do not fit, rounded up
            int width;
            // Example: 8 items with 5 slots leaves 3 that do not fit; 3 is odd, so overflow is 3 /
            // 2 + 1 = 2.
            this.overflow = width = this.itemCount - this.visibleCount;
            this.overflow = width % 2 == 0 ? this.overflow / 2 : this.overflow / 2 + 1;
        } else {
            this.overflow = 0;
        }

    }

    public final int getTotalHeight() {
        return this.totalHeight;
    }

    public final int getInnerHeight() {
        return this.totalHeight - this.verticalPad;
    }

    public final ListItem getSelectedItem() {
        // Returns null when the index is not below itemCount, for example when the list is empty.
        return this.selectedIndex < this.itemCount ? (ListItem)this.items.elementAt(this.selectedIndex) : null;
    }

    public final ListItem getItem(int index) {
        return index < this.itemCount ? (ListItem)this.items.elementAt(index) : null;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    /**
     * Clamps the index to 0 .. itemCount - 1. Example: 9 with 4 items gives 3. With no items the
     * result is -1.
     */
    public final void setSelectedIndex(byte sel) {
        if (sel < 0) {
            sel = 0;
        }

        this.selectedIndex = sel < this.itemCount ? sel : this.itemCount - 1;
    }

    /**
     * Matches against each item's getIndex value, not its position; the first match wins, and with
     * no match the selection stays unchanged.
     */
    public final void selectByValue(int value) {
        for(byte i = 0; i < this.itemCount; ++i) {
            if (value == ((ListItem)this.items.elementAt(i)).getIndex()) {
                this.selectedIndex = i;
                break;
            }
        }

    }

    public final void paint(Graphics g) {
        // The focus colour is used only when the highlight is active and the arrows are shown.
        if (this.highlightActive) {
            if (this.arrowsVisible) {
                g.setColor(this.focusColor);
            } else {
                g.setColor(this.backColor);
            }
        } else {
            g.setColor(this.backColor);
        }

        g.fillRect(0, 0, ChatForm.screenWidth, this.totalHeight);
        if (this.itemCount > 1 && this.arrowsVisible) {
            // The icons are drawn with a TOP anchor at y = totalHeight / 2, so their top edges sit
            // at mid-height.
            if (this.leftIcon != null && !this.leftArrowPressed) {
                g.drawImage(this.leftIcon, this.pad + 2, this.totalHeight >> 1, Graphics.TOP | Graphics.LEFT);
            } else {
                // A pressed arrow stays hidden for the paints it takes arrowTick to reach 2; this
                // paint clears the flag but still leaves the icon out.
                if (this.arrowTick >= 2) {
                    this.arrowTick = 0;
                    this.leftArrowPressed = false;
                }

                AppCanvas.getCurrentScreen().enabled = true;
                ++this.arrowTick;
            }

            if (this.rightIcon != null && !this.rightArrowPressed) {
                // Example: contentWidth 190, pad 10 and an icon 16 wide give x = 190 + 6 + 10 + 16
                // = 222.
                g.drawImage(this.rightIcon, this.contentWidth + 6 + this.pad + this.rightIcon.getWidth(), this.totalHeight >> 1, Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.arrowTick >= 2) {
                    this.arrowTick = 0;
                    this.rightArrowPressed = false;
                }

                AppCanvas.getCurrentScreen().enabled = true;
                ++this.arrowTick;
            }
        }

        // x and width mark the span of the selected slot, so the underline drawn after the switch
        // can leave a gap there.
        int x = this.leftX;
        int width;
        width = 0;
        if (this.itemCount <= 0) {
            return;
        } else {
            // Restarting from startX on every pass stops the cursor from creeping further right
            // with each repaint.
            this.leftX = this.startX;
            switch(this.itemCount) {
            case 1:
                this.drawItem((ListItem)this.items.elementAt(this.selectedIndex), g, this.leftX, this.margin, this.contentWidth, this.totalHeight - this.margin);
                break;
            case 2: {
                int right = this.selectedIndex == 0 ? 1 : 0;
                int selectedWidth;
                // The selected item takes 70% and the other item takes the rest minus 1. Example:
                // contentWidth 190 gives 133 and 56.
                this.drawItem((ListItem)this.items.elementAt(this.selectedIndex), g, this.leftX, this.margin, selectedWidth = this.contentWidth * 70 / 100, this.totalHeight - this.margin);
                width = selectedWidth;
                this.drawLabelItem((ListItem)this.items.elementAt(right), g, this.leftX + selectedWidth, 2 * this.margin, this.contentWidth - selectedWidth - 1, this.totalHeight - 2 * this.margin);
                break;
            }
            case 3: {
                int left = MiscUtil.wrapIndex(this.selectedIndex - 1, this.itemCount);
                int right = MiscUtil.wrapIndex(this.selectedIndex + 1, this.itemCount);
                // The slots are split 20/60/20; for contentWidth 190 that is 38, 114 and 38.
                int sideWidth = this.contentWidth * 20 / 100;
                this.isSlotVisible(20);
                this.drawLabelItem((ListItem)this.items.elementAt(left), g, this.leftX, 2 * this.margin, sideWidth, this.totalHeight - 2 * this.margin);
                this.leftX += sideWidth;
                int selectedWidth;
                this.drawItem((ListItem)this.items.elementAt(this.selectedIndex), g, this.leftX, this.margin, selectedWidth = this.contentWidth * 60 / 100, this.totalHeight - this.margin);
                x = this.leftX;
                width = selectedWidth;
                this.leftX += selectedWidth;
                this.drawLabelItem((ListItem)this.items.elementAt(right), g, this.leftX, 2 * this.margin, sideWidth, this.totalHeight - 2 * this.margin);
                break;
            }
            default: {
                // five slots: outer, inner, selected, inner, outer
                int left = MiscUtil.wrapIndex(this.selectedIndex - 1, this.itemCount);
                int outerLeft = MiscUtil.wrapIndex(this.selectedIndex - 2, this.itemCount);
                int right = MiscUtil.wrapIndex(this.selectedIndex + 1, this.itemCount);
                int outerRight = MiscUtil.wrapIndex(this.selectedIndex + 2, this.itemCount);
                int outerWidth;
                // The slot widths are 4%, 16%, 60%, 16% and 4% of contentWidth. For 200 that is 8,
                // 32, 120, 32 and 8. With exactly 4 items, outerLeft and outerRight are the same item.
                outerWidth = (this.contentWidth << 2) / 100;
                this.isSlotVisible(4);
                ListItem found = null;
                int outerIndex = outerLeft;
                // the outer slots prefer a selected item among the hidden ones
                if (this.itemCount > this.visibleCount + 1 && !(found = (ListItem)this.items.elementAt(outerIndex)).isSelected()) {
                    for(int i = 0; i < this.overflow; ++i) {
                        outerIndex = MiscUtil.wrapIndex(outerIndex - 1, this.itemCount);
                        found = (ListItem)this.items.elementAt(outerIndex);
                        if (found.isSelected()) {
                            break;
                        }
                    }
                }

                // The outer slots show only a frame, with no icon and no text.
                this.drawFrameItem((ListItem)this.items.elementAt(outerIndex), g, this.leftX, 3 * this.margin, outerWidth, this.totalHeight - 3 * this.margin, this.frameSelected);
                this.leftX += outerWidth;
                int innerWidth;
                innerWidth = (this.contentWidth << 4) / 100;
                this.isSlotVisible(60);
                this.drawLabelItem((ListItem)this.items.elementAt(left), g, this.leftX, 2 * this.margin, innerWidth, this.totalHeight - 2 * this.margin);
                this.leftX += innerWidth;
                int selectedWidth;
                this.drawItem((ListItem)this.items.elementAt(this.selectedIndex), g, this.leftX, this.margin, selectedWidth = this.contentWidth * 60 / 100, this.totalHeight - this.margin);
                x = this.leftX;
                width = selectedWidth;
                this.leftX += selectedWidth;
                this.drawLabelItem((ListItem)this.items.elementAt(right), g, this.leftX, 2 * this.margin, innerWidth, this.totalHeight - 2 * this.margin);
                this.leftX += innerWidth;
                outerIndex = outerRight;
                if (this.itemCount > this.visibleCount && !(found = (ListItem)this.items.elementAt(outerIndex)).isSelected()) {
                    for(int i = 0; i < this.overflow; ++i) {
                        outerIndex = MiscUtil.wrapIndex(outerIndex + 1, this.itemCount);
                        found = (ListItem)this.items.elementAt(outerIndex);
                        if (found.isSelected()) {
                            break;
                        }
                    }
                }

                this.drawFrameItem((ListItem)this.items.elementAt(outerIndex), g, this.leftX, 3 * this.margin, outerWidth, this.totalHeight - 3 * this.margin, this.frameSelected);
                break;
            }
            }

            // Draws the bottom line in two segments, one to the left of x and one from x + width
            // onward, so the selected slot stays open at the bottom.
            if (this.itemCount > 1) {
                g.setColor(this.highlightColor);
                g.drawLine(0, this.totalHeight - 1, x, this.totalHeight - 1);
                g.drawLine(x + width, this.totalHeight - 1, ChatForm.screenWidth, this.totalHeight - 1);
            }

        }
    }

    /**
     * Returns true when the percentage split of contentWidth drops at least half a pixel. Example:
     * 190 * 4 = 760, and 760 % 100 = 60, so the result is true.
     */
    private boolean isSlotVisible(int i) {
        return this.contentWidth * i % 100 > 49;
    }

    private void drawItem(ListItem item, Graphics g, int x, int y, int width, int height) {
        this.frameNormal.draw(x, y, width, height, g, false);
        // Everything after the frame is drawn 1 pixel inside it on each side.
        ++x;
        width -= 2;
        String txt = item.getText();
        Image[] frames = item.getFrames();
        int frameWidth = item.getFrameWidth();
        int textWidth = item.getTextWidth(this.font);
        int neededWidth;
        if (frames != null) {
            // Puts the first frame image and the text next to each other. Text that is too wide is
            // cut to the space left after the icon, either with "..." or by clipText, depending on
            // ellipsis. If there are more than 2 spare pixels, the pair is centred. The text is
            // top-aligned, while the icon is centred vertically.
            if (!MiscUtil.isEmptyText(txt) && this.showText) {
                neededWidth = frameWidth + textWidth + 1;
                if (neededWidth > width) {
                    txt = this.ellipsis ? MiscUtil.truncateWithSuffix(this.font, txt, width - 2 - frameWidth, "...") : MiscUtil.clipText(txt, this.font, width - 2 - frameWidth);
                    neededWidth = this.font.stringWidth(txt);
                } else if (width > neededWidth + 2) {
                    x += (width - neededWidth - 2) / 2;
                }

                g.drawImage(frames[0], x, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
                g.setFont(this.font);
                g.setColor(this.textColor);
                g.drawString(txt, x + 1 + frameWidth, y, Graphics.TOP | Graphics.LEFT);
            } else if (frames != null) {
                // Without text, the second frame image is centred; frames must therefore have at
                // least two entries.
                neededWidth = frames[1].getWidth() + 4;
                if (width > neededWidth) {
                    x += (width - neededWidth) / 2 + 2;
                }

                g.drawImage(frames[1], x, y + (height - frames[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (!MiscUtil.isEmptyText(txt) && this.showText) {
            neededWidth = this.font.stringWidth(txt) + 2;
            if (neededWidth > width) {
                txt = this.ellipsis ? MiscUtil.truncateWithSuffix(this.font, txt, width - 2, "...") : MiscUtil.clipText(txt, this.font, width - 2);
                neededWidth = this.font.stringWidth(txt) + 2;
            }

            // Centres the text. Example: a slot 114 wide leaves 112; text 60 wide needs 62, so x
            // moves by 25. If nothing is left over, the text is nudged by 1 pixel.
            if (width - neededWidth <= 0) {
                ++x;
            } else {
                x += (width - neededWidth) / 2;
            }

            g.setFont(this.font);
            g.setColor(this.textColor);
            y += (height - this.font.getHeight()) / 2;
            g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Side slots use frameBold, or frameDisabled for an item that is selected, and show either the
     * first frame image or the fitted text, centred.
     */
    private void drawLabelItem(ListItem item, Graphics g, int x, int y, int width, int height) {
        this.drawFrameItem(item, g, x, y, width, height, this.frameBold);
        ++x;
        // The inset is taken on the left only, unlike drawItem, which trims 1 pixel on both sides.
        --width;
        Image[] frames;
        if ((frames = item.getFrames()) != null) {
            int neededWidth;
            neededWidth = frames[0].getWidth();
            if (width > neededWidth) {
                x += (width - neededWidth) / 2;
            }

            g.drawImage(frames[0], x, y + (height - frames[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            String txt;
            if (!MiscUtil.isEmptyText(txt = item.getText()) && this.showText) {
                if (this.font.stringWidth(txt) + 2 > width) {
                    txt = MiscUtil.fitText(txt, this.font, width - 4, false);
                }

                // The arithmetic shift rounds down, even when the text overruns. Example: width 55
                // and text 40 wide give (55 - 42) >> 1 = 6.
                x += (width - (this.font.stringWidth(txt) + 2) >> 1);
                g.setFont(this.font);
                g.setColor(this.textColor);
                y += (height - this.font.getHeight()) / 2;
                g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    private void drawFrameItem(ListItem item, Graphics g, int x, int y, int width, int height, GradientBar bar) {
        // An item whose isSelected is true is always drawn with frameDisabled, whatever bar the
        // caller passed in.
        if (!item.isSelected()) {
            bar.draw(x, y, width, height, g, false);
        } else {
            this.frameDisabled.draw(x, y, width, height, g, false);
        }
    }

    public final void setShowText(boolean showText) {
        this.showText = showText;
    }

    public final void scrollLeft() {
        // The arrow is marked pressed even with one item or none, but paint draws no arrows in
        // that case.
        this.leftArrowPressed = true;
        this.arrowTick = 0;
        if (this.itemCount > 1) {
            --this.selectedIndex;
            this.selectedIndex = MiscUtil.wrapIndex(this.selectedIndex, this.itemCount);
        }

    }

    public final void scrollRight() {
        this.rightArrowPressed = true;
        this.arrowTick = 0;
        if (this.itemCount > 1) {
            ++this.selectedIndex;
            this.selectedIndex = MiscUtil.wrapIndex(this.selectedIndex, this.itemCount);
        }

    }

    /**
     * The items and the count are cleared and selectedIndex returns to 0. overflow and the layout
     * keep their values.
     */
    public final void clear() {
        this.items.removeAllElements();
        this.itemCount = 0;
        this.selectedIndex = 0;
    }

    /**
     * Removes only the first item whose getIndex equals the value. The selection moves back only
     * when it would point past the new end. Example: 3 items with index 2 selected become 2 items
     * with index 1 selected. overflow keeps the value from the last addItem.
     */
    public final void removeItem(int value) {
        for(int i = 0; i < this.itemCount; ++i) {
            ListItem item = (ListItem)this.items.elementAt(i);
            if (item.getIndex() == value) {
                this.items.removeElementAt(i);
                this.itemCount = this.items.size();
                if (this.selectedIndex >= this.itemCount && this.itemCount > 0) {
                    --this.selectedIndex;
                }

                this.layout();
                break;
            }
        }

    }

    public final void setArrowsVisible(boolean visible) {
        this.arrowsVisible = visible;
    }

    public final void setEllipsis(boolean enabled) {
        this.ellipsis = enabled;
    }

    /**
     * Resets the current frames and sets stateFlag, so frames rebuilt later are reset as well; the
     * frames must already exist.
     */
    public final void release(int flag) {
        this.stateFlag = 3;
        this.frameNormal.reset();
        this.frameBold.reset();
        this.frameSelected.reset();
        this.frameDisabled.reset();
    }

    public final void resetSelectionIfFits() {
        // When every item fits in the slots, the selection returns to the first item.
        if (this.itemCount <= this.visibleCount) {
            this.selectedIndex = 0;
        }

    }

    public final ListItem findItem(Object tag) {
        for(int i = 0; i < this.itemCount; ++i) {
            ListItem item = (ListItem)this.items.elementAt(i);
            // A String tag is compared case-insensitively, and every item's tag must then be a
            // String for the cast to work. Any other tag is compared with equals. The first match
            // is returned, or null if there is none.
            if (tag instanceof String) {
                if (((String)tag).toLowerCase().equals(((String)item.getTag()).toLowerCase())) {
                    return item;
                }
            } else if (item.getTag().equals(tag)) {
                return item;
            }
        }

        return null;
    }

    public final void enableHighlight(boolean enable) {
        this.highlightActive = true;
    }

    /**
     * Builds the frames on demand, for example when the constructor skipped them.
     */
    public final void rebuild() {
        this.rebuildFrames();
    }
}
