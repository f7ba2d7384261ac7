/*
 * Draws a horizontal strip of tabs, one per option, with the selected option in a wide tab and a
 * sliding window of three tabs when there are more options than that, all cut from one skin image.
 * setWidth rebuilds everything: it fills the background, picks the presence icon, then calls
 * updateOptions, loadTrailingIcon (which runs layoutItems), updateOptionStates and moveSelection
 * in that order, since each step reads arrays the one before fills. moveSelection keeps the
 * visible window, selectedIndex and value in step, and updateArrowFlags records hidden marked
 * options on each side. paintWidget redraws into frameBuffer and copies it to the target graphics.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionPicker extends Item {
    /**
     * Pixel width of the strip; stays -1 only until the constructor's setWidth call assigns it.
     */
    public int width = -1;
    /**
     * Set from the skin height in the constructor; frameBuffer and background are created at this
     * height.
     */
    public int height = -1;
    /**
     * Width of the selected tab including both end segments, recomputed by layoutItems.
     */
    private int selectedWidth = 0;
    /**
     * Width given to each unselected tab, computed by layoutItems; 0 when there is a single
     * option.
     */
    private int gap = 0;
    public boolean hasIcon = false;
    public boolean hasTrailingIcon = false;
    /**
     * Holds 12 equal segments of width (skin width - 1) / 12 plus one extra pixel column;
     * drawItems cuts tab ends and fills out of the segments, and setWidth stretches the extra last
     * column into the background.
     */
    private Image skin = null;
    /**
     * Offscreen image that drawItems paints into before paintWidget copies it out.
     */
    private Image frameBuffer = null;
    private Image background = null;
    private Image icon = null;
    private Image trailingIcon = null;
    /**
     * Current option after BookmarkList.stripPrefix, set by moveSelection; updateOptions compares
     * it with incoming values.
     */
    public String value = null;
    public String currentDisplayName = null;
    /**
     * Value given to the constructor; loadTrailingIcon falls back to it while no option is
     * selected.
     */
    private String initialValue = null;
    /**
     * A value that updateOptions keeps in options although the BookmarkList items do not contain
     * it; null when there is none. clearSavedValue and the offline path of updateOptions reset it.
     */
    public String savedValue = null;
    public String[] options = null;
    /**
     * Per-option mark parallel to options: 0 is plain, above 0 is drawn with the highlighted
     * segments. updateOptionStates sizes and fills it.
     */
    private int[] optionStates = null;
    /**
     * Which options currently have a tab drawn, parallel to options and maintained by
     * moveSelection.
     */
    private boolean[] visible = null;
    /**
     * -1 means nothing selected yet; updateOptions and moveSelection set it.
     */
    private int selectedIndex = -1;
    private ContactList2 contactList = null;
    private Timer timer;
    /**
     * Set by updateArrowFlags when a hidden marked option lies before the selection; picks the
     * highlighted cap for a hidden first option.
     */
    private boolean leftHighlighted = false;
    private boolean rightHighlighted = false;

    public OptionPicker(boolean hasIconFlag, boolean hasTrailingIconFlag, String value, String currentValue, MessageView msgView, int initialWidth) {
        this.focusable = false;
        this.hasIcon = hasIconFlag;
        this.hasTrailingIcon = hasTrailingIconFlag;
        this.value = value;
        this.initialValue = currentValue;
        this.currentDisplayName = currentValue;
        this.savedValue = null;
        // The skin must be loaded before setWidth, which reads its size, and the strip height is
        // fixed to the skin height.
        this.skin = Misc.getIcon(1014);
        this.height = this.skin.getHeight();
        // Prefers the main view's contact list and falls back to ContactList2.getInstance while
        // that is not set.
        this.contactList = ImMidlet.instance.mainView.contactList;
        if (this.contactList == null) {
            this.contactList = ContactList2.getInstance(Settings.getString((short) 101));
        }
        // setWidth completes construction by building the images, options, selection and layout.
        setWidth(initialWidth);
    }

    /**
     * Returns -1 rather than 0 while options is null, so callers can tell an unbuilt picker from
     * an empty one.
     */
    public final int getOptionCount() {
        if (this.options != null) {
            return this.options.length;
        }
        return -1;
    }

    public final void markTime() {
        System.currentTimeMillis();
    }

    public final void setWidth(int width) {
        this.width = width;
        // Both images are recreated at the new size, so a width change discards earlier drawing.
        this.frameBuffer = Image.createImage(this.width, this.height);
        this.background = Image.createImage(this.width, this.height);
        Graphics g = this.background.getGraphics();
        int canvasWidth = this.background.getWidth();
        // Copies the skin's last one-pixel column into every x of the background; anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        for (int cSrcX = 0; cSrcX < canvasWidth; cSrcX++) {
            g.drawRegion(this.skin, this.skin.getWidth() - 1, 0, 1, this.skin.getHeight(), 0, cSrcX, 0, 20);
        }
        if (this.hasIcon) {
            int actualPresence = Settings.getInt((short) 154);
            // The icon id comes from the availability state for the two stored settings; a base
            // code of -1 falls back to the presence icon table.
            short iconName = (short) AvailabilityState.fromIndex(Settings.getInt((short) 115), actualPresence).getBaseCode();
            if (iconName == -1) {
                iconName = presenceIcon(actualPresence);
            }
            this.icon = Misc.getIcon(iconName);
        }
        // Order matters: options and selectedIndex must exist before loadTrailingIcon lays out,
        // optionStates must match options before moveSelection reads them, and moveSelection(0)
        // then fixes the visible window.
        updateOptions(this.value, false);
        loadTrailingIcon();
        updateOptionStates();
        moveSelection(0);
    }

    public final void loadTrailingIcon() {
        String displayName;
        // Uses initialValue while nothing is selected, otherwise the selected option, with the
        // prefix stripped before the contact list lookup.
        if (this.selectedIndex < 0) {
            displayName = BookmarkList.stripPrefix(this.initialValue);
        } else {
            displayName = BookmarkList.stripPrefix(this.options[this.selectedIndex]);
        }
        // In sent mode the previous trailingIcon is kept.
        if (!MessageView.sentMode) {
            this.trailingIcon = Misc.getIcon(this.contactList.getStatusImage(displayName));
        }
        // Layout depends on the trailing icon width, so it runs after the icon is chosen.
        layoutItems();
    }

    public final void updateOptionStates() {
        // Reallocates only when the length changes, so marks survive a refresh with the same
        // option count; a new array starts all 0.
        if (this.optionStates == null || this.optionStates.length != this.options.length) {
            this.optionStates = new int[this.options.length];
        }
        int n = this.options.length;
        for (int index = 0; index < n; index++) {
            // Options found in BookmarkList become 1 unless they already hold a higher mark; all
            // others go back to 0. Example: states {0, 2, 1} with only the first two present gives
            // {1, 2, 0}.
            if (BookmarkList.containsEntry(this.options[index])) {
                if (this.optionStates[index] == 0) {
                    this.optionStates[index] = 1;
                }
            } else {
                this.optionStates[index] = 0;
            }
        }
    }

    /**
     * keyCode -3 moves one option toward index 0, -4 one toward the end, and 0 only reconciles the
     * window with a changed option count or recentres it.
     */
    public final void moveSelection(int keyCode) {
        boolean grown = false;
        boolean mark = true;
        if (this.visible == null) {
            this.visible = new boolean[this.options.length];
        } else if (this.visible.length != this.options.length) {
            // When options grew under key 0 from at least three entries, the old window flags are
            // kept and new tail entries start hidden; selection and value are then left untouched.
            if (keyCode == 0 && this.visible.length >= 3 && this.visible.length < this.options.length) {
                grown = true;
                boolean[] oldVisible = new boolean[this.visible.length];
                for (int i2 = 0; i2 < this.visible.length; i2++) {
                    oldVisible[i2] = this.visible[i2];
                }
                this.visible = new boolean[this.options.length];
                System.arraycopy(oldVisible, 0, this.visible, 0, oldVisible.length);
                this.visible[this.visible.length - 1] = false;
            } else {
                this.visible = new boolean[this.options.length];
            }
        } else if (keyCode == 0) {
            updateArrowFlags();
            return;
        }
        if (!grown) {
            // With three or fewer options every tab is shown and the selection just moves within
            // bounds.
            if (this.visible.length <= 3) {
                int n = this.visible.length;
                for (int index = 0; index < n; index++) {
                    this.visible[index] = true;
                }
                if (keyCode == -3) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    }
                } else if (keyCode == -4 && this.selectedIndex < this.options.length - 1) {
                    this.selectedIndex++;
                }
            } else if (keyCode == 0) {
                // show the selection and its nearest neighbours, alternating left and right
                int n = this.visible.length;
                for (int index = 0; index < n; index++) {
                    this.visible[index] = false;
                }
                // Example with five options and selectedIndex 4: index 4 is shown, before=3 is
                // shown, after=5 is out of range and skipped, before=2 is shown, giving tabs 2, 3,
                // 4. The loop ends because this branch has more than three options.
                int before = this.selectedIndex - 1;
                int after = this.selectedIndex + 1;
                int shown = 1;
                this.visible[this.selectedIndex] = true;
                while (shown < 3) {
                    if (mark) {
                        if (before >= 0) {
                            shown++;
                            this.visible[before] = true;
                            before--;
                        }
                        mark = false;
                    } else {
                        if (after <= this.visible.length - 1) {
                            shown++;
                            this.visible[after] = true;
                            after++;
                        }
                        mark = true;
                    }
                }
            } else if (keyCode == -3) {
                // At index 0 the call returns without updating value or the arrow flags.
                if (this.selectedIndex <= 0) {
                    return;
                }
                this.selectedIndex--;
                // Reaching index 0 snaps the window to the first three tabs; otherwise the window
                // slides only when the left neighbour is hidden, showing it and hiding the
                // rightmost shown tab. Example: window 2, 3, 4 with the selection moving from 3 to
                // 2 shows 1 and hides 4.
                if (this.selectedIndex == 0) {
                    int n = this.visible.length;
                    for (int index = 0; index < n; index++) {
                        if (index < 3) {
                            this.visible[index] = true;
                        } else {
                            this.visible[index] = false;
                        }
                    }
                } else if (this.selectedIndex > 0 && !this.visible[this.selectedIndex - 1]) {
                    this.visible[this.selectedIndex - 1] = true;
                    for (int index = this.visible.length - 1; index >= 0; index--) {
                        if (this.visible[index]) {
                            this.visible[index] = false;
                            break;
                        }
                    }
                }
            } else if (keyCode == -4) {
                if (this.selectedIndex >= this.visible.length - 1) {
                    return;
                }
                this.selectedIndex++;
                // Mirror of the left case: reaching the last index snaps the window to the last
                // three tabs, otherwise a hidden right neighbour is shown and the leftmost shown
                // tab hidden.
                if (this.selectedIndex == this.visible.length - 1) {
                    for (int index = this.visible.length - 1; index >= 0; index--) {
                        if (index > (this.visible.length - 1) - 3) {
                            this.visible[index] = true;
                        } else {
                            this.visible[index] = false;
                        }
                    }
                } else if (this.selectedIndex < this.visible.length - 1 && !this.visible[this.selectedIndex + 1]) {
                    this.visible[this.selectedIndex + 1] = true;
                    int n = this.visible.length;
                    for (int index = 0; index < n; index++) {
                        if (this.visible[index]) {
                            this.visible[index] = false;
                            break;
                        }
                    }
                }
            }
            // The selected option's mark is cleared both here and in BookmarkList, so a marked
            // option stops being highlighted once selected.
            this.value = BookmarkList.stripPrefix(this.options[this.selectedIndex]);
            this.currentDisplayName = this.contactList.getDisplayName(this.value);
            if (this.optionStates[this.selectedIndex] > 0) {
                this.optionStates[this.selectedIndex] = 0;
                BookmarkList.setEntry(this.value, false);
            }
        }
        updateArrowFlags();
    }

    /**
     * Rebuilds options from the BookmarkList items when offline is false, or removes
     * newCurrentValue from options when it is true. Non-empty items pass through
     * MessageView.joinNames and count is taken from the joined result.
     */
    public final void updateOptions(String newCurrentValue, boolean offline) {
        boolean found = false;
        String[] sorted = BookmarkList.getItems();
        int count = sorted.length;
        if (count > 0) {
            sorted = MessageView.joinNames(sorted);
            count = sorted.length;
        }
        if (!offline) {
            if (this.value.compareTo(newCurrentValue) != 0) {
                if (containsOption(sorted, this.value)) {
                    // value is in the list: with no saved value, or when value is the saved one,
                    // options becomes the plain list and the selection follows value.
                    if (this.savedValue == null || this.value.compareTo(this.savedValue) == 0) {
                        this.options = sorted;
                        this.selectedIndex = indexOfValue();
                        return;
                    }
                    // Otherwise a list is built without entries equal to newCurrentValue, then
                    // savedValue and finally newCurrentValue; when the list held newCurrentValue
                    // once, savedValue lands second to last. If options already contains
                    // newCurrentValue nothing changes.
                    if (!containsOption(this.options, newCurrentValue)) {
                        this.options = new String[sorted.length + 1];
                        int n = sorted.length;
                        int idx = 0;
                        for (int index = 0; index < n; index++) {
                            if (sorted[index].compareTo(newCurrentValue) != 0) {
                                this.options[idx] = sorted[index];
                                idx++;
                            }
                        }
                        this.options[idx] = this.savedValue;
                        this.options[this.options.length - 1] = newCurrentValue;
                        this.selectedIndex = indexOfValue();
                        return;
                    }
                } else if (!containsOption(this.options, newCurrentValue)) {
                    this.savedValue = this.value;
                    this.options = new String[sorted.length + 1];
                    int n = sorted.length;
                    int idx = 0;
                    for (int index = 0; index < n; index++) {
                        if (sorted[index].compareTo(newCurrentValue) != 0) {
                            this.options[idx] = sorted[index];
                            idx++;
                        }
                    }
                    this.options[idx] = this.value;
                    this.selectedIndex = idx;
                    this.options[this.options.length - 1] = newCurrentValue;
                    return;
                }
            } else if (this.options == null || this.options.length != count) {
                if (count > 0) {
                    for (int index = 0; index < count; index++) {
                        if (sorted[index].compareTo(newCurrentValue) == 0) {
                            // An existing selectedIndex is kept; only a missing one is set to the
                            // match.
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = index;
                            }
                            found = true;
                            this.options = sorted;
                            break;
                        }
                    }
                }
                // newCurrentValue absent: it is appended after the list. Example: list {a, b}, new
                // value c and no selection gives options {a, b, c} with selectedIndex 2.
                if (count == 0 || !found) {
                    this.options = new String[sorted.length + 1];
                    this.savedValue = this.value;
                    int n = sorted.length;
                    for (int index = 0; index < n; index++) {
                        this.options[index] = sorted[index];
                    }
                    this.options[this.options.length - 1] = newCurrentValue;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.options.length - 1;
                        return;
                    }
                }
            }
        } else {
            // Expects newCurrentValue to occur exactly once in options, since sArr has room for
            // one fewer entry.
            String[] sArr = new String[this.options.length - 1];
            int n12 = 0;
            int removedIndex = -1;
            for (int i28 = 0; i28 < this.options.length; i28++) {
                if (this.options[i28].compareTo(newCurrentValue) != 0) {
                    sArr[n12] = this.options[i28];
                    n12++;
                } else {
                    removedIndex = i28;
                }
            }
            this.options = new String[this.options.length - 1];
            this.options = sArr;
            // A selection above 0 moves down one when the removed entry was at or before it;
            // example: options {a, b, c}, selected 2, removing b gives {a, c} with selected 1. A
            // selection of 0 or below becomes 0.
            if (this.selectedIndex > 0) {
                if (removedIndex <= this.selectedIndex) {
                    this.selectedIndex--;
                }
            } else {
                this.selectedIndex = 0;
            }
            if (this.savedValue != null && newCurrentValue.compareTo(this.savedValue) == 0) {
                this.savedValue = null;
            }
        }
    }

    /**
     * Splits the strip width between the selected tab and the side tabs; needs options, a
     * non-negative selectedIndex, and trailingIcon when hasTrailingIcon is set.
     */
    public final void layoutItems() {
        int statusIconWidth = 0;
        int trailingIconWidth = 0;
        if (this.hasIcon) {
            // The extra 4 pixels match the icon offset drawItems uses.
            statusIconWidth = this.icon.getWidth() + 4;
        }
        int availableWidth = this.width - statusIconWidth;
        int segmentW = (this.skin.getWidth() - 1) / 12;
        // computedWidth is what remains after the icon, one edge segment on each side and 2
        // pixels.
        int computedWidth = availableWidth - ((segmentW * 2) + 2);
        Font font = Misc.getSmallProportionalFontB();
        if (this.hasTrailingIcon) {
            trailingIconWidth = this.trailingIcon.getWidth() + 2;
        }
        String displayName = this.contactList.getDisplayName(this.options[this.selectedIndex]);
        if (this.options.length > 3) {
            // With more than three options the selected tab takes its full need (two end segments,
            // trailing icon and name) unless that leaves less than a one-letter tab per side; the
            // rest is split evenly into two gaps. Example: computedWidth 200, minimum gap 20, need
            // 90 gives selectedWidth 90 and gap 55.
            this.gap = font.stringWidth("W") + segmentW + trailingIconWidth;
            this.selectedWidth = Math.min(computedWidth - (this.gap * 2), (segmentW * 2) + trailingIconWidth + font.stringWidth(displayName));
            this.gap = (computedWidth - this.selectedWidth) / 2;
        } else if (this.options.length > 2) {
            this.gap = font.stringWidth("W") + segmentW + trailingIconWidth;
            // With exactly three options the same split runs with options.length - 1, which is 2.
            this.selectedWidth = Math.min(computedWidth - (this.gap * (this.options.length - 1)), (segmentW * 2) + trailingIconWidth + font.stringWidth(displayName));
            this.gap = (computedWidth - this.selectedWidth) / (this.options.length - 1);
        } else if (this.options.length > 1) {
            // With two options the selected tab leaves room for at least the other name's first
            // letter, or its whole name if that is narrower, and the other tab gets at most its
            // full width.
            int otherItem = this.selectedIndex == 0 ? 1 : 0;
            this.selectedWidth = Math.min(computedWidth - Math.min(font.stringWidth(this.contactList.getDisplayName(this.options[otherItem]).substring(0, 1)) + segmentW + trailingIconWidth, font.stringWidth(this.contactList.getDisplayName(this.options[otherItem])) + segmentW + trailingIconWidth), (segmentW * 2) + (font.stringWidth(displayName) + trailingIconWidth));
            this.gap = Math.min(computedWidth - this.selectedWidth, font.stringWidth(this.contactList.getDisplayName(this.options[otherItem])) + segmentW + trailingIconWidth);
        } else {
            // A single option has no side tabs, so gap is 0.
            this.selectedWidth = Math.min(computedWidth, (segmentW * 2) + (font.stringWidth(displayName) + trailingIconWidth));
            this.gap = 0;
        }
    }

    public final void paintWidget(Graphics g, boolean isHalted, boolean isEmbedded) {
        drawItems();
        g.drawImage(this.frameBuffer, 0, 0, 20);
    }

    /**
     * Paints background, presence icon, visible side tabs, the selected tab with name and trailing
     * icon, and the bottom line into frameBuffer. Side tabs use skin segments 3, 4, 5 and marked
     * ones 6, 7, 8; the selected tab uses 0, 1, 2, or 9, 10, 11 while the current MessageView's
     * editor has focus.
     */
    private void drawItems() {
        int iconOffset = 0;
        int selectedX = 0;
        boolean mark = true;
        boolean mark2 = true;
        Graphics g2 = null;
        if (this.frameBuffer != null) {
            g2 = this.frameBuffer.getGraphics();
        }
        if (g2 != null && this.skin != null && this.visible != null) {
            Font font = Misc.getSmallProportionalFontB();
            g2.setFont(font);
            // Text is centred vertically in the strip.
            int textY = (this.height - font.getHeight()) / 2;
            g2.drawImage(this.background, 0, 0, 20);
            if (this.hasIcon && this.icon != null) {
                g2.drawImage(this.icon, 2, (this.height - this.icon.getHeight()) / 2, 20);
                iconOffset = this.icon.getWidth() + 4;
            }
            int segmentW = (this.skin.getWidth() - 1) / 12;
            int firstX = iconOffset;
            int n12 = this.visible.length;
            // tabs left of the selection
            for (int index = 0; index < n12; index++) {
                // A hidden first option gets a cap and one fill segment at the left edge,
                // highlighted when leftHighlighted is set; firstX ends where it started.
                if (!this.visible[index] && index <= 0) {
                    int capX = this.leftHighlighted ? 6 : 3;
                    g2.drawRegion(this.skin, capX * segmentW, 0, segmentW, this.skin.getHeight(), 0, firstX, 0, 20);
                    int nextX = firstX + segmentW;
                    int fillX = this.leftHighlighted ? 7 : 4;
                    g2.drawRegion(this.skin, fillX * segmentW, 0, segmentW, this.skin.getHeight(), 0, nextX, 0, 20);
                    firstX = nextX - segmentW;
                } else {
                    // The first index reaching this branch reserves one segment for that edge cap.
                    if (mark) {
                        firstX += segmentW;
                        mark = false;
                    }
                    if (this.visible[index]) {
                        // The walk stops at the selection, recording selectedX for the selected
                        // tab.
                        if (index == this.selectedIndex) {
                            selectedX = firstX;
                            break;
                        }
                        int segmentX = this.optionStates[index] > 0 ? 6 : 3;
                        g2.drawRegion(this.skin, segmentX * segmentW, 0, segmentW, this.skin.getHeight(), 0, firstX, 0, 20);
                        // Each side tab advances firstX by exactly gap: one cap segment, then fill
                        // pieces up to segmentW wide. Example: segmentW 10, gap 55 gives cap 10
                        // then fills 10, 10, 10, 10, 5. The extra fill drawn after the loop is not
                        // counted and is overdrawn by what follows.
                        int itemXOffset = firstX += segmentW;
                        int fillX = this.optionStates[index] > 0 ? 7 : 4;
                        int drawnWidth = segmentW;
                        while (drawnWidth < this.gap) {
                            int drawableWidth = Math.min(this.gap - drawnWidth, segmentW);
                            g2.drawRegion(this.skin, fillX * segmentW, 0, drawableWidth, this.skin.getHeight(), 0, firstX, 0, 20);
                            firstX += drawableWidth;
                            drawnWidth += drawableWidth;
                        }
                        g2.drawRegion(this.skin, fillX * segmentW, 0, segmentW, this.skin.getHeight(), 0, firstX, 0, 20);
                        // Text starts after the cap and is cut to gap - segmentW.
                        int textWidth = this.gap - segmentW;
                        if (this.contactList != null && this.options != null) {
                            g2.drawString(ItemListScreen.truncateText(font, this.contactList.getDisplayName(this.options[index]), textWidth, ""), itemXOffset, textY, 20);
                        }
                    }
                }
            }
            if (this.options != null) {
                // firstX becomes the right end of the strip: icon offset, selected tab, up to two
                // gaps and the two edge segments. Example: iconOffset 20, selectedWidth 90, gap
                // 55, segmentW 10 and five options gives 240.
                firstX = iconOffset + this.selectedWidth + (this.gap * Math.min(2, this.options.length - 1)) + (2 * segmentW);
            }
            // tabs right of the selection, drawn from the right edge inwards
            int n16 = this.visible.length;
            for (int index = this.visible.length - 1; index >= 0; index--) {
                // Mirror of the left pass, walking right to left: a hidden last option gets the
                // right cap, highlighted when rightHighlighted is set, at the right edge.
                if (!this.visible[index] && index >= n16 - 1) {
                    int capX = this.rightHighlighted ? 8 : 5;
                    g2.drawRegion(this.skin, capX * segmentW, 0, segmentW, this.skin.getHeight(), 0, firstX - segmentW, 0, 20);
                    int nextX = firstX - segmentW;
                    int fillX = this.rightHighlighted ? 7 : 4;
                    g2.drawRegion(this.skin, fillX * segmentW, 0, segmentW, this.skin.getHeight(), 0, nextX - segmentW, 0, 20);
                    firstX = nextX + segmentW;
                } else {
                    if (mark2) {
                        firstX -= segmentW;
                        mark2 = false;
                    }
                    if (this.visible[index]) {
                        if (index == this.selectedIndex) {
                            break;
                        }
                        int n23 = this.optionStates[index] > 0 ? 8 : 5;
                        g2.drawRegion(this.skin, n23 * segmentW, 0, segmentW, this.skin.getHeight(), 0, firstX - segmentW, 0, 20);
                        firstX -= segmentW;
                        int n18 = this.optionStates[index] > 0 ? 7 : 4;
                        int n19 = segmentW;
                        while (n19 < this.gap) {
                            int n20 = Math.min(this.gap - n19, segmentW);
                            g2.drawRegion(this.skin, n18 * segmentW, 0, n20, this.skin.getHeight(), 0, firstX - n20, 0, 20);
                            firstX -= n20;
                            n19 += n20;
                        }
                        g2.drawRegion(this.skin, n18 * segmentW, 0, segmentW, this.skin.getHeight(), 0, firstX - segmentW, 0, 20);
                        // After the fill walk firstX is the tab's left edge, where its text
                        // starts.
                        int n21 = firstX;
                        int n22 = this.gap - segmentW;
                        g2.drawString(ItemListScreen.truncateText(font, this.contactList.getDisplayName(this.options[index]), n22, ""), n21, textY, 20);
                    }
                }
            }
            // selected tab
            int n24 = selectedX;
            // The first segment is the left end, the last segmentW pixels the right end at
            // selectedX + selectedWidth - segmentW, and the middle is filled in pieces of at most
            // segmentW. Example: width 35, segmentW 10: left end, fill 10, fill 5, right end at
            // selectedX + 25.
            int n25 = 0;
            while (n25 < this.selectedWidth) {
                if (n25 == 0) {
                    int n26 = 0;
                    if (MessageView.current != null && MessageView.current.isEditorFocused()) {
                        n26 = 9;
                    }
                    g2.drawRegion(this.skin, n26 * segmentW, 0, segmentW, this.skin.getHeight(), 0, n24, 0, 20);
                    n24 += segmentW;
                    n25 += segmentW;
                } else if (n25 + segmentW >= this.selectedWidth) {
                    int endX = selectedX + this.selectedWidth - segmentW;
                    int n29 = 2;
                    if (MessageView.current != null && MessageView.current.isEditorFocused()) {
                        n29 = 11;
                    }
                    g2.drawRegion(this.skin, n29 * segmentW, 0, segmentW, this.skin.getHeight(), 0, endX, 0, 20);
                    n24 = endX + segmentW;
                    n25 += segmentW;
                } else {
                    int min = Math.min((this.selectedWidth - segmentW) - n25, segmentW);
                    int n30 = 1;
                    if (MessageView.current != null && MessageView.current.isEditorFocused()) {
                        n30 = 10;
                    }
                    g2.drawRegion(this.skin, n30 * segmentW, 0, min, this.skin.getHeight(), 0, n24, 0, 20);
                    n24 += min;
                    n25 += min;
                }
            }
            int n31 = 0;
            if (this.hasTrailingIcon) {
                n31 = this.trailingIcon.getWidth() + 2;
            }
            // Name width is the tab less both ends and the trailing icon, plus one pixel.
            int n34 = (this.selectedWidth - (segmentW * 2)) - n31;
            n34++;
            int textX = selectedX + segmentW;
            String s2;
            // Settings.isFillToEdge picks the truncateText overload without the empty suffix
            // argument.
            if (Settings.isFillToEdge()) {
                s2 = ItemListScreen.truncateText(font, this.contactList.getDisplayName(this.options[this.selectedIndex]), n34);
            } else {
                s2 = ItemListScreen.truncateText(font, this.contactList.getDisplayName(this.options[this.selectedIndex]), n34, "");
            }
            g2.drawString(s2, textX, textY, 20);
            if (this.hasTrailingIcon) {
                // The trailing icon is right-aligned against the right end segment and centred
                // vertically.
                g2.drawImage(this.trailingIcon, (selectedX + this.selectedWidth) - segmentW - this.trailingIcon.getWidth(), (this.height - this.trailingIcon.getHeight()) / 2, 20);
            }
            // bottom line outside the selected tab
            for (int x2 = 0; x2 < selectedX; x2++) {
                if (MessageView.current != null && MessageView.current.isEditorFocused()) {
                    g2.drawRegion(this.skin, this.skin.getWidth() - 1 - 1, this.skin.getHeight() - 2, 1, 2, 0, x2, this.skin.getHeight() - 2, 20);
                } else {
                    g2.drawRegion(this.skin, 0, this.skin.getHeight() - 2, 1, 2, 0, x2, this.skin.getHeight() - 2, 20);
                }
            }
            for (int x3 = selectedX + this.selectedWidth; x3 < this.width; x3++) {
                if (MessageView.current != null && MessageView.current.isEditorFocused()) {
                    g2.drawRegion(this.skin, this.skin.getWidth() - 1 - 1, this.skin.getHeight() - 2, 1, 2, 0, x3, this.skin.getHeight() - 2, 20);
                } else {
                    g2.drawRegion(this.skin, 0, this.skin.getHeight() - 2, 1, 2, 0, x3, this.skin.getHeight() - 2, 20);
                }
            }
        }
    }

    /**
     * Returns the first index equal to value, or 0 when none matches, so a missing value selects
     * the first option.
     */
    private int indexOfValue() {
        int idx = 0;
        for (int itemIndex = 0; itemIndex < this.options.length; itemIndex++) {
            if (this.options[itemIndex].compareTo(this.value) == 0) {
                idx = itemIndex;
                return idx;
            }
        }
        return idx;
    }

    private static boolean containsOption(String[] options, String value) {
        boolean found = false;
        for (int index = 0; index < options.length; index++) {
            if (options[index].compareTo(value) == 0) {
                found = true;
                return found;
            }
        }
        return found;
    }

    /**
     * Drops savedValue only when it equals the given value.
     */
    public final void clearSavedValue(String value) {
        if (this.savedValue != null && this.savedValue.compareTo(value) == 0) {
            this.savedValue = null;
        }
    }

    /**
     * Only options hidden from the window count: leftHighlighted is set when any hidden one before
     * the selection is marked, rightHighlighted likewise for those after it.
     */
    private void updateArrowFlags() {
        this.leftHighlighted = false;
        for (int index = 0; index < this.selectedIndex; index++) {
            if (this.optionStates[index] > 0 && !this.visible[index]) {
                this.leftHighlighted = true;
                break;
            }
        }
        this.rightHighlighted = false;
        for (int index = this.optionStates.length - 1; index > this.selectedIndex; index--) {
            if (this.optionStates[index] > 0 && !this.visible[index]) {
                this.rightHighlighted = true;
                return;
            }
        }
    }

    /**
     * Maps a presence code to an icon id by finding its position in the presence code table and
     * reading the same position of the icon table.
     */
    private static short presenceIcon(int presence) {
        int[] codes = Settings.getPresenceCodes();
        return ContactList2.getPresenceIcons()[ImMidlet.indexOf(codes, presence)];
    }

    public final void setActive(boolean state) {
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getPreferredWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getPreferredHeight() {
        return this.height;
    }

    public final boolean isEnabledAt(int index) {
        return false;
    }

    /**
     * Every 350 ms after a first 350 ms delay, refreshes the current view's canvas while its
     * loading indicator runs; once an indicator exists but has stopped, the timer cancels itself.
     * With no current view or no indicator a tick does nothing and the timer keeps going.
     */
    public final void startRefreshTimer() {
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public final void run() {
                if (MessageView.current != null && MessageView.current.hasLoadingIndicator()) {
                    if (MessageView.current.loadingIndicator.isRunning()) {
                        MessageView.current.canvas.refresh();
                        return;
                    }
                    OptionPicker.this.stopRefreshTimer();
                }
            }
        }, 350L, 350L);
    }

    public final void stopRefreshTimer() {
        // Does nothing before startRefreshTimer; the field keeps the cancelled timer.
        if (this.timer != null) {
            this.timer.cancel();
        }
    }
}
