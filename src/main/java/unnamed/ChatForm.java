package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen painted on the shared canvas (AppCanvas): its screen id, header, soft keys
 * and scrolling, with the screen metrics, the open-menu state and the paint helpers all screens
 * share. Keys reach a screen through keyPressed, which runs the default handling in handleKey:
 * up/down go to moveUp/moveDown, left/right to pageUp/pageDown, fire to onOkPressed, the soft keys
 * to onLeftSoftKey/activateRight; while the menu is open every key goes to it.
 */
public abstract class ChatForm implements ImageLoader {
    public static int screenWidth;
    public static int screenHeight;
    /** Width of a scroll bar, kept free at the right edge of scrolling screens. */
    public static int itemSpacing = 4;
    public static int fontHeight = AppConstants2.boldSmallFont.getHeight();
    /** Height of the soft key bar at the bottom. */
    public static int footerHeight = fontHeight + 6;
    // Left soft key label box: x, y, width, height.
    public static int leftColumnX;
    public static int leftCommandY;
    public static int columnSpan;
    public static int centerCommandY;
    // Right soft key label box: x, y, width, height.
    public static int rightMargin;
    public static int rightTextY;
    public static int rightTextX;
    public static int centerTextX;
    public static boolean menuOpen;
    /** The shared options menu every screen fills and opens. */
    public static CommandMenu menuHandler;
    public static MessageBox themeManager;
    /** Snapshot of the screen under the open menu. */
    public static Image offscreenBuffer;
    public static boolean softkeyHighlighted;
    /** The command last sent from a soft key or the menu. */
    public static Command lastSelected;
    private static boolean softkeysShown = true;
    private static boolean patternEnabled = true;
    private static Image downArrow;
    private static Image upArrow;
    private static GradientBar softkeyBar;

    public CommandTarget navigator;
    /** While set, the canvas loop calls tick every timeoutMillis. */
    public boolean dirty;
    /** While set, the canvas repaints every 250 ms (scrolling text, animations). */
    public boolean enabled;
    public int timeoutMillis = 250;
    public int[] colors;
    public int headerHeight;
    public String screenName;
    public int minColumnWidth;
    /** Set by an open list box (ListBox); nothing reads it: ItemListScreen's panel takes the keys. */
    public boolean hovered;
    public GradientBar backgroundBox;
    /** Index of the focused entry. */
    public int contentTop;
    /** Scroll offset of the content, in pixels. */
    public int scrollDelta;
    /** Height of the whole content, in pixels. */
    public int contentExtent;
    public String noMatchesMessage = "";
    /** Set by screens that keep their entries to lay them out again on a language change. */
    public boolean autoWrap;
    /** The account tabs shown above the screen, if any. */
    public CarouselMenu menuModel;
    public boolean embedded;
    private boolean headerShown = true;
    /** Content area: top and height, laid out by layoutViewport. */
    public int viewTop;
    public int viewHeight;
    public int bottomMargin;
    public int viewExtra;
    /** Whether the tabs above the screen take room from the content area. */
    public boolean reserveMenuSpace;
    public LabelCommand leftItem;
    public LabelCommand rightItem;
    /** The command the fire key runs. */
    public LabelCommand focusedItem;
    public short leftItemId = -1;
    public short rightItemId = -1;
    public short focusedItemId = -1;
    /** Id of the command that opens the menu when it sits on the left soft key. */
    public short centerItemId = -1;
    // Commands of a focused text editor; while set they take the soft keys.
    public Command leftCommand;
    public Command rightCommand;
    public Command centerCommand;
    private final int screenId;
    private String title;
    private String subtitle;
    private int titleKey = -1;
    private int subtitleKey = -1;
    private ScrollBar scrollBar;

    public ChatForm(int screenId) {
        this.screenId = screenId;
        if (menuHandler == null) {
            layoutSoftkeys();
        }
        viewHeight = screenHeight - footerHeight;
    }

    public final int getScreenId() {
        return screenId;
    }

    // ---- metrics ----

    private static void layoutSoftkeys() {
        fontHeight = AppConstants2.boldSmallFont.getHeight();
        footerHeight = softkeysShown ? fontHeight + 6 : 0;
        int third = screenWidth / 3;
        leftColumnX = 0;
        leftCommandY = screenHeight - footerHeight;
        columnSpan = third;
        centerCommandY = footerHeight;
        rightMargin = screenWidth - third;
        rightTextY = screenHeight - footerHeight;
        rightTextX = third;
        centerTextX = footerHeight;
        softkeyBar = null;
        if (menuHandler == null) {
            menuHandler = CommandMenu.getInstance();
            themeManager = MessageBox.getInstance();
        }
        menuHandler.updateDimensions();
    }

    public static void setSoftkeysShown(boolean shown) {
        softkeysShown = shown;
        layoutSoftkeys();
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getCanvasWidth() {
        return AppCanvas.getInstance().getWidth();
    }

    public static int getCanvasHeight() {
        return AppCanvas.getInstance().getHeight();
    }

    /** Height left for the content between header and soft key bar. */
    public final int getViewHeight() {
        return viewHeight;
    }

    /** Lays out the content area between the header (and the tabs, where they take room) and the soft keys. */
    public void layoutViewport() {
        viewHeight = screenHeight - footerHeight - bottomMargin - headerHeight + viewExtra;
        viewTop = headerHeight;
        if (menuModel != null && reserveMenuSpace) {
            viewHeight -= menuModel.getTotalHeight();
            viewTop += menuModel.getTotalHeight();
        }
    }

    public static void setBackgroundImage(Image down, Image up) {
        downArrow = down;
        upArrow = up;
    }

    // ---- keys ----

    public static int toGameAction(int keyCode) {
        return AppCanvas.getInstance().getGameAction(keyCode);
    }

    protected static int gameAction(int keyCode) {
        try {
            return toGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6 || keyCode == -21 || keyCode == 21;
    }

    public static boolean isRightSoftKey(int keyCode) {
        return keyCode == -7 || keyCode == -22 || keyCode == 22;
    }

    public static boolean isFireKey(int keyCode) {
        return keyCode == -5 || keyCode == 10
                || !isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode) && !isTextKey(keyCode)
                && gameAction(keyCode) == Canvas.FIRE;
    }

    public static boolean isSelectKey(int keyCode) {
        return isFireKey(keyCode);
    }

    public static boolean isClearKey(int keyCode) {
        return keyCode == -8 || keyCode == 8;
    }

    /** Keys that run a command: the left soft key and fire. */
    public static boolean isCommandKey(int keyCode) {
        return isLeftSoftKey(keyCode) || isFireKey(keyCode);
    }

    /** The soft key that opens the menu: the left one, the right one when mirrored. */
    public static boolean isOpenKey(int keyCode) {
        return AppContext.mirrored ? isRightSoftKey(keyCode) : isLeftSoftKey(keyCode);
    }

    /** The soft key that goes back or closes. */
    public static boolean isCloseKey(int keyCode) {
        return AppContext.mirrored ? isLeftSoftKey(keyCode) : isRightSoftKey(keyCode);
    }

    /** Digits, '*', '#' and printable characters. */
    public static boolean isTextKey(int keyCode) {
        return keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || keyCode >= 32 && keyCode != 127;
    }

    /** 0 to 9 for the digit keys, -1 for any other key. */
    public static int digitValue(int keyCode) {
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? keyCode - Canvas.KEY_NUM0 : -1;
    }

    /** Entry point of a key press. */
    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /** Default handling of a key: the open menu first, then soft keys, fire and the arrows. */
    public void handleKey(int keyCode) {
        dirty = true;
        if (menuOpen) {
            handleMenuKey(keyCode);
            return;
        }
        if (isOpenKey(keyCode)) {
            onLeftSoftKey();
            return;
        }
        if (isCloseKey(keyCode)) {
            activateRight();
            return;
        }
        if (isFireKey(keyCode)) {
            onOkPressed();
            return;
        }
        switch (gameAction(keyCode)) {
            case Canvas.UP:
                moveUp();
                break;
            case Canvas.DOWN:
                moveDown();
                break;
            case Canvas.LEFT:
                if (AppContext.mirrored) {
                    pageDown();
                } else {
                    pageUp();
                }
                break;
            case Canvas.RIGHT:
                if (AppContext.mirrored) {
                    pageUp();
                } else {
                    pageDown();
                }
                break;
            default:
                break;
        }
    }

    private void handleMenuKey(int keyCode) {
        CommandMenu menu = menuHandler;
        if (isCloseKey(keyCode)) {
            if (menu.inSubMenu) {
                if (AppContext.mirrored) {
                    menu.handleRight();
                } else {
                    menu.handleLeft();
                }
            } else {
                closeMenu();
            }
        } else if (isCommandKey(keyCode) || isOpenKey(keyCode)) {
            onCommandKey();
        } else if (digitValue(keyCode) >= 0 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
            lastSelected = null;
            if (menu.handleKey(keyCode)) {
                closeMenu();
            }
        } else {
            switch (gameAction(keyCode)) {
                case Canvas.UP:
                    menu.moveUp();
                    break;
                case Canvas.DOWN:
                    menu.moveDown();
                    break;
                case Canvas.LEFT:
                    menu.handleLeft();
                    break;
                case Canvas.RIGHT:
                    menu.handleRight();
                    break;
                default:
                    break;
            }
            menu.resetRedraw();
        }
    }

    /** Runs the selected menu entry; the menu closes once a command went out. */
    public void onCommandKey() {
        if (menuOpen) {
            lastSelected = menuHandler.getSelectedCommand();
            if (menuHandler.selectCurrent()) {
                closeMenu();
            }
        }
    }

    /** Left soft key: the editor's command, the screen's left command, or the menu. */
    public void onLeftSoftKey() {
        if (leftCommand != null) {
            sendCommand(leftCommand);
        } else if (leftItem != null && (leftItemId != centerItemId || menuHandler.getItemCount() == 0)) {
            sendCommand(leftItem);
        } else {
            openMenu();
        }
    }

    /** Right soft key: closes the menu, else runs the editor's or the screen's right command. */
    protected void activateRight() {
        if (menuOpen) {
            closeMenu();
        } else if (rightCommand != null) {
            sendCommand(rightCommand);
        } else if (rightItem != null) {
            sendCommand(rightItem);
        }
    }

    /** Fire key. */
    protected void onOkPressed() {
        if (menuOpen) {
            onCommandKey();
        } else if (centerCommand != null) {
            sendCommand(centerCommand);
        } else {
            selectCurrent();
        }
    }

    /** The default action of the focused entry: the fire command, else the menu. */
    public void selectCurrent() {
        if (focusedItem != null) {
            sendCommand(focusedItem);
        } else {
            openMenu();
        }
    }

    /** Hands a command to this screen's handler. */
    protected void sendCommand(Command command) {
        lastSelected = command;
        if (navigator != null && command != null) {
            navigator.handleCommand(command, this);
        }
    }

    /** Up: scrolls the content one line back. */
    public void moveUp() {
        scrollBy(-fontHeight);
    }

    /** Down: scrolls the content one line on. */
    public void moveDown() {
        scrollBy(fontHeight);
    }

    /** Left: moves to the previous account tile where the screen has tiles, else scrolls one view back. */
    public void pageUp() {
        if (menuModel != null && menuModel.getItemCount() > 1) {
            menuModel.scrollLeft();
            sendCommand(ResourceCache.getEntry(AppConstants.protocolCodeSwitchAccount));
        } else {
            scrollBy(-getViewHeight());
        }
    }

    /** Right: moves to the next account tile where the screen has tiles, else scrolls one view on. */
    public void pageDown() {
        if (menuModel != null && menuModel.getItemCount() > 1) {
            menuModel.scrollRight();
            sendCommand(ResourceCache.getEntry(AppConstants.protocolCodeSwitchAccount));
        } else {
            scrollBy(getViewHeight());
        }
    }

    protected final void scrollBy(int delta) {
        scrollDelta += delta;
        if (scrollDelta > getScrollRange()) {
            scrollDelta = getScrollRange();
        }
        if (scrollDelta < 0) {
            scrollDelta = 0;
        }
    }

    /** True while an on-screen editor holds the soft keys, so they may repeat. */
    public boolean isCenterSelected() {
        return leftCommand != null || rightCommand != null || centerCommand != null;
    }

    // ---- menu ----

    /** Fills the menu for the current selection; called just before the menu opens. */
    public void resetSelection() {
    }

    /** Opens the options menu over this screen when it holds entries. */
    public void openMenu() {
        if (menuOpen) {
            return;
        }
        resetSelection();
        if (menuHandler.getItemCount() == 0) {
            return;
        }
        try {
            offscreenBuffer = Image.createImage(screenWidth, screenHeight);
            Graphics g = offscreenBuffer.getGraphics();
            paintContent(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            paintSoftkeys(g);
        } catch (Throwable e) {
            offscreenBuffer = null;
        }
        menuOpen = true;
        menuHandler.inSubMenu = false;
        menuHandler.resetRedraw();
        onVisibilityChanged(true);
    }

    /** Closes the menu; its entries stay for the next opening. */
    public static void closeMenu() {
        if (!menuOpen) {
            return;
        }
        menuOpen = false;
        offscreenBuffer = null;
        if (menuHandler != null) {
            menuHandler.inSubMenu = false;
            menuHandler.resetRedraw();
        }
        ChatForm screen = AppCanvas.getCurrentScreen();
        if (screen != null) {
            screen.onVisibilityChanged(false);
        }
        AppCanvas.refreshCanvas();
    }

    /** Told when the menu opens over this screen or goes away. */
    public void onVisibilityChanged(boolean menuShown) {
        dirty = true;
    }

    // ---- soft keys ----

    /** Sets the handler and the command the fire key runs (null clears it). */
    public final void setFocusedItem(CommandTarget handler, LabelCommand command) {
        navigator = handler;
        focusedItem = command;
        focusedItemId = -1;
    }

    public final void bindCommand(CommandTarget handler, short id) {
        setFocusedItem(handler, ResourceCache.getEntry(id));
        focusedItemId = id;
    }

    /** Sets the handler and the command of the right soft key. */
    public final void setNavigatorWithSecondary(CommandTarget handler, short id) {
        navigator = handler;
        rightItem = ResourceCache.getEntry(id);
        rightItemId = id;
    }

    /** The command that opens the menu; it goes on the left soft key. */
    public final void setCenterItem(short id) {
        centerItemId = id;
        leftItem = ResourceCache.getEntry(id);
        leftItemId = id;
    }

    /** Puts a command on a soft key: slot 0 left, 1 right, 2 fire. */
    public final void setItemSlot(short id, byte slot) {
        LabelCommand command = ResourceCache.getEntry(id);
        if (slot == 0) {
            leftItem = command;
            leftItemId = id;
        } else if (slot == 1) {
            rightItem = command;
            rightItemId = id;
        } else {
            focusedItem = command;
            focusedItemId = id;
        }
    }

    /** Binds a command to the fire key unless one is bound already. */
    public final void addItem(short id) {
        if (focusedItem == null) {
            focusedItem = ResourceCache.getEntry(id);
            focusedItemId = id;
        }
    }

    /** Takes a command off whichever soft key holds it. */
    public final void removeItem(short id) {
        if (leftItemId == id) {
            leftItem = null;
            leftItemId = -1;
        }
        if (rightItemId == id) {
            rightItem = null;
            rightItemId = -1;
        }
        if (focusedItemId == id) {
            focusedItem = null;
            focusedItemId = -1;
        }
    }

    public final void clearCommands() {
        leftItem = null;
        rightItem = null;
        focusedItem = null;
        leftItemId = -1;
        rightItemId = -1;
        focusedItemId = -1;
    }

    /** Sets the tabs shown above the screen and the handler of its commands. */
    public final void setArgument(CarouselMenu tabs, CommandTarget handler) {
        menuModel = tabs;
        navigator = handler;
    }

    /** Fetches the soft key commands again by their ids (the command table may be rebuilt). */
    public void restoreItems() {
        if (leftItemId != -1) {
            leftItem = ResourceCache.getEntry(leftItemId);
        }
        if (rightItemId != -1) {
            rightItem = ResourceCache.getEntry(rightItemId);
        }
        if (focusedItemId != -1) {
            focusedItem = ResourceCache.getEntry(focusedItemId);
        }
    }

    // ---- header and texts ----

    /** The title may be a string id, looked up again on a language change. */
    public void setTitle(String title) {
        titleKey = MiscUtil.lookupStringId(title);
        this.title = titleKey != -1 ? AppContext.resources.getLocalizedText(titleKey) : title;
        headerHeight = title != null ? fontHeight + 6 : 0;
        if (subtitle != null) {
            headerHeight += fontHeight;
        }
        layoutViewport();
    }

    public void setTitleAndText(String title, String text) {
        subtitleKey = MiscUtil.lookupStringId(text);
        subtitle = subtitleKey != -1 ? AppContext.resources.getLocalizedText(subtitleKey) : text;
        setTitle(title);
    }

    /** Looks the texts up again, after a language change. */
    protected void updateText() {
        if (titleKey != -1) {
            title = AppContext.resources.getLocalizedText(titleKey);
        }
        if (subtitleKey != -1) {
            subtitle = AppContext.resources.getLocalizedText(subtitleKey);
        }
        if (leftItem != null) {
            leftItem.refreshLabel();
        }
        if (rightItem != null) {
            rightItem.refreshLabel();
        }
        if (focusedItem != null) {
            focusedItem.refreshLabel();
        }
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
        layoutViewport();
    }

    public final void setHeaderShown(boolean shown) {
        headerShown = shown;
    }

    /** Turns the on-screen editors on or off (off while something covers them). */
    public void setEditing(boolean editing) {
    }

    public final void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    // ---- life cycle ----

    /** Called when the screen comes on or goes off the canvas. */
    public void setActive(boolean active) {
        if (active) {
            if (colors == null) {
                resetState();
            }
            dirty = true;
        } else {
            closeMenu();
        }
    }

    /** Called when the screen is replaced or hidden. */
    public void onResume() {
    }

    /** Lays the screen out again when it is shown. */
    public void refreshContent() {
        layoutSoftkeys();
        layoutViewport();
        dirty = true;
    }

    /** Lays out again after a language or size change. */
    public void relayout() {
        updateText();
        refreshContent();
    }

    /** Reloads colours and images (the skin). */
    public void resetState() {
        colors = new int[] {0xFFFFFF, 0xFFFFFF, 0xE0E0E0, 0xFFFFFF, 0, 0xFFFFFF, 0, 0x808080, 0xE0E0E0,
                0x2020A0, 0xFFFFFF, 0x333333, 0x2020A0, 0xFFFFFF, 0xCCCCCC, 0x808080, 0xFFFFFF, 0x2020A0,
                0xFFFFFF, 0xE0E0E0, 0x558FBD, 0x808080};
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /** Called when the screen is dropped: frees what it holds. */
    public void cleanup() {
        closeMenu();
    }

    /** Periodic work while dirty. */
    public void tick() {
    }

    /** Asks for ticks, the first one after delay ms. */
    public final void scheduleTick(int delay) {
        timeoutMillis = delay > 0 ? delay : 50;
        dirty = true;
    }

    /** Redraws the screen at the next frame. */
    public final void redraw() {
        dirty = true;
        AppCanvas.refreshCanvas();
    }

    // ---- scrolling ----

    /** Largest scroll offset: content height less the view. */
    public int getScrollRange() {
        int range = contentExtent - getViewHeight();
        return range > 0 ? range : 0;
    }

    public final boolean canScroll() {
        return contentExtent > getViewHeight();
    }

    /** Sets the height of the whole content. */
    public final void setContentHeight(int extent) {
        contentExtent = extent;
    }

    /** Sets the scroll offset shown by the scroll bar. */
    public final void setScrollOffset(int offset) {
        scrollDelta = offset;
    }

    // ---- painting ----

    public Image loadImage(String name) {
        return AppContext.resources.getImage(name);
    }

    /** Paints the whole screen: content, soft keys and the open menu. */
    public void paintScreen(Graphics g) {
        if (menuOpen) {
            if (offscreenBuffer == null) {
                paintContent(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                paintSoftkeys(g);
            }
            menuHandler.resetRedraw();
            menuHandler.paint(g, this);
            return;
        }
        // an embedded panel (the list's search field) is painted in its place by the screen it is in
        ChatForm host = embedded ? AppCanvas.getCurrentScreen() : this;
        host.paintContent(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        host.paintSoftkeys(g);
    }

    /** Paints the content area and the header. */
    public void paintContent(Graphics g) {
        paintBackground(g, colors != null ? colors[0] : 0xFFFFFF);
        paintHeader(g);
        paintScrollbar(g);
    }

    public void paintBackground(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundBox != null) {
            backgroundBox.drawCached(0, 0, screenWidth, screenHeight, g);
        } else {
            g.setColor(color);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /** Fills part of the screen with its background colour (items paint on it). */
    public final void fillBackground(Graphics g, int x, int y, int width, int height) {
        g.setColor(colors != null ? colors[0] : 0xFFFFFF);
        g.fillRect(x, y, width, height);
    }

    /** The title bar: the tabs above it when there are some, then the title and subtitle. */
    public void paintHeader(Graphics g) {
        if (title == null || headerHeight <= 0 || !headerShown) {
            return;
        }
        int top = menuModel != null ? menuModel.getTotalHeight() : 0;
        if (top >= headerHeight) {
            return;
        }
        g.setClip(0, top, screenWidth, headerHeight - top);
        g.setColor(colors != null ? colors[12] : 0x2020A0);
        g.fillRect(0, top, screenWidth, headerHeight - top);
        g.setColor(colors != null ? colors[13] : 0xFFFFFF);
        g.setFont(AppConstants2.boldSmallFont);
        int anchor = Graphics.TOP | (AppContext.mirrored ? Graphics.RIGHT : Graphics.LEFT);
        int x = AppContext.mirrored ? screenWidth - 3 : 3;
        g.drawString(title, x, top + 3, anchor);
        if (subtitle != null) {
            g.setFont(AppConstants2.plainSmallFont);
            g.drawString(subtitle, x, top + 3 + fontHeight, anchor);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** The scroll bar at the right edge (left when mirrored), or arrows, when the content scrolls. */
    public void paintScrollbar(Graphics g) {
        if (!canScroll()) {
            return;
        }
        int top = viewTop;
        int height = getViewHeight();
        if (scrollBar == null) {
            scrollBar = new ScrollBar();
        }
        int x = AppContext.mirrored ? itemSpacing : screenWidth;
        scrollBar.paint(g, height, contentExtent, scrollDelta, x, top, colors);
        if (upArrow != null && scrollDelta > 0) {
            g.drawImage(upArrow, x - itemSpacing / 2, top, Graphics.TOP | Graphics.HCENTER);
        }
        if (downArrow != null && scrollDelta < getScrollRange()) {
            g.drawImage(downArrow, x - itemSpacing / 2, top + height, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** The soft key bar with the labels of this screen's keys. */
    public void paintSoftkeys(Graphics g) {
        if (footerHeight <= 0) {
            return;
        }
        paintSoftkeyBars(g);
        String left = null;
        if (leftCommand != null) {
            left = leftCommand.getLabel();
        } else if (leftItem != null) {
            left = leftItem.getLabel();
        } else if (menuHandler.getItemCount() > 0 && ResourceCache.getEntry(AppConstants2.CODE_11) != null) {
            left = ResourceCache.getEntry(AppConstants2.CODE_11).getLabel();
        }
        String right = rightCommand != null ? rightCommand.getLabel() : rightItem != null ? rightItem.getLabel() : null;
        if (AppContext.mirrored) {
            String swap = left;
            left = right;
            right = swap;
        }
        Command center = centerCommand != null ? centerCommand : focusedItem;
        if (left != null) {
            drawSoftkeyLabel(g, leftColumnX, leftCommandY, columnSpan, centerCommandY, left, Graphics.LEFT);
        }
        if (center != null && center.getLabel() != null) {
            drawSoftkeyLabel(g, columnSpan, leftCommandY, screenWidth - 2 * columnSpan, centerCommandY,
                    center.getLabel(), Graphics.HCENTER);
        }
        if (right != null) {
            drawSoftkeyLabel(g, rightMargin, rightTextY, rightTextX, centerTextX, right, Graphics.RIGHT);
        }
    }

    /** The bar under the soft key labels. */
    public static void paintSoftkeyBars(Graphics g) {
        if (footerHeight <= 0) {
            return;
        }
        if (softkeyBar == null) {
            softkeyBar = new GradientBar(0x505050, 0x101010, false);
        }
        g.setClip(0, screenHeight - footerHeight, screenWidth, footerHeight);
        softkeyBar.drawCached(0, screenHeight - footerHeight, screenWidth, footerHeight, g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draws a soft key label in its box, aligned by anchor (LEFT, HCENTER or RIGHT). */
    public static void drawSoftkeyLabel(Graphics g, int x, int y, int width, int height, String label, int anchor) {
        if (label == null) {
            return;
        }
        g.setClip(x, y, width, height);
        g.setFont(AppConstants2.boldSmallFont);
        g.setColor(softkeyHighlighted ? 0xFFCC00 : 0xFFFFFF);
        int textY = y + (height - fontHeight) / 2;
        if ((anchor & Graphics.HCENTER) != 0) {
            g.drawString(label, x + width / 2, textY, Graphics.TOP | Graphics.HCENTER);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            g.drawString(label, x + width - 3, textY, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawString(label, x + 3, textY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Turns the dimming of the screen under menus and message boxes on or off. */
    public static void setPatternEnabled(boolean enabled) {
        patternEnabled = enabled;
    }

    /** Dims what is on the screen with a line pattern, under an open menu or message box. */
    public static void fillBackgroundPolygon(Graphics g) {
        if (!patternEnabled) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x404040);
        for (int y = 0; y < screenHeight; y += 2) {
            g.drawLine(0, y, screenWidth, y);
        }
    }

    /** A button: a rounded box filled with color when focused, outlined otherwise, text centred. */
    public final void drawLabel(Graphics g, int x, int y, int width, int height, String text, boolean focused,
            int color) {
        g.setColor(color);
        if (focused) {
            g.fillRoundRect(x, y, width, height, 6, 6);
        } else {
            g.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
        }
        if (text != null) {
            g.setFont(AppConstants2.boldSmallFont);
            g.setColor(focused ? 0xFFFFFF : color);
            g.drawString(text, x + width / 2, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
