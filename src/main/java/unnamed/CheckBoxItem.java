/*
 * Sizes and draws a selectable row that shows text or an image, with a marker chosen by type. Type
 * 4 draws a check icon or a hand-drawn box below or beside the text, and type 6 draws a collapsed
 * or expanded arrow. updateLayout derives availableWidth, height and the wrapped lines that
 * paintContent reads, so layout must run before painting. Icons, arrow images and the
 * checked/unchecked captions are static and shared by every instance. setLabels resolves the
 * captions and refresh re-reads them from their stored keys. invalidate toggles selection and
 * notifies the owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends ScreenItem {

    /**
     * content is set to the raw text first so that the instanceof String test in setText passes
     * and copies the superclass text back; a null text leaves content null, so neither the String
     * nor the Image branches of layout and painting apply.
     */
    public CheckBoxItem(int type, String text) {
        super(type);
        selected = false;
        availableWidth = 0;
        toggleable = true;
        image = null;
        content = text;
        setText(text);
    }

    /**
     * Only String content is replaced by the superclass text field; content that is not a String,
     * including null, is left as it is.
     */
    public final void setText(String newText) {
        super.setText(newText);
        if (content instanceof String) {
            content = text;
        }
    }

    public final void updateLayout() {
        // A width of zero means the item is not sized yet, so it takes the full screen width.
        if (width == 0) {
            width = ChatForm.screenWidth;
        }
        // A sidebar removes ChatForm.itemSpacing pixels from the width that painting later uses
        // for highlights and text fitting.
        if (hasSidebar) {
            availableWidth = ChatForm.screenWidth - ChatForm.itemSpacing;
        } else {
            availableWidth = ChatForm.screenWidth;
        }
        if (content instanceof Image) {
            // Image rows are the image height plus MAX_VISIBLE padding above and below; type 6
            // rows are raised to at least the collapsed arrow's height so the arrow fits.
            height = ((Image) content).getHeight() + 2 * ItemListScreen.MAX_VISIBLE;
            if (type == 6 && collapsedImage != null) {
                if (height < collapsedImage.getHeight()) {
                    height = collapsedImage.getHeight();
                }
            }
        } else if (content instanceof String) {
            // Text rows start at one font line plus padding; if MAX_VISIBLE were 2 and the font 14
            // pixels high, height is 18, a boxSize of 20 raises it to 20, and otherwise, when
            // icons are set, the static boxSize grows to 18 for every check box.
            height = font.getHeight() + 2 * ItemListScreen.MAX_VISIBLE;
            if (boxSize > height) {
                height = boxSize;
            } else if (uncheckedIcon != null) {
                boxSize = height;
            }
            // textX is where text starts; types 4 and 6 reserve the marker plus 9 pixels, and the
            // screen width minus textX minus a 6-pixel margin is the wrap width.
            int textX = indent + 3;
            if (type == 4) {
                textX += boxSize + 9;
            } else if (type == 6) {
                textX += boxSize + 9;
            }
            if (isWrapText()) {
                lines = MiscUtil.wrapText(content.toString(), font, ChatForm.screenWidth - textX - 6);
                // Wrapped text sets height to the padded line height times the line count,
                // replacing the boxSize minimum applied above.
                height = (font.getHeight() + 2 * ItemListScreen.MAX_VISIBLE) * lines.size();
            }
        }
        // Type 4 adds the check icon's height below the text, where paintContent places the icon
        // and its caption, so setIcons must have run before a type 4 item is laid out.
        if (type == 4) {
            height += checkedIcon.getHeight();
        }
    }

    /**
     * markerX tracks the running horizontal position and advances past each marker so later parts
     * start after it; in mirrored layout it starts at the screen width minus 3 and moves left for
     * icon and arrow markers.
     */
    public final void paintContent(Graphics g, int x, int y) {
        int contentWidth = availableWidth - 6;
        // Clipping starts at the item box; the type 4 icon branch later widens it to the whole
        // screen before drawing its caption.
        g.setClip(x, y, width, height);
        int markerX = indent;
        markerX += 3;
        // padX keeps the unmirrored left start for type 4, whose text goes back to the left edge
        // because its marker sits below the text.
        int padX = 0;
        if (type == 4) {
            padX = markerX;
        }
        int horizontalAnchor = Graphics.LEFT;
        if (AppContext.mirrored) {
            markerX = ChatForm.screenWidth - 3;
            horizontalAnchor = Graphics.RIGHT;
        }
        // Indent shrinks the highlight and fitting width; availableWidth 240 with indent 20 gives
        // 240 - 6 - 20 = 214.
        if (indent > 0) {
            contentWidth -= indent;
        }
        if (type == 4) {
            // When isChecked holds, the row gets two fill colours split at half height and a
            // rounded border over contentWidth, extending leftwards from markerX in mirrored
            // layout.
            if (isChecked()) {
                g.setColor(((ChatForm) owner).colors[17]);
                int left = markerX;
                int totalWidth = contentWidth;
                if (AppContext.mirrored) {
                    g.setColor(0xf4f8fc);
                    g.fillRect(left - totalWidth + 1, y + 1, totalWidth - 2, height / 2 - 1);
                    g.setColor(0xeaf1fa);
                    g.fillRect(left - totalWidth + 1, y + height / 2, totalWidth - 2, height / 2 - 2);
                    g.setColor(0x57b6dd);
                    g.drawRoundRect(left - totalWidth, y, totalWidth - 1, height - 2, 5, 5);
                    g.setColor(((ChatForm) owner).colors[17]);
                } else {
                    g.setColor(0xf4f8fc);
                    g.fillRect(left + 1, y + 1, totalWidth - 2, height / 2 - 1);
                    g.setColor(0xeaf1fa);
                    g.fillRect(left + 1, y + height / 2, totalWidth - 2, height / 2 - 2); 
                    g.setColor(0x57b6dd);
                    g.drawRoundRect(left, y, totalWidth - 1, height - 2, 5, 5);
                    g.setColor(((ChatForm) owner).colors[17]);
                }
            }
            if (uncheckedIcon != null) {
                int topY;
                // topY puts the icon just below the text: under all wrapped lines plus padding, or
                // under one padded line.
                if (type == 4) {
                    if (isWrapText()) {
                        topY = y + (ItemListScreen.MAX_VISIBLE + font.getHeight()) * lines.size() + ItemListScreen.MAX_VISIBLE;
                    } else {
                        topY = y + ItemListScreen.MAX_VISIBLE + font.getHeight();
                    }
                } else {
                    topY = y + (height - checkedIcon.getHeight()) / 2;
                }
                Image iconImg;
                // selected, not isChecked, chooses the icon and caption; isChecked only controls
                // highlight and colours.
                if (selected) {
                    iconImg = checkedIcon;
                } else {
                    iconImg = uncheckedIcon;
                }
                if (AppContext.mirrored) {
                    g.drawImage(iconImg, markerX - 2 - 3, topY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawImage(iconImg, markerX + 2 + 3, topY, Graphics.TOP | Graphics.LEFT);
                }
                String fixedText = uncheckedLabel;
                if (selected) {
                    fixedText = checkedLabel;
                }
                int xPos = markerX;
                int yPos = topY;
                g.setFont(font);
                // The clip is widened to the full screen so the caption beside the icon is not cut
                // at the item bounds.
                g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
                g.setColor(((ChatForm) owner).colors[6]);
                // The caption is offset from markerX by 4 pixels, the icon width and MAX_VISIBLE,
                // toward the reading direction, and raised by MAX_VISIBLE.
                if (!MiscUtil.isEmptyText(fixedText)) {
                    if (AppContext.mirrored) {
                        xPos -= 4;
                        xPos -= uncheckedIcon.getWidth();
                        xPos -= ItemListScreen.MAX_VISIBLE;
                        g.drawString(fixedText, xPos, yPos - ItemListScreen.MAX_VISIBLE, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        xPos += 4;
                        xPos += uncheckedIcon.getWidth();
                        xPos += ItemListScreen.MAX_VISIBLE;
                        g.drawString(fixedText, xPos, yPos - ItemListScreen.MAX_VISIBLE, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // markerX moves past the icon so following content starts after it.
                if (AppContext.mirrored) {
                    markerX -= -3 + uncheckedIcon.getWidth();
                } else {
                    markerX += uncheckedIcon.getWidth() + 3;
                }
            } else {
                // Without icons, a boxSize square centred vertically on the row is filled and
                // outlined from the owner's palette, which requires the owner to be a ChatForm.
                if (isChecked()) {
                    g.setColor(((ChatForm) owner).colors[10]);
                } else {
                    g.setColor(((ChatForm) owner).colors[5]);
                }
                g.fillRect(markerX, y + height / 2 - boxSize / 2, boxSize, boxSize);
                g.setColor(((ChatForm) owner).colors[7]);
                g.drawRect(markerX, y + height / 2 - boxSize / 2, boxSize, boxSize);
                if (isChecked()) {
                    g.setColor(((ChatForm) owner).colors[17]);
                } else {
                    g.setColor(((ChatForm) owner).colors[18]);
                }
                // The cross is six lines: each diagonal plus two copies shifted by one pixel,
                // giving a three-pixel-thick X inset 2 pixels from the box edges.
                if (selected) {
                    g.drawLine(markerX + 2, (y + height / 2 - boxSize / 2) + 2, (markerX + boxSize) - 2, ((y + height / 2 - boxSize / 2) + boxSize) - 2);
                    g.drawLine(markerX + 2 + 1, (y + height / 2 - boxSize / 2) + 2, (markerX + boxSize) - 2, ((y + height / 2 - boxSize / 2) + boxSize) - 2 - 1);
                    g.drawLine(markerX + 2, (y + height / 2 - boxSize / 2) + 2 + 1, (markerX + boxSize) - 2 - 1, ((y + height / 2 - boxSize / 2) + boxSize) - 2);
                    g.drawLine((markerX + boxSize) - 2, (y + height / 2 - boxSize / 2) + 2, markerX + 2, ((y + height / 2 - boxSize / 2) + boxSize) - 2);
                    g.drawLine((markerX + boxSize) - 2, (y + height / 2 - boxSize / 2) + 2 + 1, markerX + 2 + 1, ((y + height / 2 - boxSize / 2) + boxSize) - 2);
                    g.drawLine((markerX + boxSize) - 2 - 1, (y + height / 2 - boxSize / 2) + 2, markerX + 2, ((y + height / 2 - boxSize / 2) + boxSize) - 2 - 1);
                }
                markerX += boxSize;
            }
        } else if (type == 6) {
            // When checked, the row background is filled; if the owner cannot scroll the fill also
            // covers the extra itemSpacing pixels, and mirrored fills start at x 0.
            if (isChecked()) {
                g.setColor(((ChatForm) owner).colors[17]);
                if (!((ChatForm) owner).canScroll()) {
                    if (AppContext.mirrored) {
                        g.fillRect(0, y, contentWidth + ChatForm.itemSpacing, height);
                    } else {
                        g.fillRect(markerX, y, contentWidth + ChatForm.itemSpacing, height);
                    }
                } else if (AppContext.mirrored) {
                    g.fillRect(0, y, contentWidth, height);
                } else {
                    g.fillRect(markerX, y, contentWidth, height);
                }
            }
            markerX += 3;
            // The expanded arrow shows when selected, the collapsed one otherwise, both centred
            // vertically; markerX then moves by the collapsed image's width whichever was drawn.
            if (selected) {
                g.drawImage(expandedImage, markerX, y + height / 2, horizontalAnchor | Graphics.VCENTER);
            } else {
                g.drawImage(collapsedImage, markerX, y + height / 2, horizontalAnchor | Graphics.VCENTER);
            }
            if (AppContext.mirrored) {
                markerX -= collapsedImage.getWidth();
            } else {
                markerX += collapsedImage.getWidth();
            }
        }
        // Text goes 6 pixels after the marker, or 9 pixels left of it when mirrored; type 4
        // instead starts at padX + 3, or at the screen width minus 12 when mirrored.
        if (content instanceof String) {
            int textX = 0;
            if (AppContext.mirrored) {
                if (type != 4) {
                    textX = markerX - 3;
                } else {
                    textX = ChatForm.screenWidth - 3;
                }
                textX -= 6;
            } else {
                textX = markerX + 6;
            }
            if (type == 4) {
                if (AppContext.mirrored) {
                    textX -= 3;
                } else {
                    textX = padX + 3;
                }
            }
            // textY defaults to the row bottom; type 4 uses the top plus three paddings and a font
            // line, and wrapped type 6 text is centred by subtracting half the block height from
            // the middle.
            int textY = y + height;
            if (type == 4) {
                textY = y + 3 * ItemListScreen.MAX_VISIBLE + font.getHeight();
            } else if (type == 6) {
                if (isWrapText()) {
                    textY = y + height / 2 - lines.size() * (font.getHeight() >> 1) + font.getHeight();
                }
            }
            // Unchecked rows shorten the text with fitText; with contentWidth 214, boxSize 12 and
            // a scrollable owner the limit is 214 - 15 = 199 pixels, while checked rows draw the
            // full text.
            if (!isChecked()) {
                String fittedText = null;
                if (!((ChatForm) owner).canScroll()) {
                    fittedText = MiscUtil.fitText(content.toString(), font, contentWidth + ChatForm.itemSpacing - boxSize, false);
                } else {
                    fittedText = MiscUtil.fitText(content.toString(), font, contentWidth - (boxSize + 3), false);
                }
                drawText(textY, textX, g, fittedText, font, ((ChatForm) owner).colors[6]);
            } else {
	            drawText(textY, textX, g, content.toString(), font, ((ChatForm) owner).colors[6]);
            }
        } else if (content instanceof Image) {
            if (AppContext.mirrored) {
                g.drawImage((Image) content, markerX - 3, y + height / 2, Graphics.VCENTER | Graphics.RIGHT);
            } else {
                g.drawImage((Image) content, markerX + 3, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    public final void setLabel(String label) {
        setText(label);
    }

    /**
     * Non-toggleable items ignore activation; type 6 only switches on, so activating an expanded
     * row keeps it selected but still notifies the owner and superclass.
     */
    public final void invalidate() {
        if (!toggleable) {
            return;
        }
        boolean flag = true;
        if (type == 6 && selected) {
            flag = false;
        }
        if (flag) {
            selected = !selected;
        }
        // The owner is told before the superclass invalidation runs.
        if (owner != null) {
            owner.applyText(true);
        }
        super.invalidate();
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * Sets selection without notifying the owner; dirty is raised instead.
     */
    public final void setSelected(boolean flag) {
        selected = flag;
        dirty = true;
    }

    /**
     * Returns 1 when selected, otherwise 0.
     */
    public final int getCheckState() {
        if (selected) {
            return 1;
        }
        return 0;
    }

    /**
     * Shared by every instance; a non-null unchecked icon switches type 4 from the drawn box to
     * icons.
     */
    public static void setIcons(Image unchecked, Image checked) {
        uncheckedIcon = unchecked;
        checkedIcon = checked;
    }

    public static void setArrowImages(Image collapsed, Image expanded) {
        collapsedImage = collapsed;
        expandedImage = expanded;
    }

    /**
     * Reserves 20 pixels, indents by 20, then recomputes layout so wrap width and text position
     * include the indent.
     */
    public final void setLeftMargin(int margin) {
        setReservedWidth(20);
        indent = 20;
        updateLayout();
    }

    /**
     * String content is re-synced from text, and captions that have a string id are read again
     * from resources.
     */
    public final void refresh() {
        super.refresh();
        if (content instanceof String) {
            content = text;
        }
        if (checkedLabelKey != -1) {
            checkedLabel = AppContext.resources.getLocalizedText(checkedLabelKey);
        }
        if (uncheckedLabelKey != -1) {
            uncheckedLabel = AppContext.resources.getLocalizedText(uncheckedLabelKey);
        }
    }

    /**
     * A lookup result of -1 means no string id, so the given text is stored as is and refresh
     * leaves it unchanged.
     */
    public static void setLabels(String checkedText, String uncheckedText) {
        checkedLabelKey = MiscUtil.lookupStringId(checkedText);
        if (checkedLabelKey == -1) {
            checkedLabel = checkedText;
        } else {
            checkedLabel = AppContext.resources.getLocalizedText(checkedLabelKey);
        }
        uncheckedLabelKey = MiscUtil.lookupStringId(uncheckedText);
        if (uncheckedLabelKey == -1) {
            uncheckedLabel = uncheckedText;
        } else {
            uncheckedLabel = AppContext.resources.getLocalizedText(uncheckedLabelKey);
        }
    }

    private Object content;
    private boolean selected;
    private int availableWidth;
    private boolean toggleable;
    /**
     * Side of the drawn box in pixels; static, and updateLayout may enlarge it to the text row
     * height when icons are set.
     */
    public static int boxSize = 12;
    public static int spacing = 11;
    public static Image collapsedImage;
    private static Image expandedImage;
    public static Image uncheckedIcon;
    private static Image checkedIcon;
    private Image image;
    private int indent;
    private static String checkedLabel;
    private static String uncheckedLabel;
    /**
     * -1 means the caption is literal text rather than a resource id.
     */
    private static int checkedLabelKey;
    private static int uncheckedLabelKey;

    static  {
        checkedLabel = null;
        uncheckedLabel = null;
        checkedLabelKey = -1;
        uncheckedLabelKey = -1;
    }
}
