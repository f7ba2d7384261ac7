/*
 * Implements a key-driven list screen that keeps its items in a doubly linked list of FormItem
 * nodes, places them in rows, paints them with a scrolling band and a soft key bar, and turns key
 * presses into focus moves and commands. The list has a fixed top part, a scrolling band that
 * starts at firstScrollItem, and a footer stacked above the soft keys. paint and setCurrentItem
 * run measureLayout and then layout, which set item positions and the band limits viewTop and
 * viewBottom. rebuildCommands merges item, handler and screen commands into three soft keys and a
 * menu list. Overlays, colors, fonts, the shared commands and the single character picker are
 * static and shared by every screen.
 */
package unnamed;

import java.util.Vector;

import com.oz.mobile.libraries.application.AppContext;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen also serves as the CommandHandler of the popups it opens: the context menu and the
 * character picker are built with the owning screen as their handler, so their commands come back
 * through addCommand(Command, FormItem, MenuScreen).
 */
public final class MenuScreen extends Screen implements CommandHandler {
    /**
     * Guards the one-time creation of the shared commands. The first constructor to run builds
     * them and clears the flag. The two-argument constructor builds only five of them, so if it
     * runs first, acceptCommand, closeCommand and hideCommand stay null.
     */
    private static boolean firstInstance = true;
    /**
     * Start of the run of items that digit keys choose from. It takes part in onKeyDown only after
     * setNumberSelectedItem has also set numberSelectEnabled.
     */
    private FormItem numberSelectedItem;
    private boolean numberSelectEnabled = false;
    /**
     * While true, invalidateCommands on this screen does nothing. This keeps menuCommands and its
     * indices intact while a context menu or the character picker is being built.
     */
    private boolean menuOpening = false;
    /**
     * This is the number of items in the main list. addItem refuses items once it reaches limit
     * (500), and trimItems and checkCapacity use the same limit.
     */
    private int count = 0;
    private int limit = 500;
    /**
     * The item that receives keys and commands. Only an item whose isVisible() is true becomes
     * focused, whereas currentItem may also be a focusable item that is not visible and is reached
     * only to scroll the band.
     */
    private FormItem focusedItem;
    /**
     * The navigation anchor. Arrow moves start from here and scrolling follows it, so it can
     * differ from focusedItem while the keys scroll through items that cannot take focus.
     */
    private FormItem currentItem;
    private FormItem firstItem;
    private FormItem lastItem;
    /**
     * The item that init or setHeaderText puts at the top. setHeaderText swaps it in place by
     * inserting the new one before it and then removing it.
     */
    private FormItem headerItem;
    private Object userData;
    private CommandHandler handler;
    /**
     * The number of pixels one arrow press scrolls towards an item outside the band. initResources
     * sets it to the height of defaultFont, and every screen shares it.
     */
    private static int scrollStep;
    /**
     * The first focusable item added. Its posY becomes viewTop, so the scrolling band starts here,
     * and items before it keep fixed positions.
     */
    private FormItem firstScrollItem;
    /**
     * The first non-focusable item of kind 1. Every item from here to lastItem is stacked upwards
     * from the soft key bar, and the band ends just above it.
     */
    private FormItem footerItem;
    /**
     * layout runs only while this is true. addItem, insert, remove, invalidateCommands and
     * dropLeadingItems set it.
     */
    public boolean needsLayout = true;
    private boolean scrollBarVisible = false;
    private boolean scrollBarAllowed = true;
    private boolean reserveScrollBar = false;
    /**
     * init adds a header image item for type 0 and a plain title item for types 1 and 2.
     */
    private int screenType = 0;
    private static short defaultStyle = 0;
    private static String defaultTitle = "E-Mail";
    private static String emailTitle = "E-Mail";
    /**
     * Style 0 draws up and down arrow triangles, and style 1 draws a proportional bar 5 px wide
     * plus a 2 px gap. getScrollBarWidth and paint read it to narrow the content.
     */
    private int scrollBarStyle = 0;
    private static boolean compactMode = false;
    private static int arrowWidth = 10;
    private static int arrowHeight = 6;
    public static int spacing = 2;
    private static short defaultAlignment = 0;
    /**
     * viewTop and viewBottom limit the scrolling band in screen coordinates. A viewTop of -1 means
     * no layout has run yet, and scrollToRange and isRangeVisible do nothing until it becomes 0 or
     * more.
     */
    private int viewTop = -1;
    private int viewBottom = 0;
    /**
     * The number of pixels the band is scrolled. It is subtracted from the posY of focusable items
     * only, so fixed items and footer items never move.
     */
    public int scrollOffset = 0;
    private boolean canScrollDown;
    private boolean scrolled = false;
    private boolean wrapAround = false;
    /**
     * When true, layout centers each row of the band horizontally and centers the band's content
     * vertically. When false, items with layout 3 are centered in their row and items with layout
     * 2 are set against the right edge instead.
     */
    private boolean centerRows = true;
    private boolean rowAlignSet = false;
    private boolean columnAlignSet = false;
    private int backgroundImageId = -1;
    private int backgroundImageOffset = 0;
    private int softKeyTextColor = 0;
    private Vector screenCommands;
    private Command backCommand;
    private int nextCommandPriority;
    private MenuScreen contextMenu;
    /**
     * The merged command list shown by the menu soft key. null means the soft keys are stale, and
     * rebuildCommands(false) rebuilds them only in that case.
     */
    private Vector menuCommands;
    private Command defaultCommand;
    /**
     * screenLevel is initialized before any instance exists, so this starts at 2. That value is at
     * least both handlerLevel (1) and screenLevel (2), so rebuildCommands may take the default
     * command from the handler or from the first screen command.
     */
    private short defaultCommandLevel = MenuScreen.screenLevel;
    private static short screenLevel = 2;
    private static short handlerLevel = 1;
    private Command leftCommand;
    private Command rightCommand;
    private boolean commandsValid;
    private Command middleCommand;
    /**
     * Set by setMiddleCommand. From then on, rebuildCommands and assignSoftKey leave middleCommand
     * alone, and the fire key runs it directly.
     */
    private boolean middleCommandFixed = false;
    private boolean dirty = false;
    /**
     * setTimeout stores a delay here in milliseconds. The first onTick adds the current time to
     * it, turning it into a deadline, and clears timeoutPending.
     */
    private long timeoutAt;
    private boolean timeoutPending = true;
    private boolean shown = false;
    /**
     * Set only by the left and right keys in horizontal navigation mode, and read through
     * getLastKey.
     */
    private int lastKey = -1;
    private FormItem[] itemCache = null;
    private boolean scrolledByKey = false;
    /**
     * A value of -1 means no fixed size. paint uses the fixed size only when both values are set,
     * while getViewWidth and getViewHeight each check their own value.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private boolean alternateBackground = false;
    private boolean showOverlays = true;
    /**
     * In paint, overlays whose rowIndex is below this value are skipped.
     */
    private int overlayMinDistance = 0;
    /**
     * The overlay list is shared by all screens and painted on top of whichever screen is
     * painting. It reuses the items' nextItem and previousItem links, so an overlay cannot be part
     * of a screen's item list at the same time.
     */
    private static FormItem overlayHead = null;
    private static FormItem overlayTail = null;
    private static boolean itemsInitialized;
    private static boolean resourcesInitialized;
    private static int defaultImageId;
    private static int headerImageId = -1;
    private static String ellipsis = "...";
    private static boolean ellipsisKeepsTail;
    private static boolean suppressCommands = false;
    /**
     * Shared by all screens. It keeps menuCommand pending across arrow key presses, so the tab
     * switching in onKeyDown is skipped while the menu command is pending.
     */
    private static Command pendingCommand = null;
    public static Command menuCommand;
    public static Command okCommand;
    public static Command returnCommand;
    public static Command quitCommand;
    public static Command confirmCommand;
    public static Command acceptCommand;
    public static Command exitCommand;
    public static Command closeCommand;
    public static Command hideCommand;
    public static Command nextCommand;
    public static Command previousCommand;
    public static Command moreCommand;
    public static Command yesCommand;
    public static Command noCommand;
    public static Command okScreenCommand;
    public static Command dismissCommand;
    /**
     * Has an empty label. onTick passes it to executeCommand when the timeout set by setTimeout
     * runs out.
     */
    private static Command timeoutCommand;
    /**
     * A one-shot flag. addCommand(Command, FormItem, MenuScreen) keeps the context menu reference
     * only when this is set, and then always clears it.
     */
    public static boolean keepContextMenu = false;
    public static int foregroundColor = 0;
    public static int backgroundColor = 16777215;
    public static int textBackgroundColor = 16777215;
    public static int textColor = 0;
    public static int highlightBackgroundColor = 14737632;
    public static int highlightTextColor = 0;
    public static int selectedBackgroundColor = 16777215;
    public static int selectedBorderColor = 10855845;
    public static int accentColor = 16777215;
    private static int alternateBackgroundColor = 16777215;
    private static int scrollBarBorderColor = 3355443;
    public static int titleColor = 128;
    public static int titleBackgroundColor = 14737632;
    public static int headerColor = 128;
    public static int headerBackgroundColor = 14737632;
    public static int scrollThumbColor = 2105599;
    public static int disabledColor = 8421504;
    public static int linkColor = 8421504;
    public static int linkBackgroundColor = 0;
    /**
     * Copied from backgroundColor once, when the class is initialized. Later changes to
     * backgroundColor do not reach it.
     */
    public static int shadowColor = MenuScreen.backgroundColor;
    private static int softKeyShadowColor = 0;
    private static int softKeyBackgroundColor = 14737632;
    public static int linkHighlightColor = 2105504;
    private static int softKeyBorderColor = 10855845;
    public static int separatorColor = 0;
    public static int borderShadowColor = 10855845;
    public static Font smallFont;
    public static Font softKeyFont;
    public static Font inputFont;
    private static Font boldSoftKeyFont;
    public static Font defaultFont;
    public static Font titleFont;
    public static Font headerFont;
    public static Font linkFont;
    /**
     * The summed height of the rows that end in a focusable item. measureLayout and layout compare
     * it with the band height to decide whether a scroll bar is needed.
     */
    private int contentHeight = 0;
    /**
     * Set by onKeyDown. onKeyUp ignores a release that comes less than 250 ms after it.
     */
    private long lastKeyTime = 0L;
    private boolean isContextMenu = false;
    /**
     * paint holds this monitor while drawing, so code that changes the item list can synchronize
     * on it to avoid painting a half-linked list.
     */
    public final Object lock = new Object();
    public boolean hidden = false;
    public boolean softKeysHidden = false;
    public boolean boldRightSoftKey = false;
    public boolean horizontalNavigation = false;
    /**
     * The one open character picker, shared by all screens. isCharPickerOpen tests it for null,
     * and closeCharPicker clears it.
     */
    private static MenuScreen charPicker;
    public MenuScreen pickerOwner;
    public ItemFactory pickerTarget;
    /**
     * The character set that showCharPicker uses for charset 0. It also stands in for any custom
     * set that is still null.
     */
    public static char[] symbols = {'.', ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%',
            '*', '=', '<', '>', '\ufffd', '\ufffd', '$', '\ufffd', '\ufffd', '[', ']', '{', '}', '\\', '~', '^',
            '\ufffd', '\ufffd', '\ufffd', '#', '|'};
    public static char[] customSymbols = null;
    public static char[] customLetters = null;
    public static char[] customDigits = null;

    /**
     * Runs neither the shared setup nor init, so handler and screenCommands stay null and no
     * header item is added.
     */
    protected MenuScreen() {
    }

    /**
     * Creates the shared commands and resources on first use, then runs init with the header image
     * allowed. Because firstInstance and resourcesInitialized are static, later screens reuse the
     * same Command objects, so identity checks such as command == okCommand hold across screens.
     */
    public MenuScreen(CommandHandler handler) {
        if (firstInstance) {
            okCommand = new Command(Strings.getString(47), 4, 1);
            exitCommand = new Command(Strings.getString(40), 7, 9);
            returnCommand = new Command(Strings.getString(39), 2, 1);
            confirmCommand = new Command(Strings.getString(44), 4, 1);
            acceptCommand = new Command(Strings.getString(46), 4, 1);
            quitCommand = new Command(Strings.getString(65), 7, 14);
            closeCommand = new Command(Strings.getString(42), 7, 15);
            hideCommand = new Command(Strings.getString(43), 7, 16);
            firstInstance = false;
        }
        if (!resourcesInitialized) {
            initResources(false);
        }
        if (!itemsInitialized) {
            ItemFactory.initStatics();
            itemsInitialized = true;
        }
        init(handler, true);
    }

    /**
     * Same as the one-argument constructor, except that it builds only five of the shared commands
     * on first use and never adds the header image item. The flag argument plays no part.
     */
    public MenuScreen(CommandHandler handler, boolean flag) {
        if (firstInstance) {
            okCommand = new Command(Strings.getString(47), 4, 1);
            exitCommand = new Command(Strings.getString(40), 7, 9);
            returnCommand = new Command(Strings.getString(39), 2, 1);
            confirmCommand = new Command(Strings.getString(44), 4, 1);
            quitCommand = new Command(Strings.getString(65), 7, 14);
            firstInstance = false;
        }
        if (!resourcesInitialized) {
            initResources(false);
        }
        if (!itemsInitialized) {
            ItemFactory.initStatics();
            itemsInitialized = true;
        }
        init(handler, false);
    }

    /**
     * Adds the optional top item before any other item, so it becomes firstItem, and starts
     * command priorities at 1. With screenType 0, the header image is added only when
     * headerImageId is set and showHeaderImage is true; types 1 and 2 get a plain item with
     * emailTitle instead.
     */
    private void init(CommandHandler handler, boolean showHeaderImage) {
        this.handler = handler;
        backgroundImageId = defaultImageId;
        if (screenType == 0) {
            if (headerImageId != -1 && showHeaderImage) {
                headerItem = ItemFactory.createImageItemWithFlag(this, headerImageId, null, false);
                addItem(headerItem, true);
            }
        } else if (screenType == 1 || screenType == 2) {
            addItem(ItemFactory.createPlain(this, emailTitle), true);
        }
        screenCommands = new Vector();
        nextCommandPriority = 1;
    }

    /**
     * Pass -1 for either size to fall back to the screen's own size. paint uses the fixed
     * size only when both values are set.
     */
    public final void setFixedSize(int width, int height) {
        this.fixedWidth = width;
        this.fixedHeight = height;
    }

    /**
     * getViewWidth and paint follow the same rule: a fixed height set with setFixedSize wins over
     * the screen's content height.
     */
    public final int getViewHeight() {
        if (fixedHeight != -1) {
            return fixedHeight;
        }
        return super.getContentHeight();
    }

    /**
     * Turning centering on also clears the row and column alignment flags. Turning it off leaves
     * them as they are.
     */
    public final void setCenterRows(boolean centerRows) {
        this.centerRows = centerRows;
        if (this.centerRows) {
            rowAlignSet = false;
            columnAlignSet = false;
        }
    }

    public final void setWrapAround(boolean wrapAround) {
        this.wrapAround = wrapAround;
    }

    /**
     * This also turns digit selection on for good, since no shown code clears numberSelectEnabled.
     */
    public final void setNumberSelectedItem(FormItem item) {
        this.numberSelectedItem = item;
        numberSelectEnabled = true;
    }

    public final Object getUserData() {
        return userData;
    }

    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Forgets the whole list by dropping the references only. The old items keep their own links,
     * count restarts at 0, the background image is cleared, and headerItem is kept, so the next
     * addItem starts a new list.
     */
    public final void clearItems() {
        backgroundImageId = -1;
        firstScrollItem = null;
        footerItem = null;
        currentItem = null;
        focusedItem = null;
        lastItem = null;
        firstItem = null;
        count = 0;
    }

    public final void hideOverlays(boolean flag) {
        showOverlays = false;
    }

    public final void setOverlayMinDistance(int distance) {
        overlayMinDistance = 4;
    }

    public final void clearBackgroundImage() {
        backgroundImageId = -1;
    }

    /**
     * A null array is ignored. Each element goes through addItem in order, so the limit and the
     * footer and band rules apply one item at a time.
     */
    public final void addItems(FormItem[] items, boolean notify) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            addItem(items[i], notify);
        }
    }

    public final void addItem(FormItem item) {
        addItem(item, true);
    }

    /**
     * Insertion rules are as follows. The first item starts the list. A focusable item goes just
     * before the footer once a footer exists, so the scrolling band stays contiguous. Everything
     * else is appended at the end. When the list is full at limit, the item is silently ignored.
     */
    public final void addItem(FormItem item, boolean notify) {
        if (count >= limit) {
            return;
        }
        // The first item that is focusable or visible becomes the navigation anchor.
        if (currentItem == null && (item.isFocusable() || item.isVisible())) {
            currentItem = item;
        }
        // Only the first non-focusable item of kind 1 can start the footer. Otherwise, the first
        // focusable item marks the start of the scrolling band.
        if (footerItem == null && !item.isFocusable() && item.getKind() == 1) {
            footerItem = item;
        } else if (firstScrollItem == null && item.isFocusable()) {
            firstScrollItem = item;
        }
        if (lastItem == null) {
            lastItem = item;
            firstItem = item;
        } else if (item.isFocusable() && footerItem != null) {
            // scrollable items go in front of the footer
            FormItem beforeFooter;
            // When the footer is the first item in the list, the new item becomes the new
            // firstItem ahead of it.
            if ((beforeFooter = footerItem.previousItem) == null) {
                item.nextItem = firstItem;
                firstItem.previousItem = item;
                firstItem = item;
            } else {
                beforeFooter.nextItem = item;
                item.previousItem = beforeFooter;
                item.nextItem = footerItem;
                footerItem.previousItem = item;
            }
        } else {
            lastItem.nextItem = item;
            item.previousItem = lastItem;
            lastItem = item;
        }
        count++;
        // A pressed item with a timeout asks for a repaint after that timeout when no repaint is
        // pending (pendingDelay of 0 or less) or when it is sooner. For example, with pendingDelay
        // 500 and an item timeout of 200, scheduleRepaint(200) is called.
        if (item.isPressed() && (item.getTimeout() < pendingDelay || pendingDelay <= 0)) {
            scheduleRepaint(item.getTimeout());
        }
        // Without notify, the item is only linked in. Focus, the command reset and the relayout
        // flag are left for a later call.
        if (notify) {
            if (focusedItem == null && item.isVisible()) {
                focusedItem = item;
                invalidateCommands();
            }
            needsLayout = true;
        }
    }

    /**
     * Compares each linked item with equals, from firstItem to the end. An item that is not linked
     * in, or a null argument, gives false.
     */
    public final boolean containsItem(FormItem item) {
        boolean found = false;
        for (FormItem other = firstItem; other != null; other = other.nextItem) {
            if (other.equals(item)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Links item directly in front of before, which must be in the list and must not be null. The
     * footer and the band start move to the new item only when it belongs to that part, and
     * lastItem never changes because before stays behind the new item. itemChanged with notify
     * true then lets the handler drop its commands for the item and repaints.
     */
    public final void insert(FormItem item, FormItem before) {
        item.nextItem = before;
        item.previousItem = before.previousItem;
        if (before.previousItem != null) {
            before.previousItem.nextItem = item;
        }
        before.previousItem = item;
        if (before == firstItem) {
            firstItem = item;
        }
        if (before == footerItem && !item.isFocusable()) {
            footerItem = item;
        }
        if (before == firstScrollItem && item.isFocusable()) {
            firstScrollItem = item;
        }
        count++;
        needsLayout = true;
        itemChanged(item, true);
    }

    /**
     * Walks index steps from firstItem; an index past the end returns null and changes nothing.
     * The replacement takes over old's links in both directions, and becomes firstItem when old
     * was first. old is returned with its own links untouched, and count stays the same because
     * one item goes in for one out.
     */
    public final FormItem replace(int index, FormItem replacement) {
        int i = 0;
        FormItem old;
        for (old = firstItem; i != index && old != null; old = old.nextItem, i++) {
        }
        if (old == null) {
            return null;
        }
        replacement.previousItem = old.previousItem;
        replacement.nextItem = old.nextItem;
        if (old.previousItem != null) {
            old.previousItem.nextItem = replacement;
        }
        if (old.nextItem != null) {
            old.nextItem.previousItem = replacement;
        }
        if (old == firstItem) {
            firstItem = replacement;
        }
        if (old.nextItem != null) {
            if (old.nextItem == footerItem && !replacement.isFocusable()) {
                footerItem = replacement;
            }
            if (old.nextItem == firstScrollItem && replacement.isFocusable()) {
                firstScrollItem = replacement;
            }
        }
        return old;
    }

    /**
     * Unlinks item and moves every pointer that referred to it. currentItem and focusedItem go to
     * the next item, or to the previous one at the end. The neighbor that is notified afterwards
     * is the previous item when there is one. For example, with A, B, C and focus on B, removing B
     * moves focus to C and notifies A. count is decremented without checking that item was in the
     * list.
     */
    public final void remove(FormItem item) {
        if (item == null) {
            return;
        }
        count--;
        FormItem target = null;
        if (item.nextItem != null) {
            item.nextItem.previousItem = item.previousItem;
            target = item.nextItem;
        }
        if (item.previousItem != null) {
            item.previousItem.nextItem = item.nextItem;
            target = item.previousItem;
        }
        if (footerItem == item) {
            footerItem = item.nextItem;
        }
        if (firstItem == item) {
            firstItem = item.nextItem;
        }
        if (firstScrollItem == item) {
            if (item.nextItem != null && item.nextItem.isFocusable()) {
                firstScrollItem = item.nextItem;
            } else {
                firstScrollItem = null;
            }
        }
        if (lastItem == item) {
            lastItem = item.previousItem;
        }
        if (currentItem == item) {
            if (item.nextItem != null) {
                currentItem = item.nextItem;
            } else {
                currentItem = item.previousItem;
            }
        }
        if (focusedItem == item) {
            if (item.nextItem != null) {
                focusedItem = item.nextItem;
            } else {
                focusedItem = item.previousItem;
            }
        }
        item.nextItem = null;
        item.previousItem = null;
        // Siblings in the same layout group are spliced together so that group highlighting in
        // paint keeps working.
        FormItem savedPrev = item.leftNeighbor;
        FormItem savedNext = item.rightNeighbor;
        if (savedPrev != null) {
            savedPrev.rightNeighbor = savedNext;
        }
        if (savedNext != null) {
            savedNext.leftNeighbor = savedPrev;
        }
        item.leftNeighbor = null;
        item.rightNeighbor = null;
        if (target == null) {
            target = firstItem;
        }
        if (target != null) {
            needsLayout = true;
            itemChanged(target, false);
        }
    }

    /**
     * Returns true when extra more items still fit under the limit, 500 by default. For example,
     * with count 498 and extra 2 this returns true, and with extra 3 it returns false.
     */
    public final boolean checkCapacity(int extra) {
        if (count + extra <= limit) {
            return true;
        }
        return false;
    }

    /**
     * Drops whole rows from the start of the band until count plus extra fits the limit. For
     * example, with count 500, limit 500 and extra 3, at least three items go, and more if the
     * third one ends in the middle of a row. A row ends at an item that is highlighted or active,
     * which is the same rule layout uses. The removed height is passed on so that scrollOffset can
     * shift up by that much.
     */
    public final void trimItems(int extra) {
        if (this.firstScrollItem == null) {
            return;
        }
        int toRemove = count + extra - limit;
        FormItem item = this.firstScrollItem;
        int removedHeight = 0;
        int rowHeight = 0;
        int removed;
        for (removed = 0; removed < toRemove; removed++) {
            int itemHeight;
            // rowHeight keeps the tallest item of the row being removed. An active item always
            // sets it, because it fills the row by itself.
            if ((itemHeight = item.getMinHeight()) > rowHeight || item.isActive()) {
                rowHeight = itemHeight;
            }
            // A highlighted or active item closes its row, so that row's height is added to
            // removedHeight and the next row starts from 0.
            if (item.isHighlighted() || item.isActive()) {
                removedHeight += rowHeight;
                rowHeight = 0;
            }
            // Reaching the end of the band, either the end of the list or the first non-focusable
            // item, drops the whole band. The +1 counts the item just passed, because removed has
            // not been incremented for it yet.
            if ((item = item.nextItem) == null || !item.isFocusable()) {
                count -= removed + 1;
                dropLeadingItems(item, removedHeight);
                return;
            }
        }
        // finish the row that was cut into
        while (!item.isHighlighted() && !item.isActive()) {
            int itemHeight;
            if ((itemHeight = item.getMinHeight()) > rowHeight) {
                rowHeight = itemHeight;
            }
            item = item.nextItem;
            removed++;
            if (item == null || !item.isFocusable()) {
                count -= removed;
                dropLeadingItems(item, removedHeight);
                return;
            }
        }
        // A highlighted item that closes the row is removed together with it, and the row's height
        // is counted.
        if (item.isHighlighted()) {
            removedHeight += rowHeight;
            item = item.nextItem;
            removed++;
            if (item == null || !item.isFocusable()) {
                count -= removed;
                dropLeadingItems(item, removedHeight);
                return;
            }
        }
        count -= removed;
        dropLeadingItems(item, removedHeight);
    }

    /**
     * This splices newFirst in where the old first scroll item was and shifts scrollOffset up by
     * the removed height, clamping at 0. When newFirst is null, the item before the old first
     * scroll item becomes the last item.
     */
    private void dropLeadingItems(FormItem newFirst, int removedHeight) {
        if (this.firstItem == firstScrollItem) {
            this.firstItem = newFirst;
        }
        FormItem before;
        if ((before = firstScrollItem.previousItem) != null) {
            before.nextItem = newFirst;
        }
        if (newFirst != null) {
            newFirst.previousItem = before;
        } else {
            lastItem = before;
        }
        firstScrollItem = newFirst;
        if (removedHeight < scrollOffset) {
            scrollOffset -= removedHeight;
        } else {
            scrollOffset = 0;
        }
        needsLayout = true;
    }

    /**
     * Passing null clears focus after calling onShow on the item that loses focus. An item whose
     * isVisible() is false is ignored. Otherwise, the old item gets onShow, the new one gets
     * onSelect(-2), the same code as the forward arrow key, and setCurrentItem lays out and
     * scrolls it into the band.
     */
    public final void setFocusedItem(FormItem item) {
        if (item == null) {
            if (this.focusedItem != null) {
                this.focusedItem.onShow();
            }
            this.focusedItem = null;
            return;
        }
        if (item.isVisible()) {
            if (this.focusedItem != null) {
                this.focusedItem.onShow();
            }
            this.focusedItem = item;
            currentItem = item;
            item.onSelect(-2);
            setCurrentItem(this.focusedItem, true);
        }
    }

    public final void setCurrentItem(FormItem item) {
        setCurrentItem(item, true);
    }

    /**
     * Layout runs twice. measureLayout first decides whether a scroll bar is needed, and then
     * layout places the items in the width left over. For example, with arrow style and arrowWidth
     * 10, the inset is 12 + 2 = 14 px. Only focusable items are scrolled into view, since fixed
     * items are always on screen.
     */
    public final void setCurrentItem(FormItem item, boolean focus) {
        if (item != null) {
            this.currentItem = item;
            if (item.isVisible() && focus) {
                focusedItem = item;
            }
            int inset = 0;
            measureLayout(getViewWidth(), getViewHeight());
            if (scrollBarVisible) {
                inset = getScrollBarWidth() + 2;
            }
            layout(getViewWidth() - inset, getViewHeight());
            if (item.isFocusable()) {
                scrollToRange(item.posY, item.posY + item.getMinHeight());
            }
        }
    }

    public final FormItem getFocusedItem() {
        return focusedItem;
    }

    public final FormItem getFirstItem() {
        return firstItem;
    }

    public final FormItem getLastItem() {
        return lastItem;
    }

    public final void setLastItem(FormItem item) {
        this.lastItem = item;
    }

    public final FormItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The soft key bar height and the row height for a font, with a minimum of 18 px. A font
     * height of 12 gives max(15, 18) = 18, and a height of 20 gives 23.
     */
    public static int getRowHeight(Font font) {
        return Math.max(font.getHeight() + 3, 18);
    }

    public final void setBackgroundImageId(int imageId) {
        this.backgroundImageId = imageId;
    }

    public final void setBackgroundImageOffset(int offset) {
        backgroundImageOffset = 11;
    }

    /**
     * Builds an image item with image 1003 and text. An existing header is replaced in place by
     * inserting the new one before it and removing the old one. Otherwise the new header goes
     * before firstItem, or becomes the only item of an empty list.
     */
    public final void setHeaderText(int id, String text, int style) {
        ItemFactory header = ItemFactory.createImageItemWithFlag(this, 1003, text, false);
        if (headerItem != null) {
            insert(header, headerItem);
            remove(headerItem);
        } else if (firstItem != null) {
            insert(header, firstItem);
        } else {
            addItem(header, true);
        }
        headerItem = header;
    }

    public final FormItem getHeaderItem() {
        return headerItem;
    }

    /**
     * millis is a delay, not a deadline. onTick adds the current time on its first run, and a
     * value of 0 turns the timeout off. The 500 ms repaint keeps ticks coming so that the deadline
     * is checked.
     */
    public final void setTimeout(int millis) {
        timeoutPending = true;
        timeoutAt = millis;
        if (millis != 0) {
            scheduleRepaint(500);
        }
    }

    /**
     * The first 100 commands are appended. After that, each new command is inserted at index 99.
     * For example, with 100 commands present, the new one lands at index 99 and the former last
     * command moves to index 100.
     */
    public final Command addCommand(Command command) {
        if (99 >= screenCommands.size()) {
            screenCommands.addElement(command);
        } else {
            screenCommands.insertElementAt(command, 99);
        }
        invalidateCommands();
        return command;
    }

    /**
     * The back command becomes the right soft key, or it goes into the menu list when the focused
     * item has its own default command.
     */
    public final Command setBackCommand(Command command) {
        this.backCommand = command;
        invalidateCommands();
        return command;
    }

    public final Command createCommand(String label) {
        return createCommand(label, 1);
    }

    /**
     * Every create method takes the next priority, so commands made on one screen are ordered by
     * creation. This one uses Command.SCREEN with a short and a long label, and the long label is
     * what the context menu shows.
     */
    public final Command createCommand(String shortLabel, String longLabel) {
        return new Command(shortLabel, longLabel, Command.SCREEN, nextCommandPriority++);
    }

    public final Command createCommand(int textId) {
        return createCommand(textId, 1);
    }

    /**
     * Type 8 is Command.ITEM, which marks commands that apply to an item.
     */
    public final Command createItemCommand(String label) {
        return createCommand(label, 8);
    }

    public final Command createItemCommand(int textId) {
        return createCommand(textId, 8);
    }

    /**
     * Type 2 is Command.BACK.
     */
    public final Command createBackCommand(int textId) {
        return createCommand(textId, 2);
    }

    public final void setMiddleCommand(Command command) {
        this.middleCommand = command;
        middleCommandFixed = true;
        invalidateCommands();
    }

    /**
     * Draws in this order: background, items, soft key bar, scroll arrows or bar, and overlays.
     * Everything is drawn under lock. An empty list stops after the background, so no soft keys
     * are drawn for it.
     */
    public final void paint(Graphics graphics) {
        if (hidden) {
            return;
        }
        synchronized (lock) {
            // A screen with fixedLayout, such as the context menu or the character picker, is
            // drawn as a framed box inside its margins. The clip and the translation move the
            // origin to the box's corner.
            if (fixedLayout) {
                graphics.setColor(foregroundColor);
                graphics.drawRect(marginLeft - 1, marginTop - 1, this.contentWidth + 1, super.contentHeight + 1);
                graphics.setClip(marginLeft, marginTop, this.contentWidth, super.contentHeight);
                graphics.translate(marginLeft, marginTop);
            }
            int width;
            int height;
            if (fixedWidth != -1 && fixedHeight != -1) {
                width = fixedWidth;
                height = fixedHeight;
            } else {
                width = graphics.getClipWidth();
                height = graphics.getClipHeight();
            }
            int contentWidth = width;
            graphics.setClip(0, 0, width, height);
            setBackgroundColor(graphics);
            if (fixedLayout) {
                graphics.fillRect(0, 0, this.contentWidth, super.contentHeight);
            } else {
                graphics.setClip(0, 0, width, height);
                graphics.fillRect(0, 0, width, height);
            }
            graphics.setColor(foregroundColor);
            if (backgroundImageId != -1) {
                graphics.drawImage(ChatTextUtil.getIcon(backgroundImageId), width / 2, height / 2 + backgroundImageOffset, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (count <= 0) {
                return;
            }
            measureLayout(contentWidth, height);
            if (scrollBarStyle == 1) {
                // This narrows the content to leave room for the scroll bar. For example, at width
                // 176 the bar style leaves 176 - 9 = 167 px, and the arrow style with arrowWidth
                // 10 leaves 162 px.
                contentWidth = scrollBarVisible ? width - 5 - 2 - 2 : width;
            } else if (scrollBarStyle == 0) {
                contentWidth = scrollBarVisible ? width - arrowWidth - 2 - 2 : width;
            }
            int scrollTop = -1;
            int scrollBottom = -1;
            layout(contentWidth, height);
            FormItem item = firstItem;
            while (item != null) {
                boolean scrollable;
                // Focusable items are drawn shifted by scrollOffset and clipped to the band.
                // scrollTop and scrollBottom collect the band's extent on screen for the scroll
                // bar thumb.
                if (scrollable = item.isFocusable()) {
                    if (scrollTop == -1) {
                        scrollTop = item.posY - scrollOffset;
                    }
                    scrollBottom = item.posY - scrollOffset + item.getPreferredHeight();
                }
                int x = item.posX;
                int y = scrollable ? item.posY - scrollOffset : item.posY;
                if (!isInView(item, width, height)) {
                    item = item.nextItem;
                    continue;
                }
                if (scrollable) {
                    graphics.clipRect(0, viewTop, contentWidth, viewBottom - viewTop + 1);
                } else {
                    graphics.setClip(0, 0, width, height);
                }
                graphics.translate(x, y);
                boolean highlighted;
                // An item is drawn highlighted when it has focus, or when the focused item is
                // linked to it through the leftNeighbor and rightNeighbor chains.
                if (!(highlighted = focusedItem == item) && (item.leftNeighbor != null || item.rightNeighbor != null)) {
                    // items laid out together are highlighted with the focused one
                    boolean linked = false;
                    for (FormItem other = item.leftNeighbor; other != null && !linked; other = other.leftNeighbor) {
                        if (focusedItem == other) {
                            linked = true;
                        }
                    }
                    for (FormItem other = item.rightNeighbor; other != null && !linked; other = other.rightNeighbor) {
                        if (focusedItem == other) {
                            linked = true;
                        }
                    }
                    highlighted = linked;
                }
                item.paintItem(graphics, highlighted, false);
                graphics.translate(-x, -y);
                item = item.nextItem;
            }
            graphics.setClip(0, 0, width, height);
            // For a popup, the soft key bar is drawn across the full canvas outside the box.
            // Drawing then moves back into the box for the scroll indicators.
            if (fixedLayout) {
                graphics.translate(-marginLeft, -marginTop);
                int screenWidth = DisplayManager.getCanvas().getWidth();
                int screenHeight = DisplayManager.getCanvas().getHeight();
                graphics.setClip(0, 0, screenWidth, screenHeight);
                height = screenHeight;
                width = screenWidth;
            }
            // rebuildCommands(false) rebuilds only when menuCommands is null, so painting does not
            // throw away commands that are already set. The middle label uses the bold font unless
            // boldRightSoftKey gives the bold font to the right label instead.
            if (!softKeysHidden) {
                Font font = graphics.getFont();
                graphics.setFont(softKeyFont);
                rebuildCommands(false);
                int barHeight = getRowHeight(softKeyFont);
                graphics.setColor(softKeyBackgroundColor);
                graphics.fillRect(0, height - barHeight + 1, width, barHeight);
                graphics.setColor(softKeyBorderColor);
                graphics.drawLine(0, height - barHeight, width, height - barHeight);
                graphics.setColor(softKeyTextColor);
                Command left;
                if ((left = this.leftCommand) != null) {
                    graphics.drawString(left.getLabel(), 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                Command right;
                if ((right = this.rightCommand) != null) {
                    if (boldRightSoftKey) {
                        graphics.setFont(boldSoftKeyFont);
                    }
                    graphics.drawString(right.getLabel(), width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (!boldRightSoftKey) {
                    graphics.setFont(boldSoftKeyFont);
                } else {
                    graphics.setFont(softKeyFont);
                }
                Command middle;
                if ((middle = this.middleCommand) != null) {
                    graphics.drawString(middle.getLabel(), width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
                graphics.setFont(font);
            }
            if (fixedLayout) {
                graphics.translate(marginLeft, marginTop);
                graphics.setClip(0, 0, this.contentWidth, super.contentHeight);
                width = graphics.getClipWidth();
                height = graphics.getClipHeight();
            }
            // The up arrow sits 2 px below viewTop and the down arrow ends 2 px above viewBottom,
            // both at the right edge inside the width left for the bar.
            int arrowX = width - arrowWidth - 2;
            if (scrollBarStyle == 0) {
                if (scrollOffset > 0) {
                    // The up arrow appears whenever the content is scrolled at all, at the top of
                    // the band (a chat's lines are not focusable, so it may have no first scroll
                    // item). The down arrow follows canScrollDown.
                    drawScrollArrow(graphics, arrowX, this.viewTop + 2, true);
                }
                if (canScrollDown) {
                    drawScrollArrow(graphics, arrowX, this.viewBottom - arrowWidth - 2, false);
                }
            } else if (scrollBarVisible) {
                boolean withArrows = false;
                int top = this.viewTop;
                int bottom = this.viewBottom;
                int barX = width - 5 - 2;
                setBackgroundColor(graphics);
                graphics.setColor(foregroundColor);
                int arrowSpace = withArrows ? 3 : 0;
                top += 2;
                bottom--;
                int contentBottom = scrollBottom - (arrowSpace + 3);
                int contentTop = scrollTop + arrowSpace;
                int trackHeight;
                int thumbHeight = (trackHeight = bottom - top - (arrowSpace << 1) - (withArrows ? 1 : 0)) * trackHeight
                        / (contentBottom - contentTop) - (withArrows ? 1 : 0);
                int thumbY;
                if ((thumbY = top + (bottom - top - arrowSpace) * scrollOffset / (contentBottom - contentTop) + arrowSpace)
                        + thumbHeight >= bottom - 1) {
                    thumbHeight = bottom - thumbY - 1 * (arrowSpace + 1);
                }
                if (withArrows) {
                    graphics.drawLine(barX + 2, top - 1, barX + 3, top - 1);
                    graphics.drawLine(barX + 1, top, barX + 4, top);
                    graphics.drawLine(barX, top + 1, barX + 5, top + 1);
                    graphics.drawLine(barX, bottom - 3, barX + 5, bottom - 3);
                    graphics.drawLine(barX + 1, bottom - 2, barX + 4, bottom - 2);
                    graphics.drawLine(barX + 2, bottom - 1, barX + 3, bottom - 1);
                }
                graphics.setColor(scrollThumbColor);
                graphics.fillRect(barX + 1, thumbY, 4, thumbHeight);
                graphics.setColor(scrollBarBorderColor);
                graphics.drawRect(barX, top + arrowSpace - 1, 5, trackHeight);
            }
            // Overlays are placed in full screen coordinates, so any translation left from the
            // popup or the scroll bar is undone first.
            graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
            graphics.setClip(0, 0, width, height);
            if (showOverlays && !fixedLayout) {
                FormItem overlay = overlayHead;
                while (overlay != null) {
                    if (overlay.rowIndex < overlayMinDistance) {
                        overlay = overlay.nextItem;
                        continue;
                    }
                    graphics.setColor(65280);
                    int x = overlay.posX;
                    int y = overlay.posY;
                    // negative positions are offsets from the right or bottom edge
                    if (x < 0) {
                        if (x == Integer.MIN_VALUE) {
                            x = width - overlay.getMinWidth();
                        } else {
                            x = x + width - overlay.getMinWidth();
                        }
                    }
                    if (y < 0) {
                        if (y == Integer.MIN_VALUE) {
                            y = height - overlay.getMinHeight();
                        } else {
                            y = y + height - overlay.getMinHeight();
                        }
                    }
                    graphics.translate(x, y);
                    overlay.paintItem(graphics, focusedItem == overlay, false);
                    graphics.translate(-x, -y);
                    overlay = overlay.nextItem;
                }
            }
        }
    }

    /**
     * A non-focusable item counts as shown when its x is inside the width or its y is inside the
     * height. A focusable item counts when its scrolled box overlaps the band. For example, with a
     * band from 20 to 180, posY 300, scrollOffset 150 and height 20, the top is 150, and 150 + 20
     * > 20 and 150 < 180 give true.
     */
    private boolean isInView(FormItem item, int width, int height) {
        if (item == null) {
            return false;
        }
        boolean visible;
        if (!item.isFocusable()) {
            visible = item.posX < width || item.posY < height;
        } else {
            int top;
            visible = (top = item.posY - scrollOffset) + item.getMinHeight() > viewTop && top < viewBottom;
        }
        return visible;
    }

    /**
     * Keys go through these stages in turn, and each one may consume the key: horizontal-mode left
     * and right, account tab switching, the focused item, soft key commands or the context menu,
     * digit selection, letter search on text entries, and arrow navigation. Codes -1 and -3 move
     * backwards and -2 and -4 move forwards, -6 and -7 are the left and right soft keys, and -5 is
     * the fire key.
     */
    public final synchronized void onKeyDown(int keyCode) {
        // In horizontal navigation mode, left and right do not move focus. They record lastKey,
        // let the handler drop commands for the focused item, rebuild the soft keys and repaint.
        if (horizontalNavigation && (keyCode == -3 || keyCode == -4)) {
            lastKey = keyCode;
            if (TouchState.enabled) {
                TouchState.current.consumed = true;
            }
            handler.removeCommands(this.focusedItem);
            rebuildCommands(true);
            repaint();
            return;
        }
        // While the engine resets for another network, all other keys are dropped.
        if (ImMidlet.resetting) {
            return;
        }
        // left and right switch to the previous or next enabled account
        if (ImMidlet.tabsEnabled && pendingCommand != menuCommand && ImMidlet.instance.contactScreen != null
                && ImMidlet.instance.contactScreen.loaded) {
            if (keyCode == -3) {
                if (NetworkConfig.getProviderCount() > 1) {
                    // Adding the array length keeps start - step non-negative before the modulo.
                    // For example, with 3 networks and setting 0, start is 3 and the first step
                    // gives index 2. If no network with a group set is found within length - 1
                    // steps, the key falls through to normal handling.
                    int start = NetworkConfig.getIntSetting((short) 106) + NetworkConfig.networkNames.length;
                    int step = 1;
                    int index = 0;
                    for (; step < NetworkConfig.networkNames.length; step++) {
                        index = (start - step) % NetworkConfig.networkNames.length;
                        if (NetworkConfig.isGroupSetFor(NetworkConfig.networkNames[index])) {
                            break;
                        }
                    }
                    if (step < NetworkConfig.networkNames.length) {
                        ImMidlet.tabsEnabled = true;
                        ProgressBarItem.direction = 1;
                        ImMidlet.instance.contactScreen.closeSession(NetworkConfig.getStringSetting((short) 0));
                        ImMidlet.instance.showConversation(NetworkConfig.networkNames[index], false);
                        return;
                    }
                }
            } else if (keyCode == -4 && NetworkConfig.getProviderCount() > 1) {
                // For example, with 3 networks and setting 2, the first step gives index (2 + 1) %
                // 3 = 0.
                int start = NetworkConfig.getIntSetting((short) 106);
                int step = 1;
                int index = 0;
                for (; step < NetworkConfig.networkNames.length; step++) {
                    index = (start + step) % NetworkConfig.networkNames.length;
                    if (NetworkConfig.isGroupSetFor(NetworkConfig.networkNames[index])) {
                        break;
                    }
                }
                if (step < NetworkConfig.networkNames.length) {
                    ProgressBarItem.direction = 2;
                    ImMidlet.instance.contactScreen.closeSession(NetworkConfig.getStringSetting((short) 0));
                    ImMidlet.instance.showConversation(NetworkConfig.networkNames[index], false);
                    return;
                }
            }
        }
        boolean handled = false;
        // onKeyUp measures its 250 ms gap from this time.
        lastKeyTime = System.currentTimeMillis();
        if (this.focusedItem != null) {
            handled = this.focusedItem.handleKey(keyCode);
        }
        if (!handled) {
            // Any key except an arrow clears a pending command. An arrow also clears it unless the
            // pending command is the menu command.
            if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 || pendingCommand != menuCommand) {
                pendingCommand = null;
            }
            rebuildCommands(true);
            // The soft key codes pick the command shown on that key. The fire key uses the fixed
            // middle command, or else the default command, but only while the menu list is not
            // empty.
            if (keyCode == -6) {
                pendingCommand = leftCommand;
            } else if (keyCode == -7) {
                pendingCommand = rightCommand;
            } else if (keyCode == -5) {
                if (middleCommandFixed) {
                    pendingCommand = middleCommand;
                } else {
                    if (menuCommands == null) {
                        rebuildCommands(true);
                    }
                    if (menuCommands.size() > 0 && defaultCommand != null) {
                        pendingCommand = defaultCommand;
                    }
                }
            } else if (keyCode == 10000) {
                if (middleCommand != null) {
                    pendingCommand = menuCommand;
                    if (isContextMenu) {
                        pendingCommand = backCommand;
                    }
                }
            } else if (keyCode == 10000) {
                pendingCommand = backCommand;
            }
            if (pendingCommand != null && (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2
                    || pendingCommand != menuCommand)) {
                handled = true;
                // When the menu command has entries to show, a popup context menu is built instead
                // of executing a command. Each entry's label stores its index into menuCommands,
                // and addCommand parses it back.
                if (pendingCommand == menuCommand && menuCommands.size() > 0 && !fixedLayout) {
                    contextMenu = new MenuScreen(this);
                    contextMenu.fixedLayout = true;
                    contextMenu.clearItems();
                    contextMenu.isContextMenu = true;
                    contextMenu.scrollBarStyle = 0;
                    contextMenu.setCenterRows(false);
                    contextMenu.wrapAround = true;
                    contextMenu.addItem(ItemFactory.createPlain(contextMenu, menuCommand.getLabel()), true);
                    // While this screen's menuOpening is true, invalidateCommands leaves
                    // menuCommands alone. This keeps the indices stored in the entry labels valid
                    // while the popup is built and shown.
                    menuOpening = true;
                    rebuildCommands(true);
                    contextMenu.addCommand(okCommand);
                    contextMenu.setBackCommand(returnCommand);
                    for (int i = 0; i < menuCommands.size(); i++) {
                        Command command = commandAt(menuCommands, i);
                        String label;
                        if (ChatTextUtil.isEmpty(label = command.getLongLabel())) {
                            label = command.getLabel();
                        }
                        ItemFactory entry;
                        (entry = ItemFactory.createSimple(contextMenu, label)).setLabel(String.valueOf(i));
                        contextMenu.addItem(entry, true);
                    }
                    // The popup shows at most 7 entries above the soft key bar. For example, with
                    // a caption of 20 px, entries of 18 px and 10 commands, it is 20 + 18 * 7 + 4
                    // = 150 px tall, at x 30 and 180 px wide.
                    int captionHeight = contextMenu.firstItem.getPreferredHeight();
                    int visibleEntries = Math.min(menuCommands.size(), 7);
                    int menuHeight = captionHeight + contextMenu.firstItem.nextItem.getPreferredHeight() * visibleEntries;
                    menuHeight += 4;
                    int menuY = getViewHeight() - menuHeight - 3 - softKeyFont.getHeight() - 1;
                    contextMenu.setMargins(30, menuY, 180, menuHeight);
                    AppContext.engine.showScreen((Screen) contextMenu);
                    menuOpening = false;
                    if (ImMidlet.screenState == 3) {
                        ImMidlet.tabsEnabled = false;
                    }
                } else {
                    executeCommand(pendingCommand);
                }
            }
        }
        if (!handled && keyCode >= 48 && keyCode <= 57 && numberSelectEnabled) {
            // digit keys pick the n-th item, 0 picks the tenth
            handled = true;
            // For example, key 51 gives index 2, so the third item from numberSelectedItem is
            // focused. Walking past the end leaves focus null. The middle command is then sent to
            // the handler for that item.
            FormItem item = this.numberSelectedItem;
            int index = keyCode - 49;
            if (keyCode == 48) {
                index = 9;
            }
            for (int i = 0; i != index && item != null; item = item.nextItem, i++) {
            }
            this.focusedItem = item;
            handler.addCommand(middleCommand, this.focusedItem, this);
        }
        if (!handled && this.currentItem != null) {
            FormItem previousFocus = this.focusedItem;
            FormItem previousCurrent = this.currentItem;
            boolean up = false;
            int startKey = keyCode;
            boolean searching = true;
            int key = startKey;
            boolean jumped;
            jump: {
                // on an empty text entry, letter keys jump to the next entry starting with that letter
                if (this.focusedItem != null && this.focusedItem.getKind() == 14
                        && ((TreeItem) this.focusedItem).getSelectedName().length() == 0) {
                    // entry becomes the first empty text entry found by walking forward from
                    // firstItem. The search wraps back to it when it runs off the end, and the key
                    // characters come from it.
                    boolean hasEmptyEntry = false;
                    FormItem entry;
                    for (entry = this.firstItem; entry != null; entry = neighbor(-2, entry)) {
                        if (entry.getKind() == 14 && ((TreeItem) entry).getSelectedName().length() == 0) {
                            hasEmptyEntry = true;
                            break;
                        }
                    }
                    while (searching) {
                        // Only keys within the range of ItemFactory.keyChars take part. Past the end,
                        // the key wraps to '0' and the search continues.
                        if (key >= 48 && key - 48 < ItemFactory.keyChars.length) {
                            boolean moreChars = true;
                            if (hasEmptyEntry) {
                                // cycleKeyChar gives the first character for the key and
                                // getNextKeyChar each further one. Every character is tried as an
                                // upper-case first letter against the text items after the focused
                                // item, until a match is found or the search returns to its start.
                                int letter = ((TreeItem) entry).cycleKeyChar(key, false);
                                while (moreChars) {
                                    boolean found = false;
                                    if (letter != -1) {
                                        FormItem candidate;
                                        FormItem start = candidate = this.focusedItem;
                                        char wanted = Character.toUpperCase((char) letter);
                                        while (candidate != null) {
                                            if (candidate instanceof TreeItem) {
                                                ((TreeItem) candidate).getText();
                                                if (candidate != this.focusedItem && candidate.getKind() == 14
                                                        && Character.toUpperCase(((TreeItem) candidate).getText().charAt(0)) == wanted) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if ((candidate = neighbor(-2, candidate)) == null) {
                                                candidate = entry;
                                            }
                                            if (candidate == start) {
                                                break;
                                            }
                                        }
                                        if (found) {
                                            this.focusedItem = candidate;
                                            this.currentItem = candidate;
                                        }
                                    }
                                    if (found) {
                                        jumped = true;
                                        break jump;
                                    }
                                    if ((letter = ((TreeItem) entry).getNextKeyChar()) == -1) {
                                        moreChars = false;
                                        // When a key's characters run out, the next key is tried.
                                        // The search stops only after coming back round to the key
                                        // that was pressed.
                                        if (++key == startKey) {
                                            searching = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (key - 48 == ItemFactory.keyChars.length) {
                                key = 48;
                                continue;
                            }
                            searching = false;
                        }
                    }
                }
                jumped = false;
            }
            if (!jumped) {
                previousCurrent = this.currentItem;
                // In horizontal or tab mode only -1 counts as up, because -3 is taken by the
                // modes. Otherwise -1 and -3 both move backwards.
                up = keyCode == -1 || keyCode == -3;
                if (horizontalNavigation) {
                    up = keyCode == -1;
                }
                if (ImMidlet.tabsEnabled) {
                    up = keyCode == -1;
                }
                if (keyCode == -3 || keyCode == -1 || keyCode == -2 || keyCode == -4) {
                    // When the focused item is on screen, the anchor is moved back to it if it
                    // lies in the direction of travel. This stops the move from starting at an
                    // item that was only scrolled to.
                    if (this.focusedItem != null && this.focusedItem.isFocusable()
                            && isInView(this.focusedItem, getViewWidth(), getViewHeight())) {
                        if (!up && this.currentItem.posY <= this.focusedItem.posY) {
                            this.currentItem = this.focusedItem;
                        } else if (up && this.currentItem.posY > this.focusedItem.posY) {
                            this.currentItem = this.focusedItem;
                        }
                    }
                    FormItem edge;
                    for (edge = this.currentItem; (up && edge.rightNeighbor != null || !up && edge.leftNeighbor != null)
                            && isInView(edge, getViewWidth(), getViewHeight()); edge = neighbor(keyCode, edge)) {
                    }
                    FormItem target = neighbor(keyCode, edge);
                    // The walk stops at a SelectionBar, which is never chosen. A visible item
                    // takes focus, while a focusable item that is not visible but lies outside the
                    // band only scrolls the band one step towards it.
                    while (target != null && !(target instanceof SelectionBar)) {
                        boolean stop = false;
                        if (target.isVisible()) {
                            stop = true;
                        } else if (target.isFocusable()) {
                            // scroll one step towards an item outside the view
                            if (up) {
                                if (target.posY - scrollOffset < viewTop) {
                                    // The step is clamped so the first band item never moves below
                                    // viewTop. For example, with scrollStep 16, scrollOffset 10
                                    // and the first item at posY 20 with viewTop 20, the offset
                                    // would be -6, which gives 26 > 20, so the offset is reset to
                                    // 0.
                                    scrollOffset -= scrollStep;
                                    FormItem first = firstScrollItem == null ? this.firstItem : firstScrollItem;
                                    int firstY;
                                    if ((firstY = first.posY) - scrollOffset > viewTop) {
                                        scrollOffset = firstY - viewTop;
                                    }
                                    stop = true;
                                }
                            } else if (target.posY + target.getMinHeight() - scrollOffset > viewBottom) {
                                // In the same way, the last item above the footer is never lifted
                                // above viewBottom. When it would be, the offset is set so that
                                // its bottom meets viewBottom.
                                scrollOffset += scrollStep;
                                FormItem last = footerItem == null ? lastItem : footerItem.previousItem;
                                int lastBottom;
                                if ((lastBottom = last.posY + last.getMinHeight()) - scrollOffset < viewBottom) {
                                    scrollOffset = lastBottom - viewBottom;
                                }
                                stop = true;
                            }
                        }
                        if (!stop) {
                            target = neighbor(keyCode, target);
                            continue;
                        }
                        scrolledByKey = true;
                        this.currentItem = target;
                        if (target.isVisible()) {
                            this.focusedItem = target;
                        }
                        break;
                    }
                    // Without a target, wrapAround starts again from the other end: lastItem when
                    // moving up, or firstItem with the scroll reset when moving down, and takes
                    // the first visible item from there.
                    if (target == null && wrapAround) {
                        if (up) {
                            target = lastItem;
                        } else {
                            target = this.firstItem;
                            scrollOffset = 0;
                        }
                        for (; target != null; target = neighbor(keyCode, target)) {
                            if (target.isVisible()) {
                                this.focusedItem = target;
                                this.currentItem = target;
                                break;
                            }
                        }
                    }
                    // On a focus change, the item that loses focus gets onShow and the new one
                    // gets onSelect with the key code, and then the soft keys are rebuilt for the
                    // new item.
                    if (previousFocus != this.focusedItem) {
                        if (previousFocus != null) {
                            previousFocus.onShow();
                        }
                        if (this.focusedItem != null) {
                            this.focusedItem.onSelect(keyCode);
                        }
                        rebuildCommands(true);
                    } else if (target == null) {
                        if (previousFocus != null) {
                            previousFocus.onShow();
                        }
                        if (horizontalNavigation && !softKeysHidden) {
                            this.focusedItem = lastItem;
                            this.focusedItem.onSelect(keyCode);
                            setCurrentItem(this.focusedItem, true);
                            DisplayManager.show(this);
                        } else if (ScreenCallbackHost.current != null
                                && AppContext.getDisplayInstance().getCurrent() == ScreenCallbackHost.current.getDisplayable()) {
                            ScreenCallbackHost host;
                            AppContext.setCurrent((host = ScreenCallbackHost.current).previous);
                            setFocusedItem(null);
                        }
                        rebuildCommands(true);
                    }
                }
            }
            if (previousCurrent != this.currentItem) {
                if (this.currentItem.isFocusable()) {
                    int top = this.currentItem.posY;
                    int itemHeight = this.currentItem.getMinHeight();
                    // For a text entry, only one input-font line is scrolled into view: the last
                    // line when moving up and the first when moving down. For example, with posY
                    // 100, a height of 60 and a line height of 15, moving up scrolls to the range
                    // 145 to 160.
                    if (this.currentItem.getKind() == 14) {
                        int lineHeight = inputFont.getHeight();
                        if (up) {
                            top = this.currentItem.posY + this.currentItem.getMinHeight() - inputFont.getHeight();
                        }
                        scrollToRange(top, top + lineHeight);
                    } else {
                        scrollToRange(top, top + itemHeight);
                    }
                }
                updateScrollDownIndicator();
                if (!TouchState.enabled) {
                    invalidateCommands();
                }
                repaint();
            }
        }
    }

    /**
     * -3 and -4 step to the plain previous or next item. -1 and -2 skip the rest of the current
     * row and stop at the first item on another row whose x is at or past the start column, or at
     * an active item, or before an invisible one. For example, moving up from (30, 40) past (0,
     * 40) and (60, 20) stops at (30, 20).
     */
    private static FormItem neighbor(int keyCode, FormItem item) {
        if (item == null) {
            return null;
        }
        FormItem result = null;
        if (-3 == keyCode && item.previousItem != null) {
            result = item.previousItem;
        } else if (-1 == keyCode && item.previousItem != null) {
            for (result = item.previousItem; result.previousItem != null && result.previousItem.isVisible() && !result.isActive()
                    && (result.posY >= item.posY || result.posX > item.posX); result = result.previousItem) {
            }
        } else if (-4 == keyCode && item.nextItem != null) {
            result = item.nextItem;
        } else if (-2 == keyCode && item.nextItem != null) {
            for (result = item.nextItem; result.nextItem != null && result.nextItem.isVisible() && !result.isActive()
                    && (result.posY <= item.posY || result.posX < item.posX); result = result.nextItem) {
            }
        }
        return result;
    }

    /**
     * A release is handled only when at least 250 ms have passed since the last key press. The
     * focused item's handleSpecialKey gets the first try, and if it declines, the key is replayed
     * through onKeyDown, which also resets lastKeyTime.
     */
    protected final synchronized void onKeyUp(int keyCode) {
        if (System.currentTimeMillis() - lastKeyTime >= 250L) {
            boolean handled = false;
            if (focusedItem != null) {
                handled = focusedItem.handleSpecialKey(keyCode);
            }
            if (!handled) {
                onKeyDown(keyCode);
            }
        }
    }

    /**
     * The band's last item is the one just above the footer, or lastItem when there is no footer.
     * The down indicator shows while its scrolled bottom is below viewBottom.
     */
    private void updateScrollDownIndicator() {
        canScrollDown = false;
        FormItem last = this.lastItem;
        if (footerItem != null) {
            last = footerItem.previousItem;
        }
        if (last != null && last.posY + last.getMinHeight() - scrollOffset > viewBottom) {
            canScrollDown = true;
        }
    }

    /**
     * Each tick repaints for pressed overlays, toggles pressed items whose deadline has passed,
     * fires the timeout command once the deadline is reached, and polls the handler at
     * delayMs.
     */
    protected final void onTick() {
        long now = System.currentTimeMillis();
        if (showOverlays && !fixedLayout) {
            FormItem overlay = overlayHead;
            while (overlay != null) {
                if (overlay.isPressed()) {
                    repaint();
                }
                overlay = overlay.nextItem;
            }
        }
        for (FormItem item = this.firstItem; item != null; item = item.nextItem) {
            if (item.isPressed() && item.getDeadline() <= now) {
                item.restartTimeout();
                item.toggleItem(focusedItem == item);
            }
        }
        // On the first tick after setTimeout, the stored delay is turned into a deadline. For
        // example, setTimeout(3000) followed by a tick at time T fires timeoutCommand at T + 3000
        // or later. Firing ends the tick early.
        if (timeoutAt != 0L) {
            if (timeoutPending) {
                timeoutAt += now;
                timeoutPending = false;
            }
            if (now >= timeoutAt) {
                timeoutAt = 0L;
                executeCommand(timeoutCommand);
                return;
            }
        }
        boolean changed = false;
        // delayMs and deadline come from Screen. A value of -1 turns polling off. Otherwise the
        // handler's isEnabled result is read once every delayMs, and a true result repaints.
        if (delayMs > -1 && deadline < now) {
            changed = handler.isEnabled();
            deadline = now + delayMs;
        }
        if (changed) {
            repaint();
        }
    }

    /**
     * Called back by the context menu. OK on an entry executes the command whose menuCommands
     * index is stored in the entry's label. Any other command only shows this screen again. In
     * both cases the soft keys are refreshed, and the popup is dropped unless keepContextMenu was
     * set.
     */
    public final void addCommand(Command command, FormItem item, MenuScreen source) {
        if (source == contextMenu && command == okCommand) {
            int index = Integer.parseInt(item.getLabel());
            executeCommand(commandAt(menuCommands, index));
        } else {
            if (ImMidlet.screenState == 3) {
                ImMidlet.tabsEnabled = true;
            }
            AppContext.engine.showScreen((Screen) this);
        }
        rebuildCommands(false);
        if (!keepContextMenu) {
            contextMenu = null;
        }
        keepContextMenu = false;
    }

    /**
     * As the handler of its own popups, this screen adds no commands of its own, has nothing to
     * remove, and reports false to polling, so a popup's onTick never repaints because of it.
     */
    public final Command[] getCommands(FormItem item, MenuScreen source) {
        return null;
    }

    public final void removeCommands(FormItem item) {
    }

    public final boolean isEnabled() {
        return false;
    }

    public final void invalidateLayout() {
        needsLayout = true;
    }

    /**
     * Lets the handler drop its commands for the item, then repaints.
     */
    public final void itemChanged(FormItem item, boolean notify) {
        notifyItem(item, notify, false);
        repaint();
    }

    public final void itemUpdated(FormItem item, boolean notify) {
        notifyItem(item, false, true);
    }

    final void notifyItem(FormItem item, boolean notifyHandler, boolean resetCommands) {
        if (notifyHandler) {
            handler.removeCommands(item);
            if (resetCommands) {
                invalidateCommands();
            }
        }
        if (needsLayout) {
            getViewHeight();
            return;
        }
        item.getMinHeight();
    }

    /**
     * Scrolls the band as little as needed to bring the range from top to bottom into view. When
     * the range is taller than the band, the bottom edge wins. For example, with a band from 20 to
     * 180, scrollOffset 0 and a range of 170 to 200, the offset becomes 20. Nothing happens before
     * the first layout, while viewTop is -1.
     */
    final void scrollToRange(int top, int bottom) {
        if (viewTop >= 0) {
            if (top - scrollOffset < viewTop) {
                scrollOffset = top - viewTop;
                scrolled = true;
            }
            if (bottom - scrollOffset > viewBottom) {
                scrollOffset = bottom - viewBottom;
                scrolled = true;
            }
            if (scrolled) {
                updateScrollDownIndicator();
                repaint();
            }
        }
    }

    /**
     * The focused item gets the first chance at the command, and when it consumes it, the item is
     * refreshed. Otherwise the handler receives it together with the focused item, which may be
     * null. With a popup open and an item focused, this screen is shown and painted first.
     */
    private void executeCommand(Command command) {
        if (focusedItem != null) {
            if (contextMenu != null) {
                AppContext.engine.showScreen((Screen) this);
                flushRepaint();
            }
            if (focusedItem.handleCommand(command)) {
                itemChanged(focusedItem, true);
                return;
            }
        }
        handler.addCommand(command, focusedItem, this);
        System.gc();
    }

    private void setBackgroundColor(Graphics graphics) {
        if (alternateBackground) {
            graphics.setColor(alternateBackgroundColor);
            return;
        }
        graphics.setColor(backgroundColor);
    }

    public final void reserveScrollBarSpace(boolean flag) {
        reserveScrollBar = true;
    }

    /**
     * Unlike getContentWidth, this reserves scroll bar space only when reserveScrollBar is set,
     * and never when a fixed width is set.
     */
    public final int getViewWidth() {
        int width;
        if (this.fixedWidth != -1) {
            width = this.fixedWidth;
        } else {
            width = super.getContentWidth();
            if (reserveScrollBar) {
                width -= getScrollBarWidth();
            }
        }
        return width;
    }

    public final int getContentWidth() {
        int width = super.getContentWidth();
        if (scrollBarVisible) {
            return width - getScrollBarWidth();
        }
        return width;
    }

    public final void setScrollBarStyle(short style) {
        this.scrollBarStyle = style;
    }

    /**
     * For example, style 1 gives 7 px, and style 0 with arrowWidth 10 gives 12 px. Any other style
     * reserves nothing.
     */
    public final int getScrollBarWidth() {
        if (scrollBarStyle == 1) {
            return 7;
        }
        if (scrollBarStyle == 0) {
            return arrowWidth + 2;
        }
        return 0;
    }

    /**
     * Fills the full triangle in the background color, then draws a triangle 1 px smaller in the
     * border color on top. For example, an up arrow at (100, 22) with width 10 and height 6 fills
     * (105, 22), (100, 28), (110, 28) and then (105, 23), (101, 27), (109, 27).
     */
    private void drawScrollArrow(Graphics graphics, int x, int y, boolean up) {
        int half = arrowWidth / 2;
        setBackgroundColor(graphics);
        int x1;
        int y1;
        int x2;
        int x3;
        int y3;
        int y2;
        if (up) {
            x1 = x + half;
            y1 = y;
            x2 = x;
            x3 = x + arrowWidth;
            y2 = y3 = y + arrowHeight;
        } else {
            x1 = x;
            y2 = y;
            y1 = y;
            x2 = x + arrowWidth;
            x3 = x + half;
            y3 = y + arrowHeight;
        }
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        if (up) {
            y1++;
            y3--;
            y2 = y3;
            x2++;
            x3--;
        } else {
            y2++;
            y1 = y2;
            y3--;
            x1++;
            x2--;
        }
        graphics.setColor(scrollBarBorderColor);
        if (up) {
            fillTriangle(graphics, x2, y2, x3, y3, x1, y1);
            return;
        }
        fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Computes positions and the band limits as layout does, but without locking items, centering,
     * or touching commands. Items flow left to right, and an item that does not fit moves down by
     * the previous item's height. An active item takes the full width, and a row ends after an
     * active or highlighted item or at the last item. Hidden items keep their old positions.
     */
    private void measureLayout(int width, int height) {
        viewTop = -1;
        viewBottom = 0;
        int x = 0;
        int y = 0;
        int barHeight = 0;
        // The bar height comes from the taller of the two soft key fonts. For example, a height of
        // 14 gives 18 px, so a 208 px view with no footer has its band ending at 190.
        if (!softKeysHidden) {
            if (boldSoftKeyFont.getHeight() > softKeyFont.getHeight()) {
                barHeight = getRowHeight(boldSoftKeyFont);
            } else {
                barHeight = getRowHeight(softKeyFont);
            }
        }
        if (footerItem != null) {
            // footer items are stacked upwards from the soft key bar
            FormItem item = this.lastItem;
            int bottom = height - barHeight;
            for (; item != footerItem.previousItem; item = item.previousItem) {
                bottom -= item.getMinHeight();
                item.posX = 0;
                item.posY = bottom;
            }
        }
        FormItem item = this.firstItem;
        int rowHeight = 0;
        contentHeight = 0;
        while (item != footerItem) {
            if (item.isHidden()) {
                item = item.nextItem;
                continue;
            }
            int itemWidth;
            if ((itemWidth = item.isActive() ? width : item.getMinWidth()) > width) {
                itemWidth = width;
            }
            short layout = item.getLayout();
            // On a wrap, y advances by the previous item's height rather than the tallest item of
            // the row.
            if (x + itemWidth > width) {
                y += item.previousItem.getMinHeight();
                if (item.isFocusable()) {
                    contentHeight += item.previousItem.getMinHeight();
                }
                x = 0;
            }
            if (!centerRows) {
                if (layout == 3) {
                    x = (width - item.getMinWidth()) / 2;
                } else if (layout == 2) {
                    x = width - item.getMinWidth();
                }
            }
            item.posX = x;
            item.posY = y;
            if (!item.isActive() && !item.isHighlighted() && item.nextItem != null) {
                x += itemWidth;
                if (item.getMinHeight() > rowHeight) {
                    rowHeight = item.getMinHeight();
                }
            } else {
                if (item.getMinHeight() > rowHeight) {
                    rowHeight = item.getMinHeight();
                }
                y += rowHeight;
                if (item.isFocusable()) {
                    contentHeight += rowHeight;
                }
                rowHeight = 0;
                x = 0;
            }
            item = item.nextItem;
        }
        if (firstScrollItem != null) {
            getViewHeight();
            viewTop = firstScrollItem.posY;
            int bottom;
            int margin;
            if (footerItem != null) {
                bottom = footerItem.posY;
                margin = 1;
            } else {
                bottom = getViewHeight();
                margin = fixedLayout ? 0 : barHeight;
            }
            viewBottom = bottom - margin;
            scrollBarVisible = viewBottom - viewTop > 0 && contentHeight > viewBottom - viewTop && scrollBarAllowed;
        }
    }

    /**
     * Repeats measureLayout's placement, marks the item before each wrap as locked, and then,
     * while centerRows is set, centers each band row and the band's content. It returns false
     * without changing anything when needsLayout is false.
     */
    private boolean layout(int width, int height) {
        if (!needsLayout) {
            return false;
        }
        viewTop = -1;
        viewBottom = 0;
        int x = 0;
        int y = 0;
        int barHeight = 0;
        if (!softKeysHidden) {
            if (boldSoftKeyFont.getHeight() > softKeyFont.getHeight()) {
                barHeight = getRowHeight(boldSoftKeyFont);
            } else {
                barHeight = getRowHeight(softKeyFont);
            }
        }
        if (footerItem != null) {
            FormItem item = this.lastItem;
            int bottom = height - barHeight;
            for (; item != footerItem.previousItem; item = item.previousItem) {
                bottom -= item.getMinHeight();
                item.posX = 0;
                item.posY = bottom;
            }
        }
        FormItem item = this.firstItem;
        int rowHeight = 0;
        contentHeight = 0;
        while (item != footerItem) {
            if (item.isHidden()) {
                item = item.nextItem;
                continue;
            }
            int itemWidth;
            if ((itemWidth = item.isActive() ? width : item.getMinWidth()) > width) {
                itemWidth = width;
            }
            short layout = item.getLayout();
            if (x + itemWidth > width) {
                y += item.previousItem.getMinHeight();
                if (item.isFocusable()) {
                    contentHeight += item.previousItem.getMinHeight();
                }
                x = 0;
                item.previousItem.locked = true;
            }
            if (!centerRows) {
                if (layout == 3) {
                    x = (width - item.getMinWidth()) / 2;
                } else if (layout == 2) {
                    x = width - item.getMinWidth();
                }
            }
            item.posX = x;
            item.posY = y;
            if (!item.isActive() && !item.isHighlighted() && item.nextItem != null) {
                x += itemWidth;
                if (item.getMinHeight() > rowHeight) {
                    rowHeight = item.getMinHeight();
                }
            } else {
                if (item.getMinHeight() > rowHeight) {
                    rowHeight = item.getMinHeight();
                }
                y += rowHeight;
                if (item.isFocusable()) {
                    contentHeight += rowHeight;
                }
                rowHeight = 0;
                x = 0;
            }
            item = item.nextItem;
        }
        if (this.firstScrollItem != null) {
            getViewHeight();
            viewTop = this.firstScrollItem.posY;
            int bottom;
            int margin;
            if (footerItem != null) {
                bottom = footerItem.posY;
                margin = 1;
            } else {
                bottom = getViewHeight();
                margin = fixedLayout ? 0 : barHeight;
            }
            viewBottom = bottom - margin;
            scrollBarVisible = viewBottom - viewTop > 0 && contentHeight > viewBottom - viewTop && scrollBarAllowed;
            // For example, a row spanning 0 to 90 in a width of 160 shifts right by 35. Spare
            // height of 40 below the last band item moves every band item, and viewBottom, down by
            // 20.
            if (centerRows) {
                // center each row horizontally
                FormItem rowStart = this.firstScrollItem;
                while (rowStart != footerItem) {
                    if (!rowStart.isActive()) {
                        int startX = rowStart.posX;
                        FormItem rowEnd;
                        for (rowEnd = rowStart; rowEnd != footerItem && !rowEnd.isHighlighted() && rowEnd.nextItem != null
                                && rowEnd.posY == rowEnd.nextItem.posY; rowEnd = rowEnd.nextItem) {
                        }
                        int shift = (width - (rowEnd.posX + rowEnd.getMinWidth() - startX)) / 2;
                        for (FormItem cell = rowStart; cell != rowEnd.nextItem; cell = cell.nextItem) {
                            cell.posX += shift;
                        }
                        rowStart = rowEnd.nextItem;
                        continue;
                    }
                    rowStart = rowStart.nextItem;
                }
                // center the content vertically
                FormItem last;
                int limit;
                if (footerItem != null) {
                    last = footerItem.previousItem;
                    limit = footerItem.posY;
                } else {
                    last = this.lastItem;
                    limit = getViewHeight() - barHeight;
                }
                int spare;
                if ((spare = limit - (last.posY + last.getMinHeight())) > 0) {
                    int half = spare / 2;
                    viewBottom += half;
                    for (FormItem cell = this.firstScrollItem; cell != footerItem; cell = cell.nextItem) {
                        cell.posY += half;
                    }
                }
            }
        }
        if (viewTop < 0) {
            viewTop = 0;
        }
        // A visible scroll bar refreshes the soft keys only when menuCommands is null, since the
        // call does not force a rebuild.
        if (scrollBarVisible) {
            rebuildCommands(false);
        }
        updateScrollDownIndicator();
        return true;
    }

    /**
     * Returns null whenever the band is not scrolled. Otherwise it returns the first text entry
     * (kind 14) before the footer that overlaps the band.
     */
    public final FormItem getFirstVisibleTextItem() {
        FormItem item = this.firstItem;
        if (scrollOffset == 0) {
            return null;
        }
        for (; item != null && item != footerItem; item = item.nextItem) {
            int top = item.posY - scrollOffset;
            if (item.getKind() == 14 && isRangeVisible(top, item.getMinHeight())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The item must be an ItemFactory. The on-screen top of the item is passed on so that the item
     * can find the link at that place.
     */
    public final String getLinkAt(FormItem item) {
        String link = null;
        int top = item.posY - scrollOffset;
        if (((ItemFactory) item).focusable) {
            link = ((ItemFactory) item).getLinkAt(top);
        }
        return link;
    }

    public final boolean isRangeVisible(int top, int height) {
        if (viewTop >= 0 && top + height > viewTop && top < viewBottom) {
            return true;
        }
        return false;
    }

    private static Command commandAt(Vector vector, int index) {
        return (Command) vector.elementAt(index);
    }

    private Command createCommand(int textId, int type) {
        return createCommand(Strings.getString(textId), type);
    }

    private Command createCommand(String label, int type) {
        return new Command(label, type, nextCommandPriority++);
    }

    /**
     * Clears the soft keys and the menu list so that the next rebuild or paint computes them
     * again. A fixed middle command is kept, and nothing is cleared while a popup is being built.
     */
    private void invalidateCommands() {
        if (!menuOpening) {
            commandsValid = false;
            leftCommand = null;
            if (!middleCommandFixed) {
                middleCommand = null;
            }
            rightCommand = null;
            menuCommands = null;
            needsLayout = true;
        }
    }

    public final boolean updateCommands(boolean force) {
        return rebuildCommands(force);
    }

    /**
     * Without force, an existing menu list is kept. With force, or with a stale menu list, item,
     * handler and screen commands are merged into menuCommands. For example, item command A and
     * screen commands B and C with a free middle give middle A, a menu of A, B and C, left
     * menuCommand and right the back command. A single remaining entry goes on the left key
     * itself.
     */
    private boolean rebuildCommands(boolean force) {
        if (!force && menuCommands != null) {
            return false;
        }
        Command left = null;
        Command middle = null;
        menuCommands = null;
        Command[] itemCommands = null;
        Command itemDefault = null;
        int middleFree = 0;
        if (focusedItem != null && isInView(focusedItem, getViewWidth(), getViewHeight())) {
            itemCommands = focusedItem.getCommands();
            itemDefault = focusedItem.getDefaultCommand();
        }
        if (!middleCommandFixed) {
            middleFree++;
        }
        Command right;
        // In this branch left shows the menu command and right the back command, and menuCommands
        // stays null.
        if (commandsValid && !force && middleFree == 0 && screenCommands != null && screenCommands.size() > 0
                && itemDefault == null) {
            left = menuCommand;
            right = this.backCommand;
        } else {
            menuCommands = new Vector();
            defaultCommand = null;
            if (focusedItem != null) {
                addUnique(itemCommands, menuCommands, true);
                if (defaultCommand == null && itemCommands != null && itemCommands.length > 0) {
                    defaultCommand = itemCommands[0];
                }
                if (handler != null && isInView(focusedItem, getViewWidth(), getViewHeight())) {
                    Command[] handlerCommands = handler.getCommands(focusedItem, this);
                    // A handler command takes the place of an item command that has the same
                    // label. The item's copy is removed before the handler's commands are
                    // appended.
                    if (menuCommands != null && !menuCommands.isEmpty() && handlerCommands != null) {
                        for (int i = 0; i < handlerCommands.length; i++) {
                            for (int j = 0; j < menuCommands.size(); j++) {
                                if (handlerCommands[i] != null && menuCommands.elementAt(j) != null && handlerCommands[i].getLabel()
                                        .compareTo(((Command) menuCommands.elementAt(j)).getLabel()) == 0) {
                                    menuCommands.removeElementAt(j);
                                }
                            }
                        }
                    }
                    addUnique(handlerCommands, menuCommands, true);
                    if (defaultCommandLevel >= handlerLevel && defaultCommand == null && handlerCommands != null
                            && handlerCommands.length > 0) {
                        defaultCommand = handlerCommands[0];
                    }
                }
            }
            for (int i = 0; i < screenCommands.size(); i++) {
                menuCommands.addElement(screenCommands.elementAt(i));
                if (defaultCommandLevel >= screenLevel && defaultCommand == null && i == 0) {
                    defaultCommand = (Command) screenCommands.elementAt(i);
                }
            }
            int size = menuCommands.size();
            int skipped = 0;
            if (!middleCommandFixed && size > 0 && menuCommands.size() > 0) {
                middle = commandAt(menuCommands, 0);
                skipped++;
            }
            if (size - skipped > 1) {
                left = menuCommand;
            } else if (size - skipped == 1) {
                left = commandAt(menuCommands, skipped);
            }
            // An item default command takes the right key, and the back command then moves into
            // the menu list.
            if (itemDefault != null) {
                right = itemDefault;
                menuCommands.addElement(this.backCommand);
            } else {
                right = this.backCommand;
            }
        }
        assignSoftKey(middle, -5);
        assignSoftKey(right, -7);
        assignSoftKey(left, -6);
        commandsValid = true;
        return true;
    }

    /**
     * Only a free middle key is assigned, and its command also becomes the default when none was
     * chosen.
     */
    private void assignSoftKey(Command command, int key) {
        switch (key) {
            case -7:
                this.rightCommand = command;
                return;
            case -6:
                leftCommand = command;
                return;
            case -5:
            case 10000:
                if (!middleCommandFixed) {
                    middleCommand = command;
                    if (defaultCommand == null) {
                        defaultCommand = command;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skips null entries and anything the vector already holds by equals, keeping first-seen
     * order.
     */
    private static void addUnique(Object[] items, Vector vector, boolean flag) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && vector.indexOf(items[i]) == -1) {
                    vector.addElement(items[i]);
                }
            }
        }
    }

    public final int getLastKey() {
        return lastKey;
    }

    public static void setDefaultImageId(int imageId) {
        defaultImageId = 1005;
    }

    /**
     * Only an item whose isHidden() is true is accepted, so that screen layouts skip it. An
     * overlay already in the list is ignored. atHead puts it in front, which paint draws first.
     */
    public static void addOverlay(FormItem overlay, boolean atHead) {
        if (overlay == null) {
            return;
        }
        if (!overlay.isHidden()) {
            return;
        }
        if (overlayHead == null) {
            overlayHead = overlay;
            overlayTail = overlay;
            overlay.nextItem = null;
            return;
        }
        for (FormItem other = overlayHead; other != null; other = other.nextItem) {
            if (other == overlay) {
                return;
            }
        }
        if (atHead) {
            overlay.nextItem = overlayHead;
            overlay.previousItem = null;
            overlayHead.previousItem = overlay;
            overlayHead = overlay;
            return;
        }
        overlayTail.nextItem = overlay;
        overlay.previousItem = overlayTail;
        overlayTail = overlay;
    }

    /**
     * Unlinks the overlay and updates the head and tail. An item that is not in the list only has
     * its own links cleared.
     */
    public static void removeOverlay(FormItem overlay) {
        if (overlay == null) {
            return;
        }
        if (overlayHead == overlay) {
            overlayHead = overlay.nextItem;
        }
        if (overlayTail == overlay) {
            overlayTail = overlay.previousItem;
        }
        if (overlay.nextItem != null) {
            overlay.nextItem.previousItem = overlay.previousItem;
        }
        if (overlay.previousItem != null) {
            overlay.previousItem.nextItem = overlay.nextItem;
        }
        overlay.nextItem = null;
        overlay.previousItem = null;
    }

    public final int getScreenType() {
        return screenType;
    }

    public static void setHeaderImageId(int imageId) {
        headerImageId = 1003;
    }

    public final void useAlternateBackground(boolean flag) {
        alternateBackground = true;
    }

    /**
     * headerColor and headerBackgroundColor take the title values.
     */
    public static void setColors(int foreground, int background, int scrollBarBorder, int title, int titleBackground,
            int scrollThumb, int disabled, int shadow, int textBackground, int text, int highlightBackground,
            int highlightText, int separator, int borderShadow, int selectedBackground, int selectedBorder,
            int softKeyText, int alternate, int link, int linkBackground, int accent) {
        foregroundColor = 0;
        backgroundColor = background;
        scrollBarBorderColor = scrollBarBorder;
        titleColor = title;
        titleBackgroundColor = titleBackground;
        scrollThumbColor = scrollThumb;
        disabledColor = disabled;
        shadowColor = 0;
        textBackgroundColor = textBackground;
        textColor = text;
        highlightBackgroundColor = highlightBackground;
        highlightTextColor = 0;
        selectedBackgroundColor = selectedBackground;
        selectedBorderColor = selectedBorder;
        alternateBackgroundColor = alternate;
        separatorColor = 0;
        borderShadowColor = 0;
        headerColor = title;
        headerBackgroundColor = titleBackground;
        linkColor = link;
        linkBackgroundColor = linkBackground;
        accentColor = accent;
    }

    /**
     * scrollStep keeps the value computed from the font that was default when initResources ran.
     */
    public static void setFonts(Font normal, Font input, Font small, Font softKey, Font boldSoftKey, Font title,
            Font header, Font link, Font spare) {
        defaultFont = normal;
        inputFont = input;
        smallFont = small;
        softKeyFont = softKey;
        boldSoftKeyFont = boldSoftKey;
        titleFont = title;
        headerFont = header;
        linkFont = link;
    }

    public static void setSuppressCommands(boolean suppress) {
        if (suppress) {
            suppressCommands = true;
            return;
        }
        suppressCommands = false;
    }

    public static boolean isSuppressCommands() {
        return suppressCommands;
    }

    public static void setEllipsisKeepsTail(boolean keepTail) {
        ellipsisKeepsTail = keepTail;
    }

    /**
     * Fits text into maxWidth by cutting it and appending the ellipsis. With ellipsisKeepsTail, a
     * tail is grown from the end until it is at least a quarter of maxWidth wide, and is kept
     * after the dots. The head is the longest prefix narrower than what the suffix leaves. For
     * example, with a 9 px ellipsis and maxWidth 60, the head must stay under 51 px.
     */
    public static String truncate(Font font, String text, int maxWidth) {
        String dots = ellipsis;
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int index = text.length() - 1;
        if (text.length() == 0) {
            return "";
        }
        String suffix;
        if (ellipsisKeepsTail) {
            // keep up to a quarter of the width for the end of the text
            int tailWidth = maxWidth / 4;
            String tail = text.substring(index);
            for (; index > 0 && font.stringWidth(tail) < tailWidth; index--, tail = text.substring(index)) {
            }
            suffix = new StringBuffer().append(dots).append(tail).toString();
        } else {
            suffix = dots;
        }
        int available = maxWidth - font.stringWidth(suffix);
        String head = text;
        for (int i = 1; i <= text.length(); i++) {
            if (font.stringWidth(text.substring(0, i)) >= available) {
                head = text.substring(0, i - 1);
                break;
            }
        }
        return new StringBuffer().append(head).append(suffix).toString();
    }

    /**
     * Fonts fall back to one medium proportional font only when setFonts has not set one. An
     * exception while building the commands is ignored, and any command not yet built stays null.
     * scrollStep follows the default font's height.
     */
    public static synchronized void initResources(boolean force) {
        if (!resourcesInitialized || force) {
            if (defaultFont == null) {
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                defaultFont = font;
                linkFont = font;
                headerFont = font;
                titleFont = font;
                inputFont = font;
                smallFont = font;
                softKeyFont = font;
                boldSoftKeyFont = font;
            }
            try {
                yesCommand = new Command(Strings.getString(98), 1, 1);
                noCommand = new Command(Strings.getString(99), 1, 1);
                dismissCommand = new Command(Strings.getString(100), 2, 1);
                okScreenCommand = new Command(Strings.getString(47), 1, 1);
                menuCommand = new Command(Strings.getString(1055), 1, 1);
                nextCommand = new Command(Strings.getString(1083), 1, 1);
                previousCommand = new Command(Strings.getString(1084), 1, 1);
                moreCommand = new Command(Strings.getString(106), 1, 1);
                timeoutCommand = new Command("", Command.SCREEN, 1);
            } catch (Exception e) {
            }
            scrollStep = defaultFont.getHeight();
            resourcesInitialized = true;
        }
    }

    /**
     * Reports whether an arrow press scrolled or moved the anchor since the last call, and resets
     * the flag.
     */
    public final boolean consumeScrolled() {
        boolean wasScrolled = this.scrolledByKey;
        this.scrolledByKey = false;
        return wasScrolled;
    }

    /**
     * Builds a popup grid of character cells that sits above the soft key bar. For example, with a
     * 14 px font and 'W' 10 px wide, a cell is 18 px, giving (116 - 8) / 18 = 6 columns and at
     * most (146 - 2) / 18 = 8 rows. The 38 default symbols need 6 full rows plus one partial row,
     * so 7 rows show. Any other charset value uses a fixed five-character set.
     */
    public static void showCharPicker(MenuScreen owner, ItemFactory target, int charset) {
        int scrollBarSpace = 0;
        int spacerHeight = 0;
        int index = 0;
        int partialRow = 0;
        (charPicker = new MenuScreen(owner)).fixedLayout = true;
        charPicker.pickerOwner = owner;
        charPicker.pickerTarget = target;
        charPicker.clearItems();
        charPicker.setCenterRows(false);
        charPicker.wrapAround = true;
        charPicker.scrollBarStyle = 1;
        charPicker.menuOpening = true;
        charPicker.addCommand(okCommand);
        charPicker.setBackCommand(returnCommand);
        char[] chars;
        switch (charset) {
            case 0:
                chars = symbols;
                break;
            case 1:
                chars = customSymbols;
                break;
            case 2:
                chars = customLetters;
                break;
            case 3:
                chars = customDigits;
                break;
            default:
                chars = new char[]{'E', 'R', 'R', 'O', 'R'};
                break;
        }
        if (chars == null) {
            // a custom set that was never given falls back to the default symbols
            chars = symbols;
        }
        int cellWidth;
        // Cells are square and fit both the font height and the widest letter, with 4 px of
        // padding.
        int cellHeight = cellWidth = Math.max(defaultFont.getHeight() + 4, defaultFont.charWidth('W') + 4);
        int columns = (116 - 116 % cellWidth) / cellWidth;
        int rows;
        int maxRows = rows = (146 - 146 % cellHeight) / cellHeight;
        if (chars.length > 0) {
            rows = Math.min(rows, chars.length / columns);
            if (chars.length % columns > 0) {
                rows++;
            }
        }
        int visibleRows = Math.min(maxRows, rows);
        String recent;
        if (ChatTextUtil.isEmpty(recent = AppContext.engine.getName())) {
            recent = "";
        }
        if (recent.length() > columns) {
            recent = recent.substring(0, columns);
        }
        if (chars.length > 0) {
            ItemFactory[] items;
            if (recent.length() > 0) {
                items = new ItemFactory[chars.length + recent.length() + 1];
            } else {
                items = new ItemFactory[chars.length];
            }
            if (chars.length % columns > 0) {
                partialRow = 1;
            }
            // Seven pixels are kept for the scroll bar when the rows, plus one for the recent
            // characters, do not all fit.
            if (chars.length / columns + partialRow > visibleRows) {
                scrollBarSpace = 7;
            } else if (recent.length() > 0 && chars.length / columns + partialRow + 1 > visibleRows) {
                scrollBarSpace = 7;
            }
            if (recent.length() > 0) {
                // recently used characters come first, newest first, then a separator
                for (int i = recent.length() - 1; i >= 0; i--) {
                    Character character = new Character(recent.charAt(i));
                    items[index] = ItemFactory.createCharItem(charPicker, character, true, false, cellHeight, cellWidth, false);
                    index++;
                }
                // Highlighting the last recent cell ends its row, so the symbols start on a new
                // row after the spacer.
                items[index - 1].setHighlighted(true);
                items[index] = ItemFactory.createCounter(2);
                spacerHeight = 2;
                index++;
            }
            for (int i = 0; i < chars.length; i++) {
                Character character = new Character(chars[i]);
                items[index + i] = ItemFactory.createCharItem(charPicker, character, true, false, cellHeight, cellWidth, true);
            }
            charPicker.addItems(items, true);
        }
        int x = (DisplayManager.getWidth() - (columns * cellWidth + scrollBarSpace)) / 2;
        int y = DisplayManager.getHeight() - getRowHeight(softKeyFont) - visibleRows * cellHeight - spacerHeight - 1;
        charPicker.setMargins(x, y, columns * cellWidth + scrollBarSpace + 2, visibleRows * cellHeight + spacerHeight);
        AppContext.engine.showScreen((Screen) charPicker);
        // Commands are rebuilt only after the picker is shown, because menuOpening kept addCommand
        // and setBackCommand from clearing them during setup.
        charPicker.menuOpening = false;
        charPicker.rebuildCommands(true);
    }

    /**
     * Shows the owner screen again and forgets the picker. A picker without an owner stays open.
     */
    public static void closeCharPicker() {
        if (charPicker.pickerOwner != null) {
            AppContext.engine.showScreen((Screen) charPicker.pickerOwner);
            charPicker = null;
        }
    }

    public static boolean isCharPickerOpen() {
        if (charPicker == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the selected name only for a focusable text entry (kind 14), and an empty string in
     * every other case.
     */
    public final String getCurrentText() {
        if (currentItem.getKind() == 14 && ((TreeItem) currentItem).focusable) {
            if (ChatTextUtil.isEmpty(((TreeItem) currentItem).getSelectedName())) {
                return "";
            }
            return ((TreeItem) currentItem).getSelectedName();
        }
        return "";
    }

    /**
     * Focuses the item, then selects its child by key when the key is not empty and the child is
     * found.
     */
    public final void selectSubItem(TreeItem item, String key) {
        if (item == null) {
            return;
        }
        setFocusedItem(item);
        if (ChatTextUtil.isEmpty(key)) {
            return;
        }
        if (((TreeItem) currentItem).findChild(key) != null) {
            TreeItem child = ((TreeItem) currentItem).findChild(key);
            ((TreeItem) currentItem).setSelected(child);
        }
    }

    public final void scrollToSubItem(String itemKey, String childKey) {
        FormItem item = ImMidlet.instance.contactScreen.findBranchByKey(itemKey);
        // As in selectSubItem, the row may have left the branch since the key was stored (a
        // contact blocked or gone offline during a chat); the branch is then shown.
        FormItem child = ((TreeItem) item).findChild(childKey);
        if (ChatTextUtil.isEmpty(childKey) || child == null) {
            scrollToRange(item.posY, item.posY + item.getMinHeight());
            return;
        }
        // Child positions are relative to the item, so the item's posY is added before the range
        // is scrolled into view.
        scrollToRange(item.posY + child.posY, item.posY + child.posY + child.getMinHeight());
    }

    /**
     * Pointer input state. Screens here are driven by keys only, so touch stays disabled.
     */
    static final class TouchState {
        static boolean enabled = false;
        /**
         * The shared instance whose consumed flag onKeyDown sets, in horizontal mode, when touch
         * is enabled.
         */
        static TouchState current = new TouchState();
        boolean consumed;
    }

    /**
     * A native displayable that hosts screen content, with the displayable shown before it. None
     * is set while the canvas shows the screens itself.
     */
    static final class ScreenCallbackHost {
        static ScreenCallbackHost current;
        Displayable previous;
        private Displayable displayable;

        ScreenCallbackHost(Displayable displayable, Displayable previous) {
            this.displayable = displayable;
            this.previous = previous;
        }

        Displayable getDisplayable() {
            return displayable;
        }
    }

    /**
     * Direction of the last account switch: 1 towards the previous account, 2 towards the next.
     */
    static final class ProgressBarItem {
        static int direction;
    }
}
