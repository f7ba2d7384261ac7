/*
 * Draws a full-screen menu frame on a Canvas and lets subclasses paint only the content area
 * inside it. Each paint first runs layout, which caches the screen size, the image and title
 * heights and the soft-key band. It then draws the background, the optional images, the title bar
 * and the soft-key labels. Next it translates and clips the Graphics to the content rectangle for
 * drawContent, and finally draws scroll arrows in canvas coordinates. Setters only mark
 * needsLayout, so changes take effect on the next paint. Key presses become actions on the shared
 * CommandManager, which also supplies the soft-key labels.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuCanvas
    extends Canvas
{
    /**
     * Loaded lazily by layout; once a load fails, the matching no-flag is set and the image stays
     * null.
     */
    private Image  centerImage = null;
    private Image  topImage    = null;

    protected final Font          font;
    protected int                   width;
    protected int                   height;
    protected CommandManager        commandSet;
    private String                title;
    private boolean               noCenterImage;
    private boolean               noTopImage;
    protected Graphics              graphics;
    /**
     * Set by every setter that changes geometry; layout recomputes the cached sizes only while
     * this is true.
     */
    private boolean               needsLayout;
    private int                   offsetX;
    /**
     * Y of the content area: the top image height, plus the title bar height (font height + 4)
     * when a title is set, plus the footer height.
     */
    private int                   contentTop;
    private boolean               fullScreen;
    private int                   titleBarY;
    /**
     * Screen height minus the soft-key band in full-screen mode; recomputed on every layout.
     */
    protected int                   bottomLimit;
    protected boolean               softKeysVisible;
    private boolean               showScrollUp;
    private boolean               showScrollDown;
    private int                   viewWidth;
    private int                   viewHeight;
    private int                   arrowSize;
    private int                   softKeyHeight;
    private int                   footerHeight;

    public MenuCanvas()
    {
	this(null);
    }

    public MenuCanvas(String theTitle)
    {
	// The manager must exist before setFullScreenMode below runs, because that method suspends it.
	commandSet = new CommandManager(null);
	commandSet.setDisplayable(this);

	setFullScreenMode(true);
	setTitle(theTitle);
	font = UiHelper.createDefaultFont();
    }

    public void setTitle(String str)
    {
	title = str;
	needsLayout = true;
    }

    public CommandManager addListener(CommandListener cl)
    {
	commandSet.setListener(cl);
	return commandSet;
    }

    public void setFullScreenMode(boolean enable)
    {
	fullScreen = enable;
	super.setFullScreenMode(fullScreen);
	// The manager is suspended exactly while full-screen mode is on.
	commandSet.setSuspended(fullScreen);
	needsLayout = true;
    }

    public void hideImages()
    {
	noCenterImage = true;
	noTopImage = true;
	needsLayout = true;
    }

    public void hideCenterImage()
    {
	noCenterImage = true;
	needsLayout = true;
    }

    public void refresh()
    {
	repaintScreen();
    }

    public void repaintScreen()
    {
	repaint();
    }

    protected abstract void drawContent(Graphics g, int width, int height);

    protected int getFooterHeight()
    {
	return 0;
    }

    protected void drawFooter(Graphics g, int width, int height)
    {
    }

    protected int getViewWidth()
    {
	// Runs layout first so the width is current even before the first paint. Layout also clears
	// the scroll-arrow flags, so setScrollArrows must be called after this.
	layout();
	return viewWidth;
    }

    protected void setScrollArrows(boolean up, boolean down)
    {
	// Read only after drawContent returns, so subclasses set these from drawContent; the next
	// layout resets both to false.
	showScrollUp = up;
	showScrollDown = down;
    }

    protected void useLightColor()
    {
	// Valid only while paint runs, since graphics is the Graphics passed to the last paint.
	graphics.setColor(255, 255, 255);
    }

    protected void useDarkColor()
    {
	graphics.setColor(0, 0, 0);
    }

    protected void paint(Graphics g)
    {
	graphics = g;
	layout();
	clearBackground();
	drawCenterImage();
	drawTopImage();
	drawCornerIcon();
	drawTitleBar();
	drawSoftKeys();

	// Moves the origin to the footer's top, which is footerHeight above contentTop. Example: a top
	// image of 20, a font of 16 and a footer of 10 give contentTop 50, so the footer draws at y 40
	// and the content at y 50.
	g.translate(offsetX, contentTop - footerHeight);
	useDarkColor();

	if (footerHeight > 0)
	{
	    drawFooter(g, width, footerHeight);
	    // Shifts past the footer so the content origin ends at contentTop in both branches, which
	    // the translate back below relies on.
	    g.translate(0, footerHeight);
	}

	g.setClip(0, 0, viewWidth, viewHeight);
	// The height passed equals viewHeight, and the width equals viewWidth because layout only ever
	// sets offsetX to 0.
	drawContent(g, width - offsetX, bottomLimit - contentTop);
	// Undoes the net translation so the scroll arrows use canvas coordinates.
	g.translate(-offsetX, -contentTop);
	drawScrollArrows();
    }

    protected void keyRepeated(int keyCode)
    {
	// A repeat acts like a fresh press, so holding a key repeats its command.
	keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode)
    {
	// The dummy command is sent on every key, before the mapped action.
	commandSet.commandAction(CommandManager.dummyCommand, this);

	// key codes as mapped by UiHelper
	switch (UiHelper.mapKeyCode(this, keyCode))
	{
	// Mapped code 998 runs the default command, 997 and 8 the right command, and 999 the left
	// command; any other code does nothing more.
	case 998:
	    commandSet.commandAction(commandSet.getDefaultCommand(), this);
	    break;

	case 8: // fall-trough
        case 997:
	    Command soft2 = commandSet.getRightCommand(false);
	    commandSet.commandAction(soft2, this);
	    break;

	case 999:
	    commandSet.commandAction(commandSet.getLeftCommand(false), this);
	    break;
	}
    }

    protected void sizeChanged(int newWidth, int newHeight)
    {
	// Compares with the size cached by the last layout; an unchanged size skips the relayout.
	if (newWidth != width || newHeight != height)
	{
	    needsLayout = true;
	    repaint();
	}
    }

    protected void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
	g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private void layout()
    {
	// Cleared on each layout so arrows show only when the current drawContent asks for them.
	showScrollUp = false;
	showScrollDown = false;

	if (needsLayout)
	{
	    width = getWidth();
	    height = getHeight();
	    offsetX = 0;
	    contentTop = 0;
	    titleBarY = 0;

	    if (centerImage == null && !noCenterImage)
	    {
		// A failed load sets the no-flag, so later layouts do not retry it.
		centerImage = Config.loadIcon((short) 1280);

		if (centerImage == null)
		{
		    noCenterImage = true;
		}
	    }

	    if (topImage == null && !noTopImage)
	    {
		topImage = Config.loadIcon((short) 768);

		if (topImage == null)
		{
		    noTopImage = true;
		}
	    }

	    if (topImage != null)
	    {
	    int adding = topImage.getHeight();
		titleBarY += adding;
		contentTop += adding;
	    }

	    if (!Config.isEmpty(title))
	    {
		// Title bar height is the font height plus 2 pixels of padding above and below, matching
		// drawTitleBar.
		contentTop += UiHelper.createDefaultFont().getHeight() + 4;
	    }

	softKeyHeight = UiHelper.createSmallFont().getHeight();
	// ORing with 1 forces an odd width before adding 2, so the size stays odd and the triangle has
	// a centre pixel; a width of 8 gives 9 + 2 = 11.
	arrowSize = (UiHelper.createDefaultFont().charWidth('A') | 1) + 2;
	footerHeight = getFooterHeight();
	contentTop += footerHeight;
	needsLayout = false;
	}

	// Recomputed on every call, outside the cached block.
	bottomLimit = height;
	softKeysVisible = false;

	if (fullScreen)
	{
	    softKeysVisible = true;
	    bottomLimit -= softKeyHeight;
	}

	viewWidth = width - offsetX;
	viewHeight = bottomLimit - contentTop;
    }

    private void clearBackground()
    {
	useLightColor();
	graphics.fillRect(0, 0, width, height);
    }

    private void drawCenterImage()
    {
	if (! noCenterImage)
	{
	    // Centres the image in the band between contentTop and bottomLimit; with contentTop 50 and
	    // bottomLimit 300, the centre y is 125 + 50 = 175.
	    graphics.drawImage(centerImage, width >> 1, ((bottomLimit - contentTop) >> 1) + 0 + contentTop, Graphics.HCENTER | Graphics.VCENTER);
	}
    }

    private void drawTopImage()
    {
	if (! noTopImage)
	{
	    graphics.drawImage(topImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
    }

    private void drawCornerIcon()
    {
	// The corner icon appears only beside a visible top image and only when config string 12 is
	// non-empty; it is right-aligned 2 pixels from the edge.
	if (! noTopImage && !Config.isEmpty(Config.readString((short) 12)))
	{
	    graphics.drawImage(Config.loadIcon((short) 241), width - 2, 0, Graphics.RIGHT | Graphics.TOP);
	}
    }

    private void drawTitleBar()
    {
	if (!Config.isEmpty(title))
	{
	int h = font.getHeight() + 4;
	graphics.setColor(0xe0e0e0);
	graphics.fillRect(0, titleBarY, width, h);
	graphics.setColor(0x80);
	// The previous font is saved and restored so later drawing is unaffected.
	Font defFont = graphics.getFont();
	graphics.setFont(font);
	graphics.drawString(title, width >> 1, titleBarY + 2, Graphics.HCENTER | Graphics.TOP);
	graphics.setFont(defFont);
	}
    }

    protected void drawSoftKeys()
    {
	if (softKeysVisible)
	{
	    Font defFont = graphics.getFont();
	    graphics.setFont(UiHelper.createBoldFont());
	    useDarkColor();

	    Command soft1 = commandSet.getLeftCommand(true);

	    if (soft1 != null)
	    {
		drawSoftKeyLabel(soft1.getLabel(), Graphics.LEFT);
	    }

	    Command soft3 = commandSet.getDefaultCommand();

	    if (soft3 != null)
	    {
		drawSoftKeyLabel(soft3.getLabel(), Graphics.RIGHT);
	    }

	    graphics.setFont(UiHelper.createSmallFont());
	    Command soft2 = commandSet.getRightCommand(false);

	    if (soft2 != null)
	    {
		drawSoftKeyLabel(soft2.getLabel(), Graphics.HCENTER);
	    }

	    graphics.setFont(defFont);
	}
    }

    protected void drawSoftKeyLabel(String label, int flags)
    {
	Font f = graphics.getFont();
	int width = f.stringWidth(label);
	int height = f.getHeight();
	int xpos = 0;

	// Each label is bottom-aligned to the screen edge; flags other than LEFT, RIGHT or HCENTER
	// draw nothing.
	if (flags == Graphics.LEFT)
	{
	    xpos = 1;
	    graphics.drawString(label, xpos, this.height, Graphics.BOTTOM | flags);
	}
	else if (flags == Graphics.RIGHT)
	{
	    xpos = this.width - 1;
	    graphics.drawString(label, xpos, this.height, Graphics.BOTTOM | flags);
	}
	else if (flags == Graphics.HCENTER)
	{
	    xpos = this.width / 2;
	    graphics.drawString(label, xpos, this.height, Graphics.BOTTOM | flags);
	}
    }

    private void drawScrollArrows()
    {
	// Arrows sit 3 pixels inside the right edge of the view, the up arrow 3 pixels below
	// contentTop and the down arrow 3 pixels above bottomLimit.
	int xpos = viewWidth - arrowSize - 3;

	if (showScrollUp)
	{
	    drawArrow(xpos, contentTop + 3, true);
	}

	if (showScrollDown)
	{
	    drawArrow(xpos, bottomLimit - arrowSize - 3, false);
	}
    }

    private void drawArrow(int xpos, int ypos, boolean up)
    {
	// Half of the odd arrowSize gives the tip column. For size 11, c is 5, so the up arrow runs
	// from a tip at (x+5, y+1) to a base from x+1 to x+9 at y+9.
	int c = arrowSize >> 1;

	useLightColor();
	// The square is filled white first so the arrow stays readable over the content.
	graphics.fillRect(xpos, ypos, arrowSize, arrowSize);
	graphics.setColor(0, 0, 255);

	if (up)
	{
	    drawTriangle(graphics, xpos + c, ypos + 1, xpos + arrowSize - 2, ypos + arrowSize - 2, xpos + 1, ypos + arrowSize - 2);
	}
	else
	{
	    drawTriangle(graphics, xpos + c, ypos + arrowSize - 2, xpos + 1, ypos + 1, xpos + arrowSize - 2, ypos + 1);
	}
    }
}
