/*
 * Lays out and paints a paged grid of image cells and moves a focus cursor over it with the keys.
 * setGridSize derives cell sizes from the screen, margins, spacing and the header, footer and
 * label heights. refreshContent loads item images, the optional background image and label sizes,
 * and then paintContent draws them. In background mode one image is split into columns × rows
 * cells and only a frame around the focused cell is drawn; otherwise each item gets a focus frame,
 * its image, an optional label and, in multi-select mode, a check box. contentTop is the focused
 * visible position and pageStart the first position on the page; a byte mask can hide items, and
 * visibleIndices maps visible positions to item indices.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGrid extends ChatForm {
    /**
     * Margins in pixels, computed by setMarginPercent from the current area size and subtracted
     * when cell sizes are derived.
     */
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;
    /**
     * Size of the grid area after setGridSize removes the scrollbar, header, footer, reserved and
     * label heights; setMarginPercent scales from these values.
     */
    private int areaWidth = 0;
    private int areaHeight = 0;
    /**
     * Gap in pixels between cells and around the grid; set to 0 in background mode so the cells
     * tile the image exactly.
     */
    private int spacing = 4;
    /**
     * Loaded item images, parallel to imagePaths and indexed by item index, not by visible
     * position; labels is indexed the same way.
     */
    private Vector images;
    private Vector imagePaths;
    private Vector labels;
    private Image bgImage;
    private String bgPath;
    /**
     * Top-left corner of the background image on screen, computed in refreshContent; the focus
     * frame is placed relative to it.
     */
    private int bgX = 0;
    private int bgY = 0;
    /**
     * Initial size of the focus frame and of the background box, read from settings 89 and 90.
     */
    private int defaultWidth;
    private int defaultHeight;
    private GradientBar focusFrame;
    private boolean focusEnabled = true;
    private Image selectedImage = null;
    private String selectedPath;
    private boolean dirty2 = false;
    private int borderCount = 5;
    private Image checkedImage = null;
    private Image uncheckedImage = null;
    /**
     * Distance in pixels between the check box's bottom-right corner and that of the centered
     * image box.
     */
    private int checkInset = 6;
    /**
     * Size of the last loaded non-null item image plus spacing on each side; multi-select and
     * boxed cells center the focus frame and the check box on a box of this size.
     */
    private int checkHeight = 0;
    private int checkWidth = 0;
    private int anchor = 0;
    private int shapeMode;
    /**
     * Reset by setSelectionMask and capped to the number of loaded images by prepareLoad.
     */
    private int loadedCount;
    /**
     * Cells per page, columns × rows; updatePageStart only ever sets pageStart to a multiple of
     * columns.
     */
    private int pageSize = 0;
    private int pageStart = 0;
    /**
     * Number of added items, hidden ones included; the count of shown items is itemCount -
     * hiddenCount.
     */
    private int itemCount = 0;
    private boolean showsScrollbar = false;
    /**
     * Check flags for multi-select, allocated by allocateSelection and indexed by visible position
     * (contentTop), while images and labels go through visibleIndices.
     */
    private boolean[] selected;
    private boolean multiSelect = false;
    private boolean boxed = false;
    /**
     * The key handlers move the focus between the grid, the left label command (panelFocused) and
     * the right label command (secondaryFocused) with these two flags.
     */
    private boolean panelFocused = false;
    private LabelCommand leftLabelCommand;
    private LabelCommand rightLabelCommand;
    private boolean secondaryFocused = false;
    private int columns;
    private int rows;
    private Image cachedImage = null;
    /**
     * Extra height kept free below the header; refreshContent resets it to 0.
     */
    private int reservedHeight = 0;
    private int cellWidth;
    private int cellHeight;
    /**
     * Grid position the focus returns to when it moves up out of the left label command.
     */
    private int savedIndex = 0;
    /**
     * Number of zero entries in the last selection mask.
     */
    private int hiddenCount = 0;
    private Font labelFont = AppConstants2.boldSmallFont;
    private byte[] fullSelectionMask;
    private int[] visibleIndices;
    private Hashtable cache = null;
    /**
     * Top of the row holding the last image drawn; paintCommands places the left label relative to
     * it.
     */
    private int cursorY = 0;
    private short leftCommandId = -1;
    /**
     * In background mode, how many cell rows fit in the grid area; used to scroll the image and to
     * clamp the frame.
     */
    private int visibleRows = 0;
    private String leftLabel = "";
    private int leftLabelId = -1;
    private int leftLabelWidth = 0;
    private int leftLabelHeight = 0;
    private String rightLabel = "";
    private int rightLabelWidth = 0;
    private int rightLabelHeight = 0;
    private int rightLabelX = 0;
    private int rightLabelY = 0;
    private int rightLabelId = -1;
    private short rightCommandId = -1;
    private int panelWidth;
    private int panelHeight;

    /**
     * Sizes the grid at two columns by two rows and loads the check box images once; colors, the
     * focus frame and the background box are created later by initPalette.
     */
    public ImageGrid(int screenId) {
        super(screenId);
        this.defaultWidth = AppContext.resources.getSettingInt(89, 16);
        this.defaultHeight = AppContext.resources.getSettingInt(90, 16);
        this.panelWidth = this.defaultWidth;
        this.panelHeight = this.defaultHeight;
        this.images = new Vector();
        this.columns = 2;
        this.rows = 2;
        this.setGridSize(2, 2);
        themeManager = MessageBox.getInstance();
        this.cache = new Hashtable();
        this.labels = new Vector();
        this.checkedImage = AppContext.resources.getImage("/chkbox-sel");
        this.uncheckedImage = AppContext.resources.getImage("/chkbox");
    }

    /**
     * Zero columns or rows fall back to 2 × 2. Example with a 240-pixel screen, no scrollbar,
     * spacing 4 and no margins: two columns give cellWidth (240 - 3·4) / 2 = 114. Rerun it after
     * the header, label heights, margins or scrollbar flag change.
     */
    public final void setGridSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        if (this.rows == 0 || this.columns == 0) {
            this.columns = 2;
            this.rows = 2;
        }
        this.pageSize = this.columns * this.rows;
        // When the scrollbar is shown it takes itemSpacing pixels from the width.
        int scrollbarWidth = this.showsScrollbar ? itemSpacing : 0;
        this.areaWidth = screenWidth - scrollbarWidth;
        this.cellWidth = (this.areaWidth - (this.columns + 1) * this.spacing - this.marginLeft - this.marginRight) / this.columns;
        // Height left after the header, footer, reserved space and both command labels; the cell
        // height splits it the same way as the width.
        int reserved = headerHeight + footerHeight + this.reservedHeight;
        this.areaHeight = screenHeight - reserved - this.rightLabelHeight - this.leftLabelHeight;
        this.cellHeight = (this.areaHeight - (this.rows + 1) * this.spacing - this.marginTop - this.marginBottom) / this.rows;
    }

    /**
     * Rebuilds the 26-entry color table: index 20 colors the focused cell, 23 the background-mode
     * frame, 24 is set before each cell and 25 colors the label text. It also creates the focus
     * frame at its default size and the background box at the panel size, so sizes from
     * setBackgroundBox survive reactivation.
     */
    private void initPalette() {
        this.colors = new int[]{AppContext.resources.getSettingHex(51), 0xFFFFFF, AppContext.resources.getSettingHex(45), 0xFFFFFF, 0,
                AppContext.resources.getSettingHex(47), 0, AppContext.resources.getSettingHex(40), AppContext.resources.getSettingHex(42),
                AppContext.resources.getSettingHex(124), AppContext.resources.getSettingHex(46), 0xFFFFFF, AppContext.resources.getSettingHex(44),
                0xFFFFFF, 0xCCCCCC, 0xBBBBBB, 0xFFFFFF, AppContext.resources.getSettingHex(53), AppContext.resources.getSettingHex(54),
                AppContext.resources.getSettingHex(41), AppContext.resources.getSettingHex(41), AppContext.resources.getSettingHex(43), 0xFFFFFF, 0,
                0xFFFFFF, 0};
        this.focusFrame = new GradientBar(this.defaultWidth, this.defaultHeight, false);
        this.focusFrame.setBorder(true, 5, 0xA7A7A7);
        this.backgroundBox = new GradientBar(this.panelWidth, this.panelHeight, false);
    }

    /**
     * Cell height depends on the header, so the grid is measured again.
     */
    public final void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
        this.setGridSize(this.columns, this.rows);
    }

    public final void setTitle(String title) {
        // Cell sizes are recomputed after the inherited title update, since they read headerHeight
        // and the other inherited heights.
        super.setTitle(title);
        this.setGridSize(this.columns, this.rows);
    }

    public final void setTitleAndText(String title, String text) {
        super.setTitleAndText(title, text);
        this.setGridSize(this.columns, this.rows);
    }

    /**
     * Percentages are of the current area size, so call this after setGridSize; the new margins
     * change cell sizes only at the next setGridSize call. Example: areaWidth 240 and left 5 give
     * marginLeft 12.
     */
    public final void setMarginPercent(int left, int right, int top, int bottom) {
        this.marginLeft = this.areaWidth * left / 100;
        this.marginRight = this.areaWidth * right / 100;
        this.marginTop = this.areaHeight * top / 100;
        this.marginBottom = this.areaHeight * bottom / 100;
    }

    /**
     * Creates the table first if needed. initPalette rebuilds the table with its own values for
     * these entries, so colors set here last only until the next setActive(true) or resetState.
     */
    public final void setPaletteColors(int frameColor, int backgroundColor, int cellColor, int textColor) {
        if (this.colors == null) {
            this.initPalette();
        }

        this.colors[23] = frameColor;
        this.colors[22] = backgroundColor;
        this.colors[24] = cellColor;
        this.colors[25] = textColor;
    }

    /**
     * Drops all items, labels and image paths and returns the focus and page to the start; the
     * flag array keeps its length with every flag cleared. bgPath is kept, so the next
     * refreshContent loads the background image again.
     */
    public final void onExit() {
        this.itemCount = 0;
        if (this.labels != null) {
            this.labels.removeAllElements();
        }

        if (this.images != null) {
            this.images.removeAllElements();
        }

        if (this.imagePaths != null) {
            this.imagePaths.removeAllElements();
        }

        this.savedIndex = 0;
        this.contentTop = 0;
        this.pageStart = 0;
        this.hiddenCount = 0;
        this.fullSelectionMask = null;
        this.visibleIndices = null;
        if (this.selected != null) {
            for (int i = 0; i < this.selected.length; ++i) {
                this.selected[i] = false;
            }
        }
        this.bgImage = null;
    }

    /**
     * Draws either the background-image grid or the item grid, then the header, scrollbar and
     * label commands; scrollDelta and contentExtent are set first so the inherited scrollbar
     * matches the view.
     */
    public final void paintContent(Graphics graphics) {
        super.enabled = false;
        this.cache.clear();

        if (this.bgImage != null) {
            this.scrollDelta = 0;
            // row is the 1-based row of the focused cell; once the row after it passes visibleRows
            // the view scrolls by whole cells. Example: visibleRows 3, columns 2 and contentTop 7
            // give row 4 and a scrollDelta of one cellHeight.
            int row = this.contentTop / this.columns + 1;
            if (row * this.cellHeight + this.cellHeight > this.visibleRows * this.cellHeight) {
                this.scrollDelta = (row - this.visibleRows) * this.cellHeight;
            }
        } else {
            // Rounds up: 5 shown items in 2 columns make 3 rows. The scroll offset follows
            // pageStart, not the focus.
            int rowCount = (this.itemCount - this.hiddenCount) / this.columns;
            if ((this.itemCount - this.hiddenCount) % this.columns > 0) {
                ++rowCount;
            }

            this.contentExtent = (this.cellHeight + this.spacing) * rowCount;
            this.scrollDelta = this.pageStart / this.columns * (this.cellHeight + this.spacing);
        }

        // Keeps the offset within the inherited scroll range.
        if (this.scrollDelta > this.getScrollRange()) {
            this.scrollDelta = this.getScrollRange();
        }

        if (this.bgImage != null) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (this.bgImage == null) {
            this.paintBackground(graphics, this.colors[22]);
        }

        if (this.bgImage != null) {
            // viewHeight is the space between header and footer; a taller image is clipped to it
            // and moved up by the same whole-cell offset as scrollDelta, and a shorter one is
            // centered vertically.
            int viewHeight = screenHeight - this.headerHeight - footerHeight - this.reservedHeight - (this.rows + 1) * this.spacing;
            if (this.bgImage.getHeight() > viewHeight) {
                int imageY = this.bgY + 1;
                int row = this.contentTop / this.columns + 1;
                graphics.setClip(0, imageY, screenWidth, viewHeight);
                if (row * this.cellHeight + this.cellHeight > this.visibleRows * this.cellHeight) {
                    imageY -= (row - this.visibleRows) * this.cellHeight;
                }

                graphics.drawImage(this.bgImage, screenWidth >> 1, imageY, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                int imageY = this.headerHeight + (viewHeight - this.bgImage.getHeight()) / 2;
                graphics.drawImage(this.bgImage, screenWidth / 2, imageY, Graphics.TOP | Graphics.HCENTER);
            }

            // frame around the selected cell of the background image
            int border = this.spacing;
            // column is contentTop modulo columns, and the frame row is counted from the page
            // start and held at the last visible row. border adds spacing, which is 0 once the
            // background image is loaded; two one-pixel rectangles offset by one give a two-pixel
            // frame.
            int column = this.contentTop - this.contentTop / this.columns * this.columns;
            int frameX = this.bgX + column * (this.cellWidth + this.spacing);
            int frameRow = this.contentTop / this.columns;
            if (this.pageStart > 0) {
                frameRow -= this.pageStart / this.columns;
            }

            int frameY = this.bgY + frameRow * (this.cellHeight + this.spacing);
            if (frameY - this.bgY > (this.visibleRows - 1) * this.cellHeight) {
                frameY = this.bgY + (this.visibleRows - 1) * this.cellHeight;
            }

            graphics.setColor(this.colors[23]);
            graphics.drawRect(frameX, frameY, this.cellWidth + border - 1, this.cellHeight + border - 1);
            graphics.drawRect(frameX + 1, frameY + 1, this.cellWidth + border - 1, this.cellHeight + border - 1);
        } else if (this.itemCount == 0) {
            // With no items only the no-match message is drawn, centered on the screen.
            String message = noMatchesMessage;
            graphics.setFont(AppConstants2.boldSmallFont);
            graphics.setColor(0);
            graphics.drawString(message, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            // x and y are the top-left corner of the current cell; index is the visible position,
            // starting at pageStart.
            int x = this.spacing + this.marginLeft;
            int borderX = this.spacing + this.marginLeft;
            int top = this.spacing + this.marginTop;
            int index = this.pageStart;
            int drawn = 0;
            int y = 0 + this.headerHeight;
            int borderY = top + this.headerHeight;
            // With nothing hidden and no map long enough, visibleIndices is rebuilt as 0, 1, 2 and
            // so on, so every item maps to itself.
            if (this.hiddenCount == 0 && (this.visibleIndices == null || this.visibleIndices.length < this.itemCount)) {
                this.visibleIndices = new int[this.itemCount];
                for (int i = 0; i < this.itemCount; ++i) {
                    this.visibleIndices[i] = i;
                }
            }

            // Draws at most one page and no more than the shown items left after pageStart.
            // Example: 10 shown items, pageStart 6 and pageSize 6 draw 4 cells.
            while (drawn < this.itemCount - this.hiddenCount - this.pageStart && drawn < this.pageSize) {
                graphics.setColor(this.colors[24]);
                // The image and its frame are skipped while images holds fewer entries than this
                // item's index.
                if (this.visibleIndices[index] < this.images.size()) {
                    Image image = (Image) this.images.elementAt(this.visibleIndices[index]);
                    if (this.focusEnabled && this.itemCount != 0) {
                        int frameY;
                        int frameX;
                        int frameWidth;
                        int frameHeight;
                        // A plain grid frames the whole cell; multi-select and boxed grids frame
                        // only the check-size box centered in the cell, never larger than the
                        // cell. The >> 1 halves the whole difference because subtraction binds
                        // tighter than shift: cellHeight 100 and checkHeight 60 give frameY = y +
                        // 20.
                        if (!this.multiSelect && !this.boxed) {
                            frameY = y;
                            frameHeight = this.cellHeight;
                            frameX = x;
                            frameWidth = this.cellWidth;
                        } else {
                            if (this.cellHeight > this.checkHeight) {
                                frameY = y + (this.cellHeight - this.checkHeight >> 1);
                            } else {
                                frameY = y;
                            }

                            if (this.cellWidth > this.checkWidth) {
                                frameX = x + (this.cellWidth - this.checkWidth >> 1);
                            } else {
                                frameX = x;
                            }

                            frameWidth = this.checkWidth > 0 && this.checkWidth < this.cellWidth ? this.checkWidth
                                    : this.cellWidth;
                            frameHeight = this.checkHeight > 0 && this.checkHeight < this.cellHeight ? this.checkHeight
                                    : this.cellHeight;
                        }

                        this.focusFrame.drawCached(frameX, frameY, frameWidth, frameHeight, graphics);
                    }

                    if (image != null) {
                        // Remembered so that paintCommands can place the left label under the last
                        // drawn row.
                        this.cursorY = y;
                        graphics.drawImage(image, x + this.cellWidth / 2, y + this.cellHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }

                // The focused cell is marked only while the focus is on the grid: with
                // selectedImage if one is loaded, else with a double rounded outline when
                // shapeMode equals AppConstants2.flags, else with a filled cell that covers the
                // image but not the label drawn after it.
                if (!this.panelFocused && !this.secondaryFocused && this.contentTop == index) {
                    if (this.selectedImage != null) {
                        graphics.drawImage(this.selectedImage, x + this.cellWidth / 2, y + this.cellHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.setColor(this.colors[20]);
                        if (this.shapeMode == AppConstants2.flags) {
                            graphics.drawRoundRect(x, y, this.cellWidth - 1, this.cellHeight - 1, 10, 10);
                            graphics.drawRoundRect(x + 1, y + 1, this.cellWidth - 3, this.cellHeight - 3, 10, 10);
                        } else {
                            graphics.setClip(x, y, this.cellWidth + 1, this.cellHeight + 1);
                            graphics.fillRect(x, y, this.cellWidth + 1, this.cellHeight + 1);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                }

                if (this.visibleIndices[index] < this.labels.size()) {
                    String label = (String) this.labels.elementAt(this.visibleIndices[index]);
                    if (label != null) {
                        graphics.setFont(this.labelFont);
                        graphics.setColor(this.colors[25]);
                        // Anchor 17 is TOP | HCENTER; raising the top by half the font height
                        // centers the text in the cell.
                        graphics.drawString(label, x + this.cellWidth / 2,
                                y + this.cellHeight / 2 - (this.labelFont.getHeight() >> 1), 17);
                    }
                }

                // The check box's bottom-right corner sits checkInset pixels inside that of the
                // centered image box. Example: cellWidth 114, checkWidth 52 and inset 6 give
                // checkX = x + 52 + 31 - 6 = x + 77, six pixels left of the box's right edge at x
                // + 83. The flag is read by visible position, so selected must cover every drawn
                // position.
                if (this.multiSelect) {
                    int boxHeight = this.checkHeight > 0 ? this.checkHeight : this.cellHeight;
                    int boxWidth = this.checkWidth > 0 ? this.checkWidth : this.cellWidth;
                    int checkX = x + boxWidth + ((this.cellWidth - this.checkWidth >> 1) - this.checkInset);
                    int checkY = y + boxHeight + ((this.cellHeight - this.checkHeight >> 1) - this.checkInset);
                    if (this.selected[index]) {
                        graphics.drawImage(this.checkedImage, checkX, checkY, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        graphics.drawImage(this.uncheckedImage, checkX, checkY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }

                x = x + this.cellWidth + this.spacing;
                ++drawn;
                if (this.hasExtraRow()) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (index < this.borderCount) {
                        graphics.setColor(0);
                        graphics.drawRect(0 + this.spacing - 1, borderY - 1, (this.cellWidth + 2) * this.borderCount,
                                this.cellHeight + 2);
                        graphics.drawRect(0 + this.spacing, borderY, (this.cellWidth + 2) * this.borderCount - 2,
                                this.cellHeight);
                    } else {
                        graphics.setColor(11711154);
                        graphics.drawRect(borderX, borderY, this.cellWidth + 1, this.cellHeight + 1);
                    }

                    borderX += this.cellWidth + this.spacing;
                }

                // After each full row, x returns to the left edge and y moves down by one
                // cellHeight.
                int completedRows = drawn / this.columns;
                if (completedRows > 0 && completedRows * this.columns == drawn) {
                    if (this.hasExtraRow()) {
                        borderX = this.spacing;
                        borderY += this.cellHeight + this.spacing;
                    }

                    // a short last row is centered when check boxes or boxed cells are shown
                    int remaining = this.itemCount - this.hiddenCount - this.pageStart - drawn;
                    // remaining counts the shown items not yet drawn. Example: screen 240, spacing
                    // 4, cellWidth 114, no margins and one item left give x = 4 + (240 - 8 - 114)
                    // / 2 = 63.
                    if (!this.multiSelect && !this.boxed || remaining >= this.columns || remaining <= 0) {
                        x = this.spacing + this.marginLeft;
                    } else {
                        x = this.spacing + this.marginLeft
                                + (screenWidth
                                - (remaining + 1) * this.spacing
                                - this.cellWidth * remaining
                                - this.marginLeft
                                - this.marginRight)
                                / 2;
                    }

                    y += this.cellHeight;
                }

                ++index;
            }
        }

        // The clip is reset after the cells so the header, scrollbar and labels paint over the
        // full screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.paintHeader(graphics);
        if (this.showsScrollbar) {
            super.paintScrollbar(graphics);
        }

        this.paintCommands(graphics);
        // The right label is centered in its box, measured in refreshContent, and the box is
        // filled with a highlight color while it has the focus.
        if (this.rightLabelCommand != null) {
            if (this.secondaryFocused) {
                graphics.setColor(0x558FBD);
                graphics.fillRect(this.rightLabelX, this.rightLabelY, this.rightLabelWidth, this.rightLabelHeight);
            }

            graphics.setColor(156);
            graphics.setFont(AppConstants2.underlinedFont);
            graphics.drawString(this.rightLabel, this.rightLabelX + (this.rightLabelWidth >> 1), this.rightLabelY, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the left label command centered one spacing below the row at cursorY; with screen 240
     * and width 60 it starts at x 90. If that would reach the footer, it moves into the area right
     * of the first column, centered on the check box height at that row. Its width is raised to at
     * least minColumnWidth, and the clip admits only the part from the label down.
     */
    private void paintCommands(Graphics graphics) {
        if (this.leftLabelCommand != null) {
            if (this.leftLabelWidth < minColumnWidth) {
                this.leftLabelWidth = minColumnWidth;
            }

            int labelX = screenWidth - this.leftLabelWidth >> 1;
            int labelY = this.cursorY + this.cellHeight + this.spacing;
            if (labelY > screenHeight - footerHeight - (this.spacing >> 1)) {
                labelX = this.cellWidth + this.spacing + (screenWidth - (this.cellWidth + this.spacing) >> 1)
                        - (this.leftLabelWidth >> 1);
                labelY = this.cursorY + (this.checkedImage.getHeight() >> 1) - (this.leftLabelHeight >> 1);
            }

            int color = AppContext.resources.getSettingHex(87);
            graphics.setClip(0, labelY, screenWidth, screenHeight - labelY);
            drawLabel(graphics, labelX, labelY, this.leftLabelWidth, this.leftLabelHeight, this.leftLabel,
                    this.panelFocused, color);
        }
    }

    /**
     * Only stores the path and drops the spacing; the image is loaded and the cells are derived
     * from it in the next refreshContent.
     */
    public final void setBackgroundPath(String path, int mode) {
        this.bgPath = path;
        this.spacing = 0;
    }

    /**
     * Steps the focus back one visible position, passing the result and the shown item count to
     * MiscUtil.wrapByte; both are cast to byte, so counts above 127 do not fit. Ignored while a
     * label command has the focus; in multi-select mode the navigator is then sent the navigate
     * command.
     */
    public final void pageUp() {
        if (this.secondaryFocused) {
            return;
        }

        if (this.panelFocused) {
            return;
        }

        this.savedIndex = this.contentTop;
        this.contentTop = MiscUtil.wrapByte((byte) (this.contentTop - 1), (byte) (this.itemCount - this.hiddenCount));
        this.updatePageStart();
        if (this.multiSelect) {
            this.navigator.handleCommand(ResourceCache.getEntry(AppConstants2.navigate), this);
        }

    }

    /**
     * Same as pageUp, one position forward.
     */
    public final void pageDown() {
        if (this.secondaryFocused) {
            return;
        }

        if (this.panelFocused) {
            return;
        }

        this.savedIndex = this.contentTop;
        this.contentTop = MiscUtil.wrapByte((byte) (this.contentTop + 1), (byte) (this.itemCount - this.hiddenCount));
        this.updatePageStart();
        if (this.multiSelect) {
            this.navigator.handleCommand(ResourceCache.getEntry(AppConstants2.navigate), this);
        }

    }

    /**
     * With label commands the focus stays within one page: up from the right label goes to the
     * left label when a right command exists, up from the left label restores savedIndex, and
     * otherwise the focus rises a row unless it is in the first row; the navigator is then sent
     * navigate. Without label commands the focus rises a row and updatePageStart may page back.
     */
    public final void moveUp() {
        if (this.leftLabelCommand != null || this.rightLabelCommand != null) {
            if (this.secondaryFocused) {
                this.secondaryFocused = false;
                if (this.rightLabelCommand != null) {
                    this.panelFocused = true;
                }
            } else if (this.rightLabelCommand != null) {
                if (this.panelFocused) {
                    this.contentTop = this.savedIndex;
                    this.panelFocused = false;
                } else {
                    this.savedIndex = this.contentTop;
                    // Both tests mean contentTop >= columns, that is, the focus is not in the
                    // first row. Example with 3 columns: position 4 moves to 1, position 2 stays.
                    if (this.contentTop + 1 > this.columns && this.contentTop / this.columns + 1 > 1) {
                        this.savedIndex = this.contentTop;
                        this.contentTop -= this.columns;
                    }
                }
            } else if (this.panelFocused) {
                this.contentTop = this.savedIndex;
                this.panelFocused = false;
            } else {
                this.savedIndex = this.contentTop;
                if (this.contentTop + 1 > this.columns && this.contentTop / this.columns + 1 > 1) {
                    this.savedIndex = this.contentTop;
                    this.contentTop -= this.columns;
                }
            }

            this.navigator.handleCommand(ResourceCache.getEntry(AppConstants2.navigate), this);
        } else {
            this.savedIndex = this.contentTop;
            int step;
            // The step is capped at itemCount so fewer items than columns still step. A negative
            // result may already have made updatePageStart open the last page before contentTop is
            // wrapped with the page end as bound; a position past the shown items then moves up
            // one more row.
            if (this.columns > this.itemCount) {
                step = this.itemCount;
            } else {
                step = this.columns;
            }

            this.contentTop -= step;
            this.updatePageStart();
            if (this.contentTop < 0) {
                this.contentTop = MiscUtil.wrapIndex(this.contentTop, (byte) (this.pageSize + this.pageStart));
            }

            if (this.contentTop >= this.itemCount - this.hiddenCount) {
                this.contentTop -= this.columns;
            }

        }
    }

    /**
     * With label commands, down from the page's last row moves the focus to the left label, then
     * to the right label if there is one; otherwise the focus drops a row, stays within rows and
     * is clamped to the last item. Example: 3 columns, 2 rows and 5 items take position 2 to 5,
     * clamped to 4.
     */
    public final void moveDown() {
        this.savedIndex = this.contentTop;
        if (this.leftLabelCommand != null || this.rightLabelCommand != null) {
            if (this.contentTop / this.columns + 1 == this.rows) {
                if (!this.panelFocused && !this.secondaryFocused) {
                    this.panelFocused = true;
                } else if (!this.secondaryFocused && this.panelFocused) {
                    if (this.rightLabelCommand != null) {
                        this.secondaryFocused = true;
                        this.panelFocused = false;
                    } else {
                        this.panelFocused = true;
                    }
                }
            } else {
                this.contentTop += this.columns;
                if (this.contentTop / this.columns + 1 > this.rows) {
                    this.contentTop = this.savedIndex;
                } else if (this.contentTop + 1 > this.itemCount) {
                    this.contentTop = this.itemCount - 1;
                }
            }

            this.navigator.handleCommand(ResourceCache.getEntry(AppConstants2.navigate), this);
        } else {
            // Without label commands updatePageStart pages forward; past the last shown item the
            // position is wrapped with the page end as bound and, if still too far, clamped to the
            // last shown item, otherwise the first page is shown again.
            this.contentTop += this.columns;
            this.updatePageStart();
            if (this.contentTop >= this.itemCount - this.hiddenCount) {
                this.contentTop = MiscUtil.wrapIndex(this.contentTop, (byte) (this.pageSize + this.pageStart));
                if (this.contentTop >= this.itemCount - this.hiddenCount) {
                    this.contentTop = this.itemCount - this.hiddenCount - 1;
                } else {
                    this.pageStart = 0;
                }
            }

        }
    }

    /**
     * Runs the command whose label has the focus and gives the focus back to the grid; in
     * multi-select mode it flips the focused flag and sends the toggle command; otherwise the
     * inherited selection runs.
     */
    public final void selectCurrent() {
        if (this.secondaryFocused && this.rightLabelCommand != null && this.navigator != null) {
            this.navigator.handleCommand(this.rightLabelCommand, this);
            this.secondaryFocused = false;
        } else if (this.panelFocused && this.leftLabelCommand != null && this.navigator != null) {
            this.navigator.handleCommand(this.leftLabelCommand, this);
            this.panelFocused = false;
        } else if (this.multiSelect) {
            this.selected[this.contentTop] = !this.selected[this.contentTop];
            this.navigator.handleCommand(ResourceCache.getEntry(AppConstants2.toggle), this);
        } else {
            super.selectCurrent();
        }
    }

    /**
     * While the menu is open the navigator gets navigate before the inherited right-key handling.
     */
    protected final void activateRight() {
        if (menuOpen) {
            this.navigator.handleCommand(ResourceCache.getEntry(AppConstants2.navigate), this);
        }

        super.activateRight();
    }

    // scrolls the page so that the selected item stays visible
    private void updatePageStart() {
        // A focus past the first page puts its row at the bottom of the page: 3 columns, pageSize
        // 6 and contentTop 7 give (2 + 1) · 3 - 6 = 3, showing positions 3 to 8. A negative
        // contentTop with more than a page of items opens the last page: 10 shown items give ((10
        // - 6 - 1) / 3 + 1) · 3 = 6.
        if (this.contentTop < this.itemCount - this.hiddenCount && this.contentTop >= this.pageSize) {
            this.pageStart = (this.contentTop / this.columns + 1) * this.columns - this.pageSize;
        } else if (this.contentTop < 0 && this.itemCount - this.hiddenCount > this.pageSize) {
            this.pageStart = ((this.itemCount - this.hiddenCount - this.pageSize - 1) / this.columns + 1)
                    * this.columns;
        }

        // A focus past the end but within the current page, or above the page start, goes back to
        // the first page; a focus already on the page leaves pageStart unchanged.
        if (this.contentTop >= this.itemCount - this.hiddenCount && this.contentTop < this.pageSize + this.pageStart) {
            this.pageStart = 0;
        }

        if (this.contentTop >= 0 && this.contentTop < this.pageStart) {
            this.pageStart = 0;
        }

    }

    /**
     * When MiscUtil.lookupStringId gives an id other than -1, the text comes from updateText,
     * which runs before the new command is stored; otherwise the label is used as given. Its size
     * is measured here and the grid measured again, as its height is taken from the cell area: a
     * 54-pixel label gets width 60.
     */
    public final void setLeftCommand(short id, String label) {
        this.leftCommandId = id;
        LabelCommand cmd = ResourceCache.getEntry(id);
        this.leftLabelId = MiscUtil.lookupStringId(label);
        if (this.leftLabelId != -1) {
            this.updateText();
        } else {
            this.leftLabel = label;
        }

        this.leftLabelCommand = cmd;
        this.leftLabelWidth = AppConstants2.boldSmallFont.stringWidth(this.leftLabel) + 6;
        this.leftLabelHeight = AppConstants2.boldSmallFont.getHeight() + this.spacing;
        this.setGridSize(this.columns, this.rows);
    }

    /**
     * Stores the command and its text without measuring them; size and position are set in the
     * next refreshContent, and the grid area does not shrink for this label until then.
     */
    public final void setRightCommand(short id, String label) {
        this.rightCommandId = id;
        LabelCommand cmd = ResourceCache.getEntry(id);
        this.rightLabelId = MiscUtil.lookupStringId(label);
        if (this.rightLabelId != -1) {
            this.rightLabel = AppContext.resources.getLocalizedText(this.rightLabelId);
        } else {
            this.rightLabel = label;
        }

        this.rightLabelCommand = cmd;
    }

    public final boolean isPanelFocused() {
        return this.panelFocused;
    }

    /**
     * Counts an item and keeps its image path for refreshContent to load. The scrollbar flag turns
     * on once there are more items than a page holds and narrows the grid at the next setGridSize.
     * A null path counts as an item but stores no path.
     */
    public final void addItem(String path) {
        ++this.itemCount;
        if (this.itemCount > this.pageSize) {
            this.showsScrollbar = true;
        } else {
            this.showsScrollbar = false;
        }

        if (path != null) {
            if (this.imagePaths == null) {
                this.imagePaths = new Vector();
            }

            this.imagePaths.addElement(path);
        }

    }

    private boolean hasExtraRow() {
        return false;
    }

    /**
     * Fills the whole screen with the cached background box drawn at screen size.
     */
    public final void paintBackground(Graphics graphics, int color) {
        this.backgroundBox.drawCached(0, 0, screenWidth, screenHeight, graphics);
    }

    /**
     * The stored size is reused when initPalette creates the box again.
     */
    public final void setBackgroundBox(int width, int height) {
        this.panelWidth = width;
        this.panelHeight = height;
        this.backgroundBox = new GradientBar(width, height, false);
    }

    /**
     * Turns the per-cell focus frame on or off.
     */
    public final void setActive2(boolean flag) {
        this.focusEnabled = flag;
    }

    /**
     * The image is loaded, or dropped when the path is null, at the next refreshContent; a new
     * path does not replace an image that is already loaded.
     */
    public final void setSelectedPath(String path) {
        this.selectedPath = path;
    }

    public final void setShapeMode(int mode) {
        this.shapeMode = mode;
    }

    public final void setBoxed(boolean boxed) {
        this.boxed = boxed;
    }

    public final void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Must cover every visible position before multi-select painting or toggling.
     */
    public final void allocateSelection(int count) {
        this.selected = new boolean[count];
    }

    public final boolean[] getSelectedFlags() {
        return this.selected;
    }

    /**
     * Indices outside the array are ignored; allocateSelection must have run first.
     */
    public final void setSelectedAt(int index, boolean value) {
        if (index >= 0 && index < this.selected.length) {
            this.selected[index] = value;
        }
    }

    /**
     * Reports the same flag as isPanelFocused.
     */
    public final boolean isPanelShown() {
        return this.panelFocused;
    }

    public final boolean isSecondaryFocused() {
        return this.secondaryFocused;
    }

    /**
     * A mask of ones for every item hides nothing and rebuilds visibleIndices as 0, 1, 2 and so
     * on.
     */
    public final void resetGrid(int columns, int rows) {
        this.setGridSize(columns, rows);
        byte[] mask = new byte[this.itemCount];

        for (int i = 0; i < this.itemCount; ++i) {
            mask[i] = 1;
        }

        this.setSelectionMask(mask);
    }

    /**
     * Zero entries in the mask hide items. visibleIndices lists the original indices of the shown
     * items in order, so mask {1,0,1,1} gives hiddenCount 1 and visibleIndices {0,2,3}.
     */
    public final void setSelectionMask(byte[] mask) {
        this.hiddenCount = 0;
        // A copy of the mask is kept for getContentTop, and the grid is measured again at the end.
        this.fullSelectionMask = new byte[mask.length];

        for (int i = 0; i < mask.length; ++i) {
            this.fullSelectionMask[i] = mask[i];
            if (mask[i] == 0) {
                ++this.hiddenCount;
            }
        }

        this.visibleIndices = new int[mask.length - this.hiddenCount];
        int next = 0;

        for (int i = 0; i < mask.length; ++i) {
            if (mask[i] != 0) {
                this.visibleIndices[next++] = i;
            }
        }

        this.setGridSize(this.columns, this.rows);
        this.loadedCount = 0;
    }

    /**
     * Converts the focused visible position back to an item index by walking the mask until
     * contentTop + 1 shown entries are passed. Example: mask {1,0,1,1} and contentTop 1 stop after
     * entry 2, giving 2. Without a mask hiddenCount is reset and contentTop is returned as is.
     */
    public final int getContentTop() {
        int result = this.contentTop;
        if (this.fullSelectionMask == null) {
            this.hiddenCount = 0;
        }

        if (this.hiddenCount > 0) {
            int position = 0;
            int counted = 0;

            while (counted <= this.contentTop) {
                if (this.fullSelectionMask[position++] != 0) {
                    ++counted;
                }
            }

            result = position - 1;
        }

        return result;
    }

    /**
     * Caps loadedCount at the number of images held, sets timeoutMillis to 2500 and asks the
     * canvas to refresh.
     */
    public final void prepareLoad() {
        if (this.images.size() < this.loadedCount) {
            this.loadedCount = this.images.size();
        }

        this.timeoutMillis = 2500;
        AppCanvas.refreshCanvas();
    }

    /**
     * Prepares what paintContent needs: label sizes, the focused-cell and background images, item
     * images and check sizes, then the check or uncheck soft key. In background mode the label
     * sizes are not measured and the cells come from the image.
     */
    public final void refreshContent() {
        super.refreshContent();
        if (this.bgPath == null) {
            if (this.leftLabelCommand != null) {
                this.leftLabelWidth = AppConstants2.boldSmallFont.stringWidth(this.leftLabel) + 6;
                this.leftLabelHeight = AppConstants2.boldSmallFont.getHeight() + this.spacing;
            }

            if (this.rightLabelCommand != null) {
                this.rightLabelWidth = AppConstants2.underlinedFont.stringWidth(this.rightLabel);
                this.rightLabelHeight = AppConstants2.underlinedFont.getHeight();
                // The right label is centered horizontally just above the footer, half a spacing
                // up.
                this.rightLabelX = screenWidth - this.rightLabelWidth >> 1;
                this.rightLabelY = screenHeight - this.rightLabelHeight - footerHeight - (this.spacing >> 1);
            }

            this.setGridSize(this.columns, this.rows);
        }

        this.cachedImage = null;
        this.reservedHeight = 0;
        // The focused-cell image is loaded once per path and dropped when the path is cleared.
        if (this.selectedPath != null && this.selectedImage == null) {
            this.selectedImage = AppContext.resources.getImage(this.selectedPath);
        } else if (this.selectedPath == null) {
            this.selectedImage = null;
        }

        if (this.bgPath != null && this.bgImage == null) {
            this.bgImage = AppContext.resources.getImage(this.bgPath);
            // the cells are laid out over the background image
            this.spacing = 0;
            // With spacing 0 and reservedHeight 0, areaHeight is the space between header and
            // footer, and each cell is an equal slice of the image. Example: a 250-pixel area and
            // 60-pixel cells give visibleRows 4 and 10 spare pixels, so a tall image starts 5
            // pixels below the header.
            this.areaHeight = screenHeight - this.headerHeight - footerHeight - this.reservedHeight
                    - (this.rows + 1) * this.spacing;
            this.cellWidth = this.bgImage.getWidth() / this.columns;
            this.cellHeight = this.bgImage.getHeight() / this.rows;
            this.itemCount = this.columns * this.rows;
            this.contentExtent = this.cellHeight * this.rows;
            this.visibleRows = this.areaHeight / this.cellHeight;
            this.scrollDelta = 0;
            this.anchor = 0;
            this.bgX = screenWidth - this.bgImage.getWidth() >> 1;
            if (this.bgImage.getHeight() >= this.areaHeight) {
                this.bgY = (this.areaHeight - this.visibleRows * this.cellHeight >> 1) + this.spacing + this.headerHeight;
            } else {
                this.bgY = this.headerHeight + (this.areaHeight - this.bgImage.getHeight() >> 1);
            }
        } else if (this.bgPath == null) {
            this.bgImage = null;
        }

        if (this.imagePaths != null) {
            // Images load only while the list is empty, so a list cleared by onExit or
            // setActive(false) is refilled from imagePaths; loading goes index by index, null
            // results included, so images stays parallel to imagePaths.
            if (this.images.isEmpty()) {
                for (int i = 0; i < this.imagePaths.size(); ++i) {
                    Image image = AppContext.resources.getImage((String) this.imagePaths.elementAt(i));
                    this.images.addElement(image);
                    if (image != null) {
                        this.checkHeight = image.getHeight() + 2 * this.spacing;
                    }

                    if (image != null) {
                        this.checkWidth = image.getWidth() + 2 * this.spacing;
                    }
                }

                this.setGridSize(this.columns, this.rows);
            }

            this.setGridSize(this.columns, this.rows);
        }

        boolean[] flags = this.selected;
        // The soft key offers uncheck or check according to the flag of the focused item's
        // visible position.
        if (this.multiSelect) {
            if (flags != null && this.contentTop < flags.length && flags[this.contentTop]) {
                this.bindCommand(this.navigator, AppConstants2.uncheck);
            } else {
                this.bindCommand(this.navigator, AppConstants2.check);
            }
        }

    }

    /**
     * Refreshes both commands' labels and reads the localized label texts again by id; their
     * widths are measured again only in refreshContent or setLeftCommand.
     */
    protected final void updateText() {
        super.updateText();
        if (this.rightLabelCommand != null) {
            this.rightLabelCommand.refreshLabel();
        }

        if (this.leftLabelCommand != null) {
            this.leftLabelCommand.refreshLabel();
        }

        if (this.leftLabelId != -1) {
            this.leftLabel = AppContext.resources.getLocalizedText(this.leftLabelId);
        }

        if (this.rightLabelId != -1) {
            this.rightLabel = AppContext.resources.getLocalizedText(this.rightLabelId);
        }

    }

    /**
     * Deactivation drops the loaded images but keeps their paths so refreshContent can load them
     * again; activation rebuilds the palette, focus frame and background box and fetches the label
     * commands again.
     */
    public final void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            this.bgImage = null;
            this.cachedImage = null;
            this.selectedImage = null;
            if (this.imagePaths != null && this.images != null) {
                this.images.removeAllElements();
            }

            this.bgImage = null;
        } else {
            this.initPalette();
            this.restoreItems();
        }

    }

    /**
     * After the inherited reset the palette and frames are rebuilt, replacing colors set by
     * setPaletteColors.
     */
    public final void resetState() {
        super.resetState();
        this.initPalette();
    }

    /**
     * The command objects are fetched again from ResourceCache by their stored ids, so the ids set
     * by setLeftCommand or setRightCommand carry over while the objects are replaced.
     */
    public final void restoreItems() {
        super.restoreItems();
        if (this.leftCommandId != -1) {
            this.leftLabelCommand = ResourceCache.getEntry(this.leftCommandId);
        }

        if (this.rightCommandId != -1) {
            this.rightLabelCommand = ResourceCache.getEntry(this.rightCommandId);
        }

    }
}
