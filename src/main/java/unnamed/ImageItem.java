package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Image item and image components
*/
public final class ImageItem extends ScreenItem {
    public ImageItem(final int type, final int align, final String text) {
        super(type);
        this.align = align;

        setText(text);
        switch (type) {
        case 11:
            height = AppConstants2.plainSmallFont.getHeight();
            // fall through
        case -1:
        case 9:
        case 15:
            selectable = false;
            break;
        default:
            break;
        }

    }

    public final void updateLayout() {
        int w = ChatForm.screenWidth - 3;

        if (this.hasSidebar) {
            w -= ChatForm.itemSpacing;
        }

        switch (type) {
        case -1:

            if (this.hasCellRows) {
                cellRows = new Vector<String[]>();

                cellRows = TextUtil.wrapItems(
                               rows, cellRenderer, font, w - 6, true);

                height = (font.getHeight() + ItemListScreen.MAX_VISIBLE) * cellRows.size();

            } else {
                // Bigger boxes font
                if (font == AppConstants2.boldSmallFont) {
                    lines = MiscUtil.wrapText(text, font, w - 18);
                } else {
                    lines = MiscUtil.wrapText(text, font, w - 6);
                }

                height = (font.getHeight() + ItemListScreen.MAX_VISIBLE) * lines.size();
            }

            width = w;
            break;

        case 8: // buttons
            if (image != null) {
                height = image.getHeight();
            } else {
                height = font.getHeight() + 6;
            }

            width = w;
            textWidth = width;

            if (image != null) {
                textWidth = image.getWidth();
            } else {
                textWidth = font.stringWidth(text) + 6;
            }

            if (textWidth < ((ChatForm) owner).minColumnWidth) {
                textWidth = ((ChatForm) owner).minColumnWidth;
            }

            // A wider width shared through the owner wins
            if (textWidth < owner.savedFlags) {
                textWidth = owner.savedFlags;
            }

            owner.savedFlags = textWidth;
            width = textWidth;
            break;

        case 9:
            if (iconImage != null) {
                height = iconImage.getHeight();
            }

            width = w;
            textWidth = width;

            if (iconImage != null) {
                textWidth = iconImage.getWidth();
            } else {
                textWidth = font.stringWidth(text) + 6;
            }

            break;

        case 10: // carousel
            width = w;
            break;

        case 13:
            if (iconImage != null) {
                width = iconImage.getWidth() + 6;
                height = iconImage.getHeight();
            } else {
                width = font.stringWidth("...") + 6;
                height = font.getHeight();
            }

            break;

        case 15:
            height = font.getHeight();
            width = w - 3;
            break;

        default:
            textWidth = width;

            if (iconImage != null) {
                textWidth = iconImage.getWidth();
            } else {
                textWidth = font.stringWidth(text) + 6;
            }

            break;
        }
    }


    public final void paintContent(final Graphics g, final int x, int y) {
        int[] colors = owner.getColors();
        int xPos = x;

        // Paint nothing for this type
        if (type == 11) {
            return;
        }

        // Clip to the item bounds
        g.setClip(xPos, y, width, height + 2);

        // Apply the horizontal alignment
        if (align == Graphics.HCENTER) {
            xPos = xPos + (width / 2) - (textWidth / 2);
        } else if (align == Graphics.RIGHT) {
            xPos += width - textWidth;
        }

        switch (type) {
        case 13:

            if (iconImage != null) {
                g.drawImage(iconImage, xPos, y + (height / 2),
                            Graphics.VCENTER | Graphics.LEFT);
            } else {
                g.setColor(((ChatForm) owner).colors[8]);
                g.fillRect(xPos, y, width, height);

                g.setColor(0);
                g.drawString("...", xPos + 2, y + height,
                             Graphics.BOTTOM | Graphics.LEFT);
            }

            if (isChecked()) {
                g.setColor(colors[20]);
                g.drawRoundRect(xPos, y, width - 6, height - 1, 5, 5);
            }

            break;

        case -1:
            xPos += 3;

            // Determine mirrored position
            if (AppContext.mirrored) { // right aligned case
                drawLabel(y, xPos + width - 3, g);
            } else {
                drawLabel(y, xPos, g);
            }

            break;

        case 8: {
            // buttons

            if (image != null) {
                if (imageState == 1) {
                    g.drawImage(selectedImage, xPos, y + (height / 2),
                                Graphics.VCENTER | Graphics.LEFT);
                } else {
                    g.drawImage(image, xPos, y + (height / 2),
                                Graphics.VCENTER | Graphics.LEFT);
                }

                if (isChecked()) {
                    g.setColor(colors[9]);
                    g.drawRect(xPos, y, textWidth, height);
                    g.drawRect(xPos + 1, y + 1, textWidth - 2, height - 2);
                } else {
                    g.setColor(colors[8]);
                }
            } else {

                if (textWidth < owner.savedFlags) {
                    textWidth = owner.savedFlags;
                }
                // Text button only
                boolean hovered = isChecked();

                int xIndent;

                if (((ChatForm) owner).canScroll()) {
                    xIndent =
                        (AppConstants2.currentMode - textWidth - ChatForm.itemSpacing) >> 1;
                } else {
                    xIndent = (AppConstants2.currentMode - textWidth) >> 1;
                }

                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();

                g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);

                ((ChatForm) owner).drawLabel(g, xIndent, y, textWidth, height,
                                     text, hovered, colors[20]);

                g.setClip(cx, cy, cw, ch);
            }

            break;
        }

        case 9:
            if (iconImage != null) {
                g.drawImage(iconImage, xPos, y + (height / 2),
                            Graphics.VCENTER | Graphics.LEFT);

                if (isChecked()) {

                    int iH = iconImage.getHeight();
                    y = y + (height - iH) / 2;

                    g.setColor(colors[20]);
                    g.drawRect(xPos, y, textWidth, iH);
                    g.drawRect(xPos + 1, y + 1, textWidth - 2, iH - 2);
                }
            }

            break;

        case 15:

            y += ItemListScreen.MAX_VISIBLE * 2;
            g.setColor(0);
            g.drawLine(xPos, y, xPos + width, y);
            g.drawLine(xPos, y + 1, xPos + width, y + 1);
            break;

        default:
            break;
        }


        // Draw selection if necessary
        if ((type != 8) && (type != 13)
                && (type != 9)
                && isChecked()) {
            g.drawRect(xPos + 1, y + 1, width - 2, height - 2);
        }
    }

    public final void clearImages(final Image upImage, final Image imageDown) {
        image = null;
        selectedImage = null;
    }


    public final void setImage(Image image) {
        if (type == 9 || type == 13) {
            iconImage = image;
            dirty = true;
        }
    }

    public final void onShow() {
        if (type == 10) {
            frame++;

            if ((frame % carouselSpeed) == 0) {
                step++;
            }
        }
    }

    public final void invalidate() {
        // Buttons switch to the selected image
        if (type == 8) {
            imageState = 1;
        }

        super.invalidate();
    }

    public final void resetImageState(final int state) {
        imageState = 2;
    }

    public final void enable(final boolean bool) {
        selectable = true;
    }

    private Image image;
    private Image selectedImage;
    private int imageState = 2;

    /** The animation steps. */
    private int step;

    private int carouselSpeed = 5;

    /** The width of the text */
    private int textWidth = -1;
    private Image iconImage;

    /** Carousel animation */
    private int frame = 0;
}
