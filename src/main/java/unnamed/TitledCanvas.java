/*
 * Draws a full-screen frame and leaves the middle to subclasses. On each paint it lays out, then
 * draws the background, two optional Config icons, a title band and the soft-key labels. It then
 * translates and clips the Graphics so paintHeader and paintContent draw in local coordinates, and
 * finally draws scroll arrows. layout caches sizes until layoutDirty is set by the title, the mode
 * or a size change. Keys are routed to the CommandSet, which also supplies the soft-key labels.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TitledCanvas extends Canvas {
    public final Font titleFont;
    public int width, height;
    public CommandSet menu;
    /**
     * is the command soft-key bar enabled?
     */
    public boolean softKeysVisible;
    public Graphics g;
    public int viewHeight;
    /**
     * These are recomputed by layout: offsetX and offsetY give the content origin, titleY the top
     * of the title band, and contentWidth and contentHeight the clip area.
     */
    private int offsetX, offsetY, softKeyBarHeight, titleHeight, titleY, contentHeight, contentWidth, arrowSize;
    private boolean layoutDirty;
    private boolean showLeftArrow, showRightArrow;
    private String title;
    private boolean fullScreen;
    private Image topImage = null, bottomImage = null;
    private boolean topImageMissing, bottomImageMissing;

    public TitledCanvas() {
        this(null);
    }

    public TitledCanvas(String title) {
        super();
        // The CommandSet must exist before setFullScreenMode, which writes menu.suspended.
        menu = new CommandSet(null);
        menu.setDisplayable(this);

        setFullScreenMode(true);
        setTitle(title);
        titleFont = TextUtils.getBaseFont();
    }

    /**
     * Sets the title of the canvas.
     * 
     * @param title The title of the canvas.
     */
    public final void setTitle(final String title) {
        this.title = title;
        layoutDirty = true;
    }

    /**
     * Sets the command listener for the Canvas. This is really a convenience method. The actual listener resides in the
     * CommandSet object.
     * 
     * @param listener The command listener.
     * @return The instance of its CommandSet object.
     */
    public final CommandSet attachListener(final CommandListener listener) {
        menu.setCommandListener(listener);
        return menu;
    }

    /**
     * Sets the canvas to fullscreen mode, if so required.
     * 
     * @param on Is full-screen mode?
     */
    public final void setFullScreenMode(final boolean on) {
        // Full-screen mode also suspends the menu, and layout uses the same flag to reserve the
        // soft-key bar.
        super.setFullScreenMode(fullScreen = on);
        menu.suspended = fullScreen;
        layoutDirty = true;
    }

    public final void invalidateAll() {
        // Setting the missing flags makes layout skip loading those icons and the paint steps skip
        // drawing them.
        topImageMissing = bottomImageMissing = layoutDirty = true;
    }

    public final void invalidateLayout() {
        topImageMissing = layoutDirty = true;
    }

    public final void requestRepaint() {
        repaintNow();
    }

    public final void repaintNow() {
        super.repaint();
    }

    public abstract void paintContent(Graphics g, int width, int height);

    public void paintHeader(final Graphics g, final int width, final int height) {
    }

    public final void paint(final Graphics g) {
        // The Graphics is kept in a field so the private paint helpers and useWhite/useBlack can
        // reach it.
        this.g = g;

        layout();

        paintBackground();
        paintCenterImage();
        paintTopImage();
        paintCornerIcon();
        paintTitle();
        paintSoftKeys();

        // This moves the origin to the top of the header band. Translating by titleHeight and then
        // by -offsetY later nets to zero; for example, with offsetY 30 and titleHeight 10 it goes
        // 20, then 10, then -30.
        g.translate(offsetX, offsetY - titleHeight);
        useBlack();

        if (titleHeight > 0) {
            paintHeader(g, width, titleHeight);
            g.translate(0, titleHeight);
        }
        g.setClip(0, 0, contentWidth, contentHeight);

        // The sizes passed here equal contentWidth and contentHeight as computed in layout.
        paintContent(g, width - offsetX, viewHeight - offsetY);

        g.translate(-offsetX, -offsetY);
        paintArrows();
    }

    public int getExtraHeight() {
        return 0;
    }

    public final int getContentWidth() {
        // layout runs here so the width is valid before the first paint; subclasses use it to wrap
        // text while adding items.
        layout();
        return contentWidth;
    }

    public final void setArrows(final boolean left, final boolean right) {
        showLeftArrow = left;
        showRightArrow = right;
    }

    public final void useWhite() {
        g.setColor(255, 255, 255);
    }

    public final void useBlack() {
        g.setColor(0, 0, 0);
    }

    public void keyRepeated(final int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(final int keyCode) {
        // A dummy command is sent first on every key. The action codes 997, 998 and 999 from
        // TextUtils.mapKeyToAction, plus FIRE, pick the right, default or left command.
        menu.commandAction(CommandSet.dummyCommand, this);

        final int action = TextUtils.mapKeyToAction(this, keyCode);

        switch (action) {
            case FIRE:
            case 997: {
                Command rightCommand = menu.getRightCommand(false);
                menu.commandAction(rightCommand, this);
                break;
            }
            case 998:
                menu.commandAction(menu.defaultCommand, this);
                break;
            case 999:
                menu.commandAction(menu.getLeftCommand(false), this);
                break;
        }
    }

    public final void sizeChanged(final int newW, final int newH) {
        // A relayout is requested only when the new size differs from the cached one.
        if (newW != width || newH != height) {
            layoutDirty = true;
            repaintNow();
        }
    }

    public final void drawTriangle(final Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private void layout() {
        // The arrows are cleared on each layout. Because paint lays out before paintContent,
        // setArrows calls made while painting content survive to paintArrows.
        showLeftArrow = showRightArrow = false;

        if (layoutDirty) {
            width = getWidth();
            height = getHeight();

            offsetX = offsetY = titleY = 0;


            // Each icon is fetched once; if it is absent, the missing flag stops later retries.
            if (topImage == null && !topImageMissing) {
                topImage = Config.getIcon((short) 1280);
                if (topImage == null) {
                    topImageMissing = true;
                }
            }

            if (bottomImage == null && !bottomImageMissing) {
                bottomImage = Config.getIcon((short) 768);
                if (bottomImage == null) {
                    bottomImageMissing = true;
                }
            }

            // The height of bottomImage pushes both the title band and the content down. The title
            // then adds the font height plus 4.
            if (bottomImage != null) {
                int h = bottomImage.getHeight();
                titleY += h;
                offsetY += h;
            }

            if (!Config.isEmpty(title)) {
                int h = TextUtils.getBaseFont().getHeight() + 4;
                offsetY += h;
            }

            softKeyBarHeight = TextUtils.getLargeFont().getHeight();
            // OR-ing 1 makes the width odd, so the triangle tip centres. Example: a charWidth of 6
            // gives 7 + 2 = 9, and midX becomes 4.
            arrowSize = (TextUtils.getBaseFont().charWidth('A') | 1) + 2;

            // The subclass's extra height is reserved above the content; paint draws it with
            // paintHeader.
            titleHeight = getExtraHeight();

            offsetY += titleHeight;

            layoutDirty = false;
        }

        // we always need to do this section, since these figures may change
        viewHeight = height;
        // This is recomputed on every call, so switching full-screen mode takes effect even
        // without a relayout.
        if (softKeysVisible = fullScreen) {
            viewHeight -= softKeyBarHeight;
        }

        contentWidth = width - offsetX;
        contentHeight = viewHeight - offsetY;
    }

    private void paintBackground() {
        useWhite();
        g.fillRect(0, 0, width, height);
    }

    private void paintCenterImage() {
        if (!topImageMissing) {
            // topImage is centred inside the area below offsetY and above the soft-key bar.
            g.drawImage(topImage, width >> 1, ((viewHeight - offsetY) >> 1) + 0 + offsetY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void paintTopImage() {
        if (!bottomImageMissing) {
            g.drawImage(bottomImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintCornerIcon() {
        // The corner icon needs bottomImage present and a non-empty setting 12.
        if (!bottomImageMissing && !Config.isEmpty(Config.getString((short) 12))) {
            g.drawImage(Config.getIcon((short) 241), width - 2, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void paintTitle() {
        if (!Config.isEmpty(title)) {
            final int h = titleFont.getHeight() + 4;
            // The band colour and the font are set here, and the previous font is restored
            // afterwards so later drawing is not affected.
            g.setColor(0xe0e0e0);
            g.fillRect(0, titleY, width, h);
            g.setColor(0x80);
            final Font oldFont = g.getFont();
            g.setFont(titleFont);
            g.drawString(title, width >> 1, titleY + 2, Graphics.TOP | Graphics.HCENTER);
            g.setFont(oldFont);
        }
    }

    /**
     * Draws the command soft-keys.
     */
    public final void paintSoftKeys() {
        // paint the command soft keys
        if (softKeysVisible) {
            final Font oldFont = g.getFont();
            g.setFont(TextUtils.getSmallFont());
            useBlack();

            Command softKey;
            // The left command and the default command go in the corners in the small font, and
            // getRightCommand's label is centred in the large font.
            if ((softKey = menu.getLeftCommand(true)) != null) {
                drawSoftKey(softKey.getLabel(), Graphics.LEFT);
            }

            if ((softKey = menu.defaultCommand) != null) {
                drawSoftKey(softKey.getLabel(), Graphics.RIGHT);
            }

            g.setFont(TextUtils.getLargeFont());

            if ((softKey = menu.getRightCommand(false)) != null) {
                drawSoftKey(softKey.getLabel(), Graphics.HCENTER);
            }

            g.setFont(oldFont);
        }
    }

    /**
     * Draws one command soft-key.
     * 
     * @param label The string to draw.
     * @param alignment The alignment of the soft-key.
     */
    public final void drawSoftKey(final String label, final int alignment) {
        final int h = g.getFont().stringWidth(label);
        final int k = g.getFont().getHeight();

        // Each label is drawn with its bottom at the full canvas height, inside the bar that
        // layout cut from viewHeight.
        if (alignment == Graphics.LEFT) {
            g.drawString(label, 1, height, Graphics.BOTTOM | Graphics.LEFT);
        } else if (alignment == Graphics.RIGHT) {
            g.drawString(label, width - 1, height, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (alignment == Graphics.HCENTER) {
            g.drawString(label, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void paintArrows() {
        // Both arrows sit 3 pixels inside the right edge of the content. The left flag draws at
        // the top of the content and the right flag at the bottom of the view.
        final int x = contentWidth - arrowSize - 3;
        if (showLeftArrow) {
            drawArrow(x, offsetY + 3, true);
        }

        if (showRightArrow) {
            drawArrow(x, viewHeight - arrowSize - 3, false);
        }
    }

    private void drawArrow(final int x, final int y, final boolean up) {
        final int midX = arrowSize >> 1;

        useWhite();
        g.fillRect(x, y, arrowSize, arrowSize);
        g.setColor(0, 0, 255);

        // The triangle is inset by 1 pixel inside a white square and points up or down.
        if (up) {
            drawTriangle(g, x + midX, y + 1, x + arrowSize - 2, y + arrowSize - 2, x + 1, y + arrowSize - 2);
        } else {
            drawTriangle(g, x + midX, y + arrowSize - 2, x + 1, y + 1, x + arrowSize - 2, y + 1);
        }
    }
}
