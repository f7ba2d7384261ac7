/*
 * Draws and drives a scrolling list screen for one Account, whose rows are the ContactList2
 * session's visible items: strings, Avatar contacts and ContactGroup groups. Each row is rendered
 * into a screen-wide Image cached in rowImageCache and is re-rendered only when its item is
 * flagged changed or dirty. selectedIndex and topIndex are copied into the session's focusIndex
 * and expandFlag after moves, so the session keeps them across rebuilds. setAccount must run
 * before painting, because it fixes listRowHeight, which updateLayout divides by. When the
 * account's flags or encoding type rule out the list, a message or rotating tip replaces the rows,
 * and an embedded ItemListScreen filters the list in search mode.
 */
package unnamed;

import com.nokia.mid.ui.S40TextEditor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds on ChatForm and sets several of its fields directly: headerHeight, enabled, dirty,
 * timeoutMillis, reserveMenuSpace, backgroundBox and the viewport geometry. Menus go through the
 * shared ChatForm.menuHandler, and their labels through static ResourceCache entries.
 */
public final class CanvasView extends ChatForm
{
    /**
     * Horizontal indent, in pixels, for rows that carry a status-style icon. It is measured once
     * as the width of the account's "/status_online" image plus 3. Being static, it is shared by
     * every instance, and 0 means it has not been measured yet.
     */
    private static int iconOffset;
    /**
     * Number of tips drawTip cycles through before tipIndex wraps to 0. Each constructor reads it
     * with getSettingInt(190, 10), so the screen constructed last sets it.
     */
    private static int tipLimit;
    /**
     * Passed to appController.paintList on every paint. refreshContent, pageUp and pageDown set
     * it, and scheduleRepaint clears it.
     */
    private boolean paintFlag;
    /**
     * Row count recorded when selectCurrent toggles a group. When paintContent later finds a dirty
     * session with fewer rows than this, it pulls topIndex up.
     */
    private int savedCount;
    private Image statusIcon;
    private Image downArrowIcon;
    private Image arrowIcon;
    /**
     * Session whose visible items are drawn. reloadContacts and toggleGroup replace it with
     * currentAccount.getSession(true) after a rebuild.
     */
    protected ContactList2 contactList;
    public ContactHeader headerPanel;
    private ChatController appController;
    private ConversationManager fileTransfers;
    private ResourceCache imageLoader;
    private MessageBox alerts;
    private Account currentAccount;
    /**
     * The current tip, wrapped to the screen width less 6 px. It is null until drawTip loads a
     * tip, and drawTip draws nothing while it stays null.
     */
    private Vector tipLines;
    /**
     * Number of whole rows that fit between the header row and the footer. It is set in
     * updateLayout, and every window clamp uses it.
     */
    private int visibleRows;
    /**
     * First row drawn. Moves and layout aim for topIndex <= selectedIndex < topIndex +
     * visibleRows, and the value is copied into contactList.expandFlag.
     */
    protected int topIndex;
    /**
     * Index of the selected row in the visible list; the session keeps it as focusIndex.
     */
    protected int selectedIndex;
    /**
     * Width kept free for the scroll bar at the right edge: ChatForm.itemSpacing while the rows
     * do not fit, else 0.
     */
    private int scrollbarWidth;
    /**
     * Cached size of the visible item list. paintContent, updateItemCount and setAccount refresh
     * it, and moveUp and moveDown wrap around it.
     */
    private int itemCount;
    private Font smallFont;
    private Font boldFont;
    /**
     * Eight animation frames, "/banim0" to "/banim7", indexed by bannerFrame. paintContent draws
     * them over pending group rows.
     */
    private Image[] animationFrames;
    private TextFieldItem searchField;
    /**
     * Selection saved by startSearch. restoreSearch puts it back when it is not negative.
     */
    private int savedSelected;
    /**
     * First row saved by startSearch. restoreSearch puts it back when it is not negative.
     */
    private int savedTop;
    /**
     * Per-item states taken from getStates() when search starts, and handed back to setStates()
     * when search ends.
     */
    private int[] savedItems;
    /**
     * Starts true. Once resetTips clears it, refreshContent no longer re-runs or ends a pending
     * search.
     */
    protected boolean searchActive;
    /**
     * Status text that refreshPresence builds from the account's status icon path, localized when
     * that path is also a string key. The header shows it when the account has no last message.
     */
    private String presenceText;
    private int listSize;
    /**
     * Maps each item to its rendered row Image. Entries are dropped when the item's changed or
     * dirty flag is set and when they sit just outside the drawn window. setAccount and
     * setActive(false) drop them all at once.
     */
    private Hashtable rowImageCache;
    /**
     * Makes the next paintContent redraw every row. Moves, keys pressed with the menu open,
     * session changes and drawTip set it, and the row redraw clears it.
     */
    private boolean needsRepaint;
    private GradientBar skin;
    private int backgroundColor;
    private int selectedTextColor;
    private int emptyTextColor;
    private int tipColor;
    private int secondaryTextColor;
    private int unreadTextColor;
    private int iconWidth;
    private int listRowHeight;
    /**
     * Character offset where the selected row's text begins while it scrolls. Every selection move
     * and every layout resets it to 0.
     */
    private int textScroll;
    /**
     * Becomes true once the selected row's text is found too wide. It keeps paintContent redrawing
     * rows and keeps tick enabling repaints, so the scroll can advance.
     */
    private boolean textOverflow;
    /**
     * Frames counted between scroll steps of the selected row's text.
     */
    private int scrollTicks;
    /**
     * Width of 'W' in the small font. It is kept free as a right-hand margin when deciding whether
     * row text fits.
     */
    private int wideCharWidth;
    /**
     * Vertical offset that centres row text when the status icon is taller than the bold font, and
     * 0 otherwise.
     */
    private int textYOffset;
    /**
     * Frame of the tip icon strip that is shown. It advances by one per drawTip call and wraps at
     * the number of frames in the strip.
     */
    private int tipIconFrame;
    /**
     * Set when a move lands next to a row that should be passed over. moveUp and moveDown then
     * call themselves once more in the same direction.
     */
    private boolean skipNext;
    private ItemListScreen searchPanel;
    /**
     * Current animation frame, from 0 to 7. It advances once per full row repaint while the
     * account has pending requests.
     */
    private int bannerFrame;
    /**
     * True when the current tip has more lines than fit above the footer, in which case drawTip
     * scrolls it one line at a time.
     */
    private boolean tipWrapped;
    /**
     * Index of the first tip line drawn. It grows by one every 2 s while tipWrapped holds.
     */
    private int tipScroll;
    private boolean tipFirstShow;
    private long tipScrollTime;
    /**
     * Frames the current tip has been shown. It starts at -1, so the first drawTip call brings it
     * to 0 and loads a tip.
     */
    private int tipTicks;
    /**
     * Frames an unwrapped tip stays on screen before the next one loads. A wrapped tip needs half
     * of this once it has scrolled to its end.
     */
    private int tipDuration;
    /**
     * Set when a key arrives while the menu is open, and cleared by the next key that arrives with
     * the menu closed. While it holds, submitSearch skips its empty-search command.
     */
    private boolean keyHandled;
    /**
     * Set by performSearch when the filter leaves no rows. The next tick clears the menu and the
     * content, then resets it.
     */
    private boolean needsEmptyRefresh;
    
    /**
     * Sets the starting values, takes the shared controller, header, resource cache and message
     * box, measures the 'W' margin and preloads the eight animation frames. No account is set yet,
     * so listRowHeight stays 0 until setAccount runs.
     */
    public CanvasView() {
        super(1022);
        this.savedCount = 0;
        this.needsRepaint = true;
        this.visibleRows = 0;
        this.topIndex = 0;
        this.itemCount = 0;
        this.smallFont = AppConstants2.plainSmallFont;
        this.boldFont = AppConstants2.boldSmallFont;
        this.backgroundColor = 16777215;
        this.selectedTextColor = 0;
        this.emptyTextColor = 0;
        this.tipColor = 0;
        this.secondaryTextColor = 156;
        this.unreadTextColor = 0;
        this.iconWidth = 0;
        this.listRowHeight = 0;
        this.textScroll = 0;
        this.textOverflow = false;
        this.scrollTicks = 0;
        this.tipTicks = -1;
        this.tipLines = null;
        this.tipDuration = 160;
        this.wideCharWidth = 0;
        this.textYOffset = 0;
        this.tipWrapped = false;
        this.tipScroll = 0;
        this.tipFirstShow = true;
        this.tipScrollTime = 0L;
        this.bannerFrame = 0;
        this.savedSelected = 0;
        this.savedTop = 0;
        this.savedItems = null;
        this.searchActive = true;
        this.presenceText = "";
        this.listSize = 0;
        this.rowImageCache = new Hashtable();
        this.skipNext = false;
        this.tipIconFrame = 0;
        this.keyHandled = false;
        this.needsEmptyRefresh = false;
        this.reserveMenuSpace = false;
        this.appController = ChatController.getInstance();
        this.headerPanel = ContactHeader.getInstance();
        this.imageLoader = AppContext.resources;
        this.alerts = MessageBox.getInstance();
        this.dirty = true;
        MessengerUtils.registerDefaults();
        this.wideCharWidth = this.smallFont.charWidth('W');
        this.setArgument(ChatController.accountAdapter, this.appController);
        this.animationFrames = new Image[8];
        for (int i = 0; i < this.animationFrames.length; ++i) {
            this.animationFrames[i] = this.imageLoader.getImage("/banim" + i, false);
        }
        CanvasView.tipLimit = this.imageLoader.getSettingInt(190, 10);
    }
    
    /**
     * In search mode the embedded panel paints the whole screen in place of this one; otherwise
     * ChatForm's own paint runs. Until createSearchPanel has made the panel, nothing is painted
     * here at all.
     */
    public final void paintScreen(final Graphics g) {
        if (this.searchPanel != null) {
            if (ChatController.searchMode) {
                this.searchPanel.paintScreen(g);
                return;
            }
            super.paintScreen(g);
        }
    }
    
    /**
     * Resolves name to the current account's network-specific image path through the controller,
     * then loads that image. Icons therefore follow currentAccount, which must already be set.
     */
    private Image loadIcon(final String name) {
        return this.imageLoader.getImage(ChatController.getInstance().getNetworkImagePath(this.currentAccount, name), false);
    }
    
    /**
     * Switches the screen to account. It loads the account's icons, takes its session and chat
     * manager, sets the per-account menu labels and restores the saved selection and top row. It
     * then measures the row height, lays out, and refreshes the header and tab highlights. Row
     * images are cleared last, because they were drawn with the previous account's icons and
     * sizes.
     */
    public final void setAccount(final Account account) {
        this.currentAccount = account;
        // Measured only on the first call. Later accounts reuse the icon width of the first
        // account set.
        if (CanvasView.iconOffset == 0) {
            CanvasView.iconOffset = this.imageLoader.getImage(this.appController.getNetworkImagePath(account, "/status_online")).getWidth() + 3;
        }
        if (this.animationFrames == null) {
            this.animationFrames = new Image[8];
            for (int i = 0; i < this.animationFrames.length; ++i) {
                this.animationFrames[i] = this.imageLoader.getImage("/banim" + i, false);
            }
        }
        this.statusIcon = this.imageLoader.getImage(this.appController.getNetworkImagePath(account, "/status_online"), false);
        this.downArrowIcon = this.imageLoader.getImage(this.appController.getNetworkImagePath(account, "/downarrow"), false);
        this.contactList = account.getSession(false);
        // The visible list is rebuilt at once only when this screen is the one on display;
        // otherwise the next paintContent picks up the dirty session.
        if (this.contactList.isDirty() && this.appController.display.getCurrent() == this) {
            this.contactList.updateVisibleList();
            this.contactList.toggleDirty();
        }
        this.fileTransfers = account.getChatSession();
        // Stores per-account labels in the static ResourceCache entries that menus and soft keys
        // read. initColors and onItemSelected bind these entries, so the labels must already be
        // set.
        ResourceCache.setEntryValue(AppConstants.protocolCode129, this.appController.getKeyAt(TextKeys.ACCOUNT_OPTIONS, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode189, "604");
        ResourceCache.setEntryValue(AppConstants.protocolCode150, this.appController.getKeyAt(TextKeys.AVAILABLE, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode102, this.appController.getKeyAt(TextKeys.CONTACT_REMOVE, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode105, this.appController.getKeyAt(TextKeys.LOCK_ACTION, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode156, this.appController.getKeyAt(TextKeys.UNLOCK_ACTION, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode146, this.appController.getKeyAt(TextKeys.CONTACT_OPTIONS, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode107, this.appController.getKeyAt(TextKeys.STATUS_MENU, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode141, "708");
        ResourceCache.setEntryValue(AppConstants.protocolCode142, this.appController.getKeyAt(TextKeys.CHAT_OPTIONS, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode151, this.appController.getKeyAt(TextKeys.AWAY, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode154, this.appController.getKeyAt(TextKeys.INVISIBLE, this.currentAccount));
        ResourceCache.setEntryValue(AppConstants.protocolCode152, this.appController.getKeyAt(TextKeys.BUSY, this.currentAccount));
        // The status-text entry is set only for accounts with hasPresence. buildMenuFinal adds it
        // to the status menu under the same condition.
        if (this.currentAccount.hasPresence) {
            ResourceCache.setEntryValue(AppConstants.protocolCode204, this.appController.getKeyAt(TextKeys.STATUS_TEXT, this.currentAccount));
        }
        // Restores the selection and the first row that the session kept from the last visit.
        this.selectedIndex = this.contactList.focusIndex;
        this.topIndex = this.contactList.expandFlag;
        this.itemCount = this.contactList.getVisibleItems().size();
        this.iconWidth = this.statusIcon.getWidth();
        final int iconHeight = this.statusIcon.getHeight();
        final int fontHeight = this.boldFont.getHeight();
        // Row height is the taller of the status icon and the bold font, plus 1 px. For example, a
        // 16 px icon with a 13 px font gives 17, and a text offset of (16 - 13) / 2 = 1.
        this.listRowHeight = ((iconHeight > fontHeight) ? iconHeight : fontHeight);
        ++this.listRowHeight;
        if (iconHeight > fontHeight) {
            this.textYOffset = (iconHeight - fontHeight) / 2;
        }
        else {
            this.textYOffset = 0;
        }
        // Must follow the row height calculation, because updateLayout divides by listRowHeight,
        // which stays 0 until this method has run once.
        this.updateLayout();
        this.initColors();
        // needsRedraw makes the refreshPresence call below rebuild the header's status icon and
        // text.
        this.appController.needsRedraw = true;
        this.refreshPresence();
        this.buildMenu();
        // Cached rows depend on the account's icons and row height, so none of them are reused.
        this.rowImageCache.clear();
        this.enabled = true;
    }
    
    public final void reloadContacts() {
        // Assumes setAccount has already set currentAccount and a non-zero row height, since
        // updateLayout below divides by listRowHeight.
        if (this.contactList == null) {
            this.contactList = this.currentAccount.getSession(false);
        }
        if (!this.contactList.isDirty()) {
            this.contactList.toggleDirty();
        }
        this.selectedIndex = this.contactList.focusIndex;
        this.topIndex = this.contactList.expandFlag;
        this.itemCount = this.contactList.getVisibleItems().size();
        // Swaps in the session returned by getSession(true) and toggles its dirty flag before
        // layout clamps the indices.
        this.contactList = this.currentAccount.getSession(true);
        this.contactList.toggleDirty();
        this.updateLayout();
    }
    
    /**
     * Recomputes the header, tiles and list geometry, then clamps selectedIndex and topIndex into
     * the list. The selection is clamped first and the window after it, so the selected row ends
     * up visible whenever the list is long enough.
     */
    private void updateLayout() {
        // Gradients are made here only while AppContext.ready is false; resetState also builds
        // them.
        if (!AppContext.ready) {
            this.createGradients();
        }
        this.headerHeight = ChatController.getListTop();
        this.listSize = ChatController.getTilesHeight();
        if (this.headerPanel == null) {
            this.headerPanel = ContactHeader.getInstance();
        }
        this.headerPanel.setOffsetY(ChatController.getTilesHeight());
        // Only a positive index past the end is pulled back: with 5 items, 7 becomes 4. On an
        // empty list a positive index becomes -1, which initColors later raises to 0.
        if (this.selectedIndex > 0 && this.selectedIndex >= this.itemCount) {
            this.selectedIndex = this.itemCount - 1;
        }
        // Rows that fit below the header row and above the footer. For example, screen 320, header
        // 40, footer 30, header row 24 and row height 17 give (320 - 40 - 30 + 3 - 24) / 17 = 13.
        this.visibleRows = (ChatForm.screenHeight - this.headerHeight - ChatForm.footerHeight + 3 - this.headerPanel.getRowHeight()) / this.listRowHeight;
        this.headerPanel.setOffsetY(this.listSize);
        if (this.searchPanel != null) {
            ((ChatForm)this.searchPanel).setHeaderHeight(this.headerPanel.getOffsetY() - 3);
        }
        this.textScroll = 0;
        this.textOverflow = false;
        // Scrolls the window so the selected row becomes its last row when it lies below, or its
        // first row when it lies above. For example, 13 rows with selection 20 and top 0 give top
        // 8.
        if (this.selectedIndex - this.topIndex > this.visibleRows - 1 && this.selectedIndex < this.itemCount) {
            this.topIndex = this.selectedIndex - this.visibleRows + 1;
        }
        else if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
        // Removes blank space below the last item. For example, 30 items, top 20 and 13 rows give
        // top 17; 10 items with 13 rows give -3, which is clamped to 0.
        if (this.topIndex + this.visibleRows > this.itemCount - 1) {
            this.topIndex = this.itemCount - this.visibleRows;
            if (this.topIndex < 0) {
                this.topIndex = 0;
            }
        }
    }
    
    /**
     * Builds the selection-bar gradient (skin) from settings 128 and 129, and ChatForm's
     * background gradient from settings 142 and 143.
     */
    private void createGradients() {
        this.skin = new GradientBar(AppContext.resources.getSettingInt(128, 16), AppContext.resources.getSettingInt(129, 16), false);
        this.backgroundBox = new GradientBar(AppContext.resources.getSettingInt(142, 16), AppContext.resources.getSettingInt(143, 16), false);
    }
    
    /**
     * Paints one frame. It first syncs with a dirty session, then paints the tiles strip, then the
     * header or the search field. It then paints one of three bodies: a message or titled tip, a
     * plain tip for flags below 4, or the list rows. Exceptions are printed and swallowed, so the
     * pending-request icons and the full clip at the end still run; the early returns inside the
     * try skip them.
     */
    public final void paintContent(final Graphics g) {
        // enabled is cleared at the start of each paint. setAccount, refreshContent,
        // refreshPresence, tick and the search methods set it again.
        this.enabled = false;
        if (this.appController.chatOpened) {
            this.appController.chatOpened = false;
        }
        if (this.contactList == null) {
            return;
        }
        // Group rows in any state other than 1 use this arrow; it is reloaded on every paint to
        // match AppContext.mirrored.
        if (AppContext.mirrored) {
            this.arrowIcon = this.loadIcon("/leftarrow");
        }
        else {
            this.arrowIcon = this.loadIcon("/rightarrow");
        }
        try {
            if (this.appController.display.getCurrent() != this) {
                return;
            }
            // A dirty session means the visible list changed, so the count is re-read and the
            // session is told which item now sits at the old selected index.
            if (this.contactList != null && this.contactList.isDirty()) {
                this.currentAccount.getSession(true);
                this.itemCount = this.contactList.getVisibleItems().size();
                this.contactList.setSelected(this.contactList.getItem(this.selectedIndex));
                // The list has shrunk since the last group toggle. If the rows below topIndex no
                // longer fill the window and the list can scroll, topIndex is pulled up. For
                // example, 20 items, top 12 and 13 rows: 8 < 13, so top becomes 20 - 13 = 7. The
                // positive-top branch then makes it 8 and adds one to itemCount.
                if (this.savedCount > this.itemCount) {
                    this.savedCount = this.itemCount;
                    if (this.itemCount - this.topIndex < this.visibleRows && this.canScroll()) {
                        this.topIndex = this.itemCount - this.visibleRows;
                        if (this.topIndex < 0) {
                            this.topIndex = 0;
                        }
                        else {
                            ++this.topIndex;
                            ++this.itemCount;
                        }
                        final Vector visibleItems = this.contactList.getVisibleItems();
                        if (visibleItems.size() <= this.selectedIndex) {
                            return;
                        }
                        final Object element = visibleItems.elementAt(this.selectedIndex);
                        // A selected row whose text matches selfName is stepped past, as moveUp
                        // does.
                        if (element instanceof String && MiscUtil.matchesText((String)element, this.contactList.selfName)) {
                            ++this.selectedIndex;
                        }
                        this.textScroll = 0;
                        this.textOverflow = false;
                        this.contactList.expandFlag = this.topIndex;
                        this.contactList.focusIndex = this.selectedIndex;
                    }
                }
                this.initColors();
                this.selectedIndex = this.contactList.focusIndex;
                // An index equal to the count points one past the last row, so it is stepped back.
                // The exception is index 0 in search mode, which stays 0 when the filter found
                // nothing.
                if (this.selectedIndex == this.itemCount && !(ChatController.searchMode && this.selectedIndex == 0)) {
                    --this.selectedIndex;
                }
                this.contactList.toggleDirty();
                this.needsRepaint = true;
                this.appController.needsRedraw = true;
            }
            // The tiles strip is painted here for flags 2, encoding type 0 or flags below 4. The
            // list branch paints it again at the end.
            if (this.currentAccount.getFlags() == 2 || this.currentAccount.getEncodingType() == 0 || this.currentAccount.getFlags() < 4) {
                g.setClip(0, 0, ChatForm.screenWidth, this.listSize);
                this.appController.paintList(g, this.paintFlag);
            }
            g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
            // In search mode the header row is filled with the colour from setting 52, which is
            // first written into the panel's colors[19], and the search panel draws there.
            if (this.searchPanel != null && ChatController.searchMode) {
                ((ChatForm)this.searchPanel).colors[19] = this.imageLoader.getSettingHex(52);
                g.setColor(this.imageLoader.getSettingHex(52));
                g.fillRect(0, this.headerPanel.getOffsetY(), ChatForm.screenWidth, this.headerPanel.getRowHeight());
                this.searchPanel.paintContent(g);
            }
            else {
                // The header shows its unread marker when the chat session reports unread messages
                // or the account has properties set.
                boolean showUnread = this.currentAccount.getChatSession().hasUnread();
                if (!showUnread && this.currentAccount.properties != null) {
                    showUnread = true;
                }
                this.headerPanel.setUnread(showUnread);
                this.headerPanel.paint(g);
            }
            // Flags 2 or encoding type 0 replace the list. A non-zero encoding type shows the
            // wrapped "516" text, while encoding type 0 shows the tip under the "743" title.
            // Soft-key commands are cleared first, and each case fills its own slot.
            if (this.currentAccount.getFlags() == 2 || this.currentAccount.getEncodingType() == 0) {
                g.setColor(this.backgroundColor);
                final int bodyTop = this.headerHeight + this.headerPanel.getRowHeight();
                g.fillRect(0, bodyTop, ChatForm.screenWidth, ChatForm.screenHeight - bodyTop);
                this.clearCommands();
                Vector messageLines;
                if (this.currentAccount.getEncodingType() != 0) {
                    this.setItemSlot(AppConstants.protocolCode188, (byte)1);
                    String message = "516";
                    final int messageId = MiscUtil.lookupStringId("516");
                    if (messageId != -1) {
                        message = this.imageLoader.getLocalizedText(messageId);
                    }
                    messageLines = MiscUtil.wrapText(message, AppConstants2.boldSmallFont, ChatForm.screenWidth - 6);
                }
                else {
                    this.setItemSlot(AppConstants.protocolCode179, (byte)1);
                    String title = "743";
                    final int titleId = MiscUtil.lookupStringId("743");
                    if (titleId != -1) {
                        title = this.imageLoader.getLocalizedText(titleId);
                    }
                    messageLines = null;
                    this.drawTip(g, true, title);
                }
                if (messageLines != null) {
                    final int lineHeight = AppConstants2.boldSmallFont.getHeight() + 2;
                    // The message block starts a third of the way down the free space, but at
                    // least one line below the header. For example, screen 320, header bottom 64,
                    // 16 px lines and 3 lines give (320 - (64 + 48)) / 3 = 69, raised to 64 + 16 =
                    // 80.
                    int blockTop = (ChatForm.screenHeight - (this.headerPanel.getOffsetY() + this.headerPanel.getRowHeight() + lineHeight * messageLines.size())) / 3;
                    final int minimumTop = this.headerPanel.getOffsetY() + this.headerPanel.getRowHeight() + lineHeight;
                    if (blockTop < minimumTop) {
                        blockTop = minimumTop;
                    }
                    g.setColor(0);
                    final Font font = g.getFont();
                    g.setFont(AppConstants2.boldSmallFont);
                    for (int i = 0; i < messageLines.size(); ++i) {
                        g.drawString((String)messageLines.elementAt(i), ChatForm.screenWidth / 2, blockTop + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setFont(font);
                }
                // Zero content height and offset leave ChatForm nothing to scroll while no rows
                // are shown.
                this.setContentHeight(0);
                this.setScrollOffset(0);
                return;
            }
            // Flags below 4, other than 2 and with a non-zero encoding type, show only the default
            // tip. The pending-request icons are drawn here because this return skips the ones at
            // the end.
            if (this.currentAccount.getFlags() < 4) {
                final int bodyTop = this.headerPanel.getRowHeight() + this.headerHeight;
                g.setColor(this.backgroundColor);
                g.fillRect(0, bodyTop, ChatForm.screenWidth, ChatForm.screenHeight - bodyTop);
                this.drawTip(g, true, null);
                this.setScrollOffset(0);
                this.setContentHeight(0);
                if (this.currentAccount.pendingRequests > 0) {
                    this.headerPanel.paintIcons(g);
                }
                return;
            }
            // Rows are redrawn only for a forced repaint, a scrolling selected row, flags 4 or 9
            // and above, unread chats, a visible account or search mode. Otherwise this frame
            // paints only the tiles, the header and the search panel.
            if (this.needsRepaint || this.textOverflow || this.currentAccount.getFlags() == 4 || this.currentAccount.getFlags() >= 9 || this.fileTransfers.hasUnread() || this.currentAccount.visible || ChatController.searchMode) {
                this.needsRepaint = false;
                this.itemCount = this.contactList.getVisibleItems().size();
                // Tells ChatForm the full list height and where the window starts, capped at its
                // scroll range. For example, 30 rows of 17 px give 510, and top 17 gives offset
                // 289.
                this.setContentHeight(this.itemCount * this.listRowHeight);
                final int scrollOffset = this.topIndex * this.listRowHeight;
                if (scrollOffset <= this.getScrollRange()) {
                    this.setScrollOffset(scrollOffset);
                }
                else {
                    this.setScrollOffset(this.getScrollRange());
                }
                // drawRow reads this width to keep row text and the selection bar clear of the
                // scroll bar strip.
                if (this.canScroll()) {
                    this.scrollbarWidth = ChatForm.itemSpacing;
                }
                else {
                    this.scrollbarWidth = 0;
                }
                final int clipTop = this.headerHeight;
                int rowY = clipTop + this.headerPanel.getRowHeight();
                g.setColor(this.backgroundColor);
                g.fillRect(0, rowY, ChatForm.screenWidth, ChatForm.screenHeight - rowY);
                // Rows are drawn only while currentAccount.isBadVersion() returns true.
                if (this.currentAccount.isBadVersion()) {
                    if (AppContext.mirrored) {
                        // The clip leaves out the scroll bar strip (on the left when mirrored, on
                        // the right otherwise), everything above headerHeight, and the footer.
                        g.setClip(this.scrollbarWidth, clipTop, ChatForm.screenWidth - this.scrollbarWidth, ChatForm.screenHeight - clipTop - ChatForm.footerHeight);
                    }
                    else {
                        g.setClip(0, clipTop, ChatForm.screenWidth - this.scrollbarWidth, ChatForm.screenHeight - clipTop - ChatForm.footerHeight);
                    }
                    final Vector visibleItems;
                    if (this.contactList != null && (visibleItems = this.contactList.getVisibleItems()) != null) {
                        // The Vector's monitor is held while indices into it are computed and
                        // used, so other code that locks it cannot change it mid-draw.
                        synchronized (visibleItems) {
                            final ContactGroup group = this.contactList.getGroup(ContactList2.defaultGroupName);
                            final int topIndex = this.topIndex;
                            int endIndex;
                            // One row past the window is drawn so a partly visible last row is
                            // filled. For example, top 17, 13 rows and 30 items give min(31, 30) =
                            // 30.
                            if (this.topIndex + this.visibleRows + 1 < visibleItems.size()) {
                                endIndex = this.topIndex + this.visibleRows + 1;
                            }
                            else {
                                endIndex = visibleItems.size();
                            }
                            // drop cached row images outside the visible range
                            if (topIndex > 0) {
                                // Each scan stops at the first item that has no cached image, so
                                // only the run of cached rows next to the window is evicted.
                                for (int i = topIndex - 1; i >= 0 && this.rowImageCache.remove(this.contactList.getItem(i)) != null; --i) {}
                            }
                            for (int i = endIndex; i < visibleItems.size() && this.rowImageCache.remove(this.contactList.getItem(i)) != null; ++i) {}
                            // Stops at endIndex, or as soon as the next row would start below the
                            // footer, whichever comes first.
                            for (int index = topIndex; index < endIndex && index <= this.topIndex + this.visibleRows + 1; ++index) {
                                final Object item = visibleItems.elementAt(index);
                                boolean inDefaultGroup;
                                // Only contacts owned by the default group get drawRow's chat-icon
                                // treatment.
                                if (item instanceof Avatar) {
                                    inDefaultGroup = (((Avatar)item).owner == group);
                                }
                                else {
                                    inDefaultGroup = false;
                                }
                                this.drawRow(item, rowY, index == this.selectedIndex, inDefaultGroup, g);
                                // A pending group gets the current animation frame over its row, 5
                                // px from the edge and vertically centred. For example, a 17 px
                                // row and a 12 px frame put it at rowY + 8 - 6 = rowY + 2.
                                if (item instanceof ContactGroup && ((ContactGroup)item).isPending()) {
                                    final Image frame = this.animationFrames[this.bannerFrame];
                                    if (frame != null) {
                                        final int frameY = rowY + (this.listRowHeight >> 1) - (frame.getHeight() >> 1);
                                        if (AppContext.mirrored) {
                                            g.drawImage(frame, ChatForm.screenWidth - 5, frameY, Graphics.TOP | Graphics.RIGHT);
                                        }
                                        else {
                                            g.drawImage(frame, 5, frameY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                if ((rowY += this.listRowHeight) > ChatForm.screenHeight - ChatForm.footerHeight) {
                                    break;
                                }
                            }
                            // An empty search result shows the wrapped "523" text, centred in the
                            // width left of the scroll bar, with 4 px between lines.
                            if (ChatController.searchMode && visibleItems.size() == 0) {
                                g.setFont(this.boldFont);
                                String emptyText = "523";
                                final int emptyTextId = MiscUtil.lookupStringId("523");
                                if (emptyTextId != -1) {
                                    emptyText = AppContext.resources.getLocalizedText(emptyTextId);
                                }
                                final Vector emptyLines = MiscUtil.wrapText(emptyText, this.boldFont, ChatForm.screenWidth);
                                g.setColor(this.emptyTextColor);
                                for (int j = 0; j < emptyLines.size(); ++j) {
                                    g.drawString((String)emptyLines.elementAt(j), (ChatForm.screenWidth - this.scrollbarWidth) / 2, (this.boldFont.getHeight() + 4) * j + rowY, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            // Advances the pending animation by one frame per full row repaint,
                            // wrapping from 7 back to 0.
                            if (this.currentAccount.pendingRequests > 0) {
                                ++this.bannerFrame;
                                this.bannerFrame = ((this.bannerFrame > 7) ? 0 : this.bannerFrame);
                            }
                        }
                    }
                    g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
                }
            }
            // The tiles strip is painted again after the rows, clipped to its own height, so it
            // ends up on top of anything drawn in its area.
            g.setClip(0, 0, ChatForm.screenWidth, this.listSize);
            this.appController.paintList(g, this.paintFlag);
            if (this.searchPanel != null && ChatController.searchMode) {
                this.searchPanel.paintContent(g);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.currentAccount.pendingRequests > 0) {
            this.headerPanel.paintIcons(g);
        }
        g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    /**
     * Makes the next paint redraw all rows and marks the header as refreshed.
     */
    public final void resetRepaintFlag() {
        this.needsRepaint = true;
        this.headerPanel.setRefreshed(true);
    }
    
    /**
     * Re-applies account state: chat labels, soft keys, geometry, header name, avatar and last
     * message. It also scrolls toward the selection, re-runs or ends a search, and clears the
     * unread highlight when no chat has unread messages. It returns at once while there is no
     * header.
     */
    public final void refreshContent() {
        if (this.headerPanel == null) {
            return;
        }
        super.refreshContent();
        ResourceCache.setEntryValue(AppConstants.protocolCode141, "708");
        ResourceCache.setEntryValue(AppConstants.protocolCode142, this.appController.getKeyAt(TextKeys.CHAT_OPTIONS, this.currentAccount));
        this.initColors();
        this.headerHeight = ChatController.getListTop();
        this.listSize = ChatController.getTilesHeight();
        this.headerPanel.setOffsetY(ChatController.getTilesHeight());
        this.headerPanel.setSubtitleFor(this.currentAccount.getDisplayName(), this.currentAccount);
        if (this.currentAccount.avatarsEnabled) {
            Image image = null;
            try {
                // Builds the header avatar from the account's cached bytes. With no bytes, null is
                // passed; a decode failure skips setAvatar entirely.
                if (this.currentAccount.cacheBytes != null && this.currentAccount.cacheBytes.length > 0) {
                    image = Image.createImage(this.currentAccount.cacheBytes, 0, this.currentAccount.cacheBytes.length);
                }
                this.headerPanel.setAvatar(image);
            }
            catch (Exception ex) {}
        }
        this.headerPanel.setSubtitle(this.currentAccount.getLastMessage());
        this.headerPanel.setRefreshed(true);
        if (this.currentAccount.pendingRequests != 0) {
            this.headerPanel.startAnimation();
        }
        // timeoutMillis is 50 here against 500 in scheduleRepaint, and paintFlag is true here
        // against false there.
        this.timeoutMillis = 50;
        this.paintFlag = true;
        // When the selection sits below the window, the window moves down by a single row; when it
        // sits above, the top jumps straight to it.
        if (this.selectedIndex > this.topIndex + this.visibleRows - 1) {
            ++this.topIndex;
            this.contactList.expandFlag = this.topIndex;
        }
        else if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
            this.contactList.expandFlag = this.topIndex;
        }
        this.appController.needsRedraw = true;
        // With searchActive set, a non-empty query is filtered again, and an empty one leaves
        // search mode and restores the saved list.
        if (ChatController.searchMode && this.searchActive) {
            if (this.searchField.getInputText().length() > 0) {
                this.performSearch();
            }
            else {
                ChatController.searchMode = false;
                this.restoreSearch();
            }
        }
        this.clearUnread(false);
        this.enabled = true;
    }
    
    /**
     * Sets the 500 timeout, clears paintFlag and schedules a tick.
     */
    public final void scheduleRepaint() {
        this.timeoutMillis = 500;
        this.paintFlag = false;
        this.scheduleTick(0);
    }
    
    /**
     * Stores the colours used when painting. backgroundColor fills the list area, and
     * selectedTextColor is the usual row text colour. emptyTextColor is set before a row's icon is
     * drawn and also colours the empty-search text. tipColor colours the tip caption, and
     * secondaryTextColor the part of a row after '-'.
     */
    public final void setColorScheme(final int n, final int n2, final int backgroundColor, final int n3, final int selectedTextColor, final int emptyTextColor, final int tipColor, final int secondaryTextColor) {
        this.backgroundColor = backgroundColor;
        this.selectedTextColor = selectedTextColor;
        this.emptyTextColor = emptyTextColor;
        this.tipColor = tipColor;
        this.secondaryTextColor = secondaryTextColor;
    }
    
    /**
     * Colour for rows whose text matches contactList.selfName, whether selected or not.
     */
    public final void setUnreadColor(final int unreadTextColor) {
        this.unreadTextColor = unreadTextColor;
    }
    
    /**
     * Draws item o at y. selected marks the selected row and inDefaultGroup a contact in the default group. A
     * cached image is reused unless the item's changed or dirty flag is set; the flag is cleared
     * here, so each change causes exactly one re-render.
     */
    private void drawRow(final Object o, final int y, final boolean selected, final boolean inDefaultGroup, final Graphics graphics) {
        // Hashtable compares keys with equals, so string rows are keyed by their text.
        Image image = (Image)this.rowImageCache.get(o);
        if (o instanceof ContactGroup) {
            final ContactGroup group = (ContactGroup)o;
            if (group.isChanged()) {
                group.setChanged(false);
                this.rowImageCache.remove(o);
                image = null;
            }
        }
        else if (o instanceof Avatar) {
            final Avatar contact = (Avatar)o;
            // A default-group contact whose conversation is loading is marked dirty on every draw,
            // so its row is re-rendered each frame and its icon can blink.
            if (inDefaultGroup && this.fileTransfers.getConversation(contact.fileName) != null && this.fileTransfers.getConversation(contact.fileName).isLoading()) {
                contact.setDirty(true);
            }
            if (contact.isDirty()) {
                contact.setDirty(false);
                this.rowImageCache.remove(o);
                image = null;
            }
        }
        if (image == null) {
            // The row is drawn once into its own screen-wide image of one row height; later frames
            // only blit that image at y.
            final Image rowImage = Image.createImage(ChatForm.screenWidth, this.listRowHeight);
            final Graphics rowGraphics = rowImage.getGraphics();
            Image icon = null;
            int inset = 3;
            Vector elements = null;
            rowGraphics.setFont(this.smallFont);
            if (selected) {
                rowGraphics.setColor(this.selectedTextColor);
            }
            else {
                rowGraphics.setColor(this.emptyTextColor);
            }
            boolean hasSuffix = false;
            boolean isGroup = false;
            String countText = "";
            String rowText;
            // A string equal to selfName gets the "/emptyitem" icon at inset 3. Any other string
            // gets the "/status_preauth" icon, the iconOffset indent, and localized text 554 plus
            // " - " in front.
            if (o instanceof String) {
                rowText = (String)o;
                if (MiscUtil.matchesText(rowText, this.contactList.selfName)) {
                    inset = 3;
                    icon = this.loadIcon("/emptyitem");
                }
                else {
                    icon = this.loadIcon("/status_preauth");
                    inset = 3 + CanvasView.iconOffset;
                    rowText = AppContext.resources.getLocalizedText(554) + " - " + rowText;
                }
            }
            else if (o instanceof Avatar) {
                final Avatar contact = (Avatar)o;
                if (this.currentAccount.avatarsEnabled && contact.hasChanged()) {
                    this.appController.openContact(contact);
                }
                rowText = contact.getDisplayName();
                // A caption or url suffix is joined to the name with '-', placed before the name
                // when mirrored. hasSuffix then draws everything after the first '-' in
                // secondaryTextColor.
                if (!contact.isDefaultType() && contact.caption != null && contact.caption.length() > 0) {
                    hasSuffix = true;
                    // When url matches "525" the caption is not added, but hasSuffix stays true
                    // for the '-' split below.
                    if (!MiscUtil.matchesText(contact.url, "525")) {
                        if (AppContext.mirrored) {
                            rowText = contact.caption + '-' + rowText;
                        }
                        else {
                            rowText = rowText + '-' + contact.caption;
                        }
                    }
                }
                else if (contact.url != null && contact.url.length() > 0) {
                    hasSuffix = true;
                    final int lookupStringId = MiscUtil.lookupStringId("525");
                    if (lookupStringId != -1) {
                        AppContext.resources.getLocalizedText(lookupStringId);
                    }
                    if (!contact.isDefaultType()) {
                        // The url goes through stripDomain, which returns it unchanged unless it
                        // matches a status entry in the settings table.
                        final String suffix = stripDomain(contact.url);
                        if (AppContext.mirrored) {
                            rowText = suffix + '-' + rowText;
                        }
                        else {
                            rowText = rowText + '-' + suffix;
                        }
                    }
                }
                try {
                    inset = 3 + CanvasView.iconOffset;
                    // Default-group contacts show chat icons instead of a status icon:
                    // "/status_readim" when no conversation is loading, and a blink otherwise.
                    if (inDefaultGroup) {
                        final MessageHistory conversation;
                        if ((conversation = this.currentAccount.getChatSession().getConversation(contact.fileName)) != null && conversation.isLoading()) {
                            // blink between the new and read icons
                            if (conversation.unread++ < 5) {
                                icon = this.loadIcon("/status_newim");
                            }
                            else if (conversation.unread++ < 10) {
                                icon = this.loadIcon("/status_readim");
                            }
                            else {
                                icon = this.loadIcon("/status_newim");
                                conversation.unread = 0;
                            }
                        }
                        else {
                            icon = this.loadIcon("/status_readim");
                        }
                    }
                    else {
                        icon = this.appController.getStatusIcon(contact, this.currentAccount);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                // Group rows: state 1 shows the down arrow and other states show the side arrow. A
                // pending group gets no icon here, because paintContent draws the animation frame
                // over it.
                final ContactGroup group = (ContactGroup)o;
                isGroup = true;
                rowText = group.getDisplayName();
                if (!group.isPending()) {
                    if (group.state == 1) {
                        icon = this.downArrowIcon;
                    }
                    else {
                        icon = this.arrowIcon;
                    }
                }
                else {
                    this.animationFrames[this.bannerFrame].getWidth();
                }
                // Ordinary groups show describe() after the name, and an unselected row clips the
                // name so the count still fits. For example, 240 - (16 + 3 + 3 + 10 + 30 + 4)
                // leaves 174 px for the name. Special groups show their size in parentheses.
                if (!ContactList2.isSpecialGroup(group.label)) {
                    countText = group.describe();
                    if (!selected) {
                        final int countWidth = rowGraphics.getFont().stringWidth(countText);
                        final int nameWidth = rowGraphics.getFont().stringWidth(rowText + " ");
                        final int available = ChatForm.screenWidth - (this.iconWidth + 3 + 3 + this.wideCharWidth + countWidth + this.scrollbarWidth);
                        if (nameWidth > available) {
                            rowText = MiscUtil.clipText(rowText, rowGraphics.getFont(), available);
                        }
                    }
                }
                else {
                    countText = "(" + group.getSize() + ")";
                }
            }
            int textWidth;
            if (rowText != null) {
                textWidth = rowGraphics.getFont().stringWidth(rowText);
            }
            else {
                textWidth = 0;
            }
            // The selected row gets the skin gradient as its background bar, kept clear of the
            // scroll bar strip.
            if (selected) {
                if (AppContext.mirrored) {
                    this.skin.drawCached(this.scrollbarWidth + 1, -1, ChatForm.screenWidth - this.scrollbarWidth, this.listRowHeight, rowGraphics);
                }
                else {
                    this.skin.drawCached(0, 1, ChatForm.screenWidth - this.scrollbarWidth - 1, this.listRowHeight, rowGraphics);
                }
                rowGraphics.setColor(this.emptyTextColor);
            }
            // Non-mirrored icons sit at x = inset, centred vertically; mirrored icons are
            // right-anchored at screenWidth - inset with top 0. For example, inset 22, a 17 px row
            // and a 16 px icon give x 22 and y (17 - 16) >> 1 = 0.
            if (icon != null) {
                if (AppContext.mirrored) {
                    rowGraphics.drawImage(icon, ChatForm.screenWidth - 5 - inset + 5, 0, Graphics.TOP | Graphics.RIGHT);
                }
                else {
                    rowGraphics.drawImage(icon, inset + 5 - 5, 0 + (this.listRowHeight - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            // Text colour does not depend on selection: rows matching selfName use
            // unreadTextColor, and all others use selectedTextColor.
            if (selected) {
                if (MiscUtil.matchesText(rowText, this.contactList.selfName)) {
                    rowGraphics.setColor(this.unreadTextColor);
                }
                else {
                    rowGraphics.setColor(this.selectedTextColor);
                }
            }
            else if (MiscUtil.matchesText(rowText, this.contactList.selfName)) {
                rowGraphics.setColor(this.unreadTextColor);
            }
            else {
                rowGraphics.setColor(this.selectedTextColor);
            }
            // Text starts after the inset, the icon and 3 px; availableWidth is the width left before the
            // scrollbar and the wide-character margin. Example: screen 240, scrollbar 4, icon 16,
            // inset 22 and 'W' 10 put text at x 41 with 240 − 4 − 51 = 185 px.
            final int textX = this.iconWidth + inset + 3;
            int textScroll = 0;
            final int availableWidth = ChatForm.screenWidth - this.scrollbarWidth - (textX + this.wideCharWidth);
            if (rowText != null && textWidth > availableWidth) {
                // Long text is cut to end 5 px before the screen edge, which is wider than availableWidth, so
                // a selected row can still overflow and scroll.
                rowText = MiscUtil.clipText(rowText, rowGraphics.getFont(), ChatForm.screenWidth - textX - 5);
            }
            int drawAsItems = 0;
            boolean exceedsWidth = false;
            // Non-group text containing special characters is split into text and emoticon
            // elements, and exceedsWidth then measures those elements together with the smiley
            // frames.
            if (!isGroup && MessengerUtils.containsSpecialChars(rowText)) {
                elements = new Vector();
                MessengerUtils.splitWithEmoticons(rowText, elements, this.currentAccount);
                if (elements.size() > 0) {
                    drawAsItems = 1;
                    exceedsWidth = TextUtil.exceedsWidth(elements, ChatController.getInstance().smileyFrames, rowGraphics.getFont(), availableWidth);
                }
            }
            // scroll the text of a selected row that does not fit
            if (rowText != null && selected && ((drawAsItems == 1 && exceedsWidth) || textWidth > availableWidth)) {
                this.textOverflow = true;
                textScroll = this.textScroll;
                // Scrolling continues while the rest of the text plus a 25 px gap is wider than
                // availableWidth. The first step waits 28 frames and later steps 3 frames each. Once the tail
                // fits, it stays for 10 frames and the row then jumps back to the start.
                if ((this.scrollTicks >= 25 && drawAsItems == 1 && TextUtil.exceedsWidthFrom(elements, ChatController.getInstance().smileyFrames, rowGraphics.getFont(), availableWidth - 25, this.textScroll)) || this.smallFont.substringWidth(rowText, this.textScroll, rowText.length() - this.textScroll) + 25 > availableWidth) {
                    ++this.scrollTicks;
                    if (this.textScroll != 0) {
                        if (this.scrollTicks >= 3) {
                            this.scrollTicks = 0;
                            ++this.textScroll;
                        }
                    }
                    else if (this.scrollTicks >= 28) {
                        this.scrollTicks = 0;
                        ++this.textScroll;
                    }
                }
                else {
                    ++this.scrollTicks;
                    if (this.scrollTicks > 10) {
                        textScroll = 0;
                        this.textScroll = 0;
                    }
                }
            }
            // textY is the top-aligned text y; rows without emoticons use listRowHeight / 2 − fontHeight
            // / 2 instead.
            final int textY = 0 + this.textYOffset;
            if (AppContext.mirrored) {
                if (drawAsItems == 1) {
                    if (selected && exceedsWidth) {
                        TextUtil.drawItems(rowGraphics, elements, ChatController.getInstance().smileyFrames, ChatForm.screenWidth - textX, textY, Graphics.RIGHT);
                    }
                    else {
                        TextUtil.drawItems(rowGraphics, elements, ChatController.getInstance().smileyFrames, ChatForm.screenWidth - textX, textY, Graphics.RIGHT);
                    }
                }
                else {
                    // Anchor 24 is TOP | RIGHT, so mirrored text is right-aligned at screenWidth −
                    // textX, with the count text to its left.
                    rowGraphics.drawString(rowText, ChatForm.screenWidth - textX, textY, Graphics.TOP | Graphics.RIGHT);
                    rowGraphics.drawString(" " + countText, ChatForm.screenWidth - textX - textWidth, textY, Graphics.TOP | Graphics.RIGHT);
                }
            }
            else if (drawAsItems == 1) {
                if (selected && exceedsWidth) {
                    TextUtil.drawItems(rowGraphics, elements, ChatController.getInstance().smileyFrames, textX, textY, Graphics.LEFT);
                }
                else {
                    TextUtil.drawItems(rowGraphics, elements, ChatController.getInstance().smileyFrames, textX, textY, Graphics.LEFT);
                }
            }
            else if (hasSuffix) {
                final int headLength;
                int tailX;
                int tailStart;
                if ((headLength = rowText.indexOf(45) + 1 - textScroll) >= 0) {
                    rowGraphics.drawSubstring(rowText, textScroll, headLength, textX, 0 + this.textYOffset, Graphics.TOP | Graphics.LEFT);
                    tailX = textX + this.smallFont.substringWidth(rowText, textScroll, headLength);
                    tailStart = rowText.indexOf(45) + 1;
                }
                else {
                    tailX = textX;
                    tailStart = textScroll;
                }
                rowGraphics.setColor(this.secondaryTextColor);
                rowGraphics.drawSubstring(rowText, tailStart, rowText.length() - tailStart, tailX, 0 + (this.listRowHeight >> 1) - (ChatForm.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
            else {
                // Plain rows centre the text vertically using ChatForm.fontHeight and put " " plus
                // the count text right after it. For example, a 17 px row and a 13 px font give y
                // = 8 - 6 = 2.
                rowGraphics.drawString(rowText, textX, 0 + (this.listRowHeight >> 1) - (ChatForm.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                rowGraphics.drawString(" " + countText, textX + textWidth, 0 + (this.listRowHeight >> 1) - (ChatForm.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
            // The finished row replaces any cache entry for the item.
            this.rowImageCache.put(o, rowImage);
            image = rowImage;
        }
        if (image != null) {
            graphics.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Rebuilds the popup menu for the selected item through onItemSelected. It does nothing when
     * the index is past the visible list, or when it is negative in search mode.
     */
    public final void resetSelection() {
        final Vector visibleItems;
        if ((visibleItems = this.contactList.getVisibleItems()) != null && visibleItems.size() > this.selectedIndex) {
            if (ChatController.searchMode && (this.selectedIndex < 0 || visibleItems.size() == 0)) {
                return;
            }
            this.onItemSelected(visibleItems.elementAt(this.selectedIndex));
        }
    }
    
    /**
     * Sets the soft-key and navigator bindings for the selected row. The row is sorted into
     * category 1 (ordinary group), 2 (hidden group) or 3 (default group), and commands are bound
     * by account flags, group state, lock state and search mode. Null rows, ContactHeader rows and
     * rows matching selfName get no bindings.
     */
    public final void initColors() {
        if (this.contactList == null) {
            return;
        }
        final Vector visibleItems = this.contactList.getVisibleItems();
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        if (visibleItems != null && visibleItems.size() > this.selectedIndex) {
            final Object element = visibleItems.elementAt(this.selectedIndex);
            Avatar contact = null;
            if (element == null || element instanceof ContactHeader) {
                return;
            }
            final boolean isString = element instanceof String;
            if (!isString || !MiscUtil.matchesText((String)element, this.contactList.selfName)) {
                int category;
                ContactGroup group;
                // Strings count as default-group rows, and with flags 9 and above they also bind
                // protocolCode131 labelled "702".
                if (isString) {
                    if (this.currentAccount.getFlags() >= 9) {
                        ResourceCache.setEntryValue(AppConstants.protocolCode131, "702");
                        this.bindCommand(this.navigator, AppConstants.protocolCode131);
                    }
                    category = 3;
                    group = this.contactList.getGroup(ContactList2.defaultGroupName);
                }
                else {
                    String groupName;
                    if (element instanceof Avatar) {
                        contact = (Avatar)element;
                        // A default-type contact outside the default group is handled as a member
                        // of the hidden group.
                        if (this.contactList.getGroup(ContactList2.defaultGroupName) != contact.owner && contact.isDefaultType()) {
                            group = this.contactList.getGroup(ContactList2.hiddenGroupName);
                        }
                        else {
                            group = contact.owner;
                        }
                        groupName = group.getDisplayName();
                    }
                    else {
                        group = (ContactGroup)element;
                        groupName = group.getDisplayName();
                    }
                    if (groupName.equals(ContactList2.hiddenGroupName)) {
                        category = 2;
                    }
                    else if (groupName.equals(ContactList2.defaultGroupName)) {
                        category = 3;
                    }
                    else {
                        category = 1;
                    }
                }
                final int state = group.state;
                // With the menu locked or the account blocked, the navigator loses its focused
                // command and nothing else is bound.
                if (ChatController.getInstance().menuLocked || this.currentAccount.blocked) {
                    this.setFocusedItem(this.navigator, null);
                    return;
                }
                this.removeItem(AppConstants.protocolCode141);
                this.removeItem(AppConstants.protocolCode122);
                this.removeItem(AppConstants.protocolCode130);
                this.removeItem(AppConstants.protocolCode208);
                ResourceCache.setEntryValue(AppConstants.protocolCode102, this.appController.getKeyAt(TextKeys.CONTACT_REMOVE, this.currentAccount));
                // Below flags 9, only CODE_10 is offered, in slot 1, and CODE_11 is removed.
                if (this.currentAccount.getFlags() < 9) {
                    this.removeItem(AppConstants2.CODE_11);
                    this.setItemSlot(AppConstants2.CODE_10, (byte)1);
                    return;
                }
                this.removeItem(AppConstants2.CODE_10);
                this.setItemSlot(AppConstants2.CODE_11, (byte)0);
                this.setCenterItem(AppConstants2.CODE_11);
                // Strings and group rows with flags 9 and above: a group in state 0 binds 122
                // labelled "694". In other states a string row gets a fresh 159 entry with text
                // 714, and a group binds 130 labelled "687". Search mode clears the focused
                // command instead.
                if (contact == null) {
                    if (this.currentAccount.getFlags() < 9) {
                        this.setItemSlot(AppConstants2.CODE_10, (byte)1);
                    }
                    else {
                        this.removeItem(AppConstants2.CODE_10);
                        this.appController.resetOnShow();
                        if (!ChatController.searchMode) {
                            if (state == 0) {
                                if (!isString) {
                                    ResourceCache.setEntryValue(AppConstants.protocolCode122, "694");
                                    this.bindCommand(this.navigator, AppConstants.protocolCode122);
                                }
                            }
                            else if (isString) {
                                ResourceCache.removeEntry(AppConstants.protocolCode159);
                                ResourceCache.registerEntry(AppConstants.protocolCode159, this.appController.resources.getLocalizedText(714), 1, 12, null);
                                this.setItemSlot(AppConstants.protocolCode159, (byte)1);
                            }
                            else {
                                ResourceCache.setEntryValue(AppConstants.protocolCode130, "687");
                                this.bindCommand(this.navigator, AppConstants.protocolCode130);
                            }
                        }
                        else {
                            this.setFocusedItem(this.navigator, null);
                        }
                        this.setItemSlot(AppConstants2.CODE_7, (byte)1);
                    }
                }
                if (this.currentAccount.getFlags() >= 9) {
                    this.removeItem(AppConstants2.CODE_10);
                }
                if (ChatController.searchMode && state == 1 && isString && category == 3) {
                    ResourceCache.setEntryValue(AppConstants.protocolCode131, "702");
                    this.bindCommand(this.navigator, AppConstants.protocolCode131);
                }
                // Contacts in a state-1 group. Category 1 binds 141, or, for a locked contact on
                // an extendedMode account other than "yah", 156 labelled UNLOCK_LABEL. Category 2
                // does the same, then binds 141 when isProtocolFlag() holds and clears focus
                // otherwise. Category 3 binds 131 and picks the label for 102.
                if (state == 1 && contact != null) {
                    switch (category) {
                        case 1: {
                            if (!isString) {
                                this.bindCommand(this.navigator, AppConstants.protocolCode141);
                            }
                            if (this.currentAccount.extendedMode && !this.currentAccount.getProtocol().equals("yah")) {
                                if (contact.locked) {
                                    this.removeItem(AppConstants.protocolCode141);
                                    if (!isString) {
                                        ResourceCache.setEntryValue(AppConstants.protocolCode156, this.appController.getKeyAt(TextKeys.UNLOCK_LABEL, this.currentAccount));
                                    }
                                    this.bindCommand(this.navigator, AppConstants.protocolCode156);
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (!contact.locked && !isString) {
                                this.bindCommand(this.navigator, AppConstants.protocolCode141);
                            }
                            this.addItem(AppConstants.protocolCode141);
                            if (this.currentAccount.extendedMode && !this.currentAccount.getProtocol().equals("yah")) {
                                if (contact.locked) {
                                    this.removeItem(AppConstants.protocolCode141);
                                    if (!isString) {
                                        ResourceCache.setEntryValue(AppConstants.protocolCode156, this.appController.getKeyAt(TextKeys.UNLOCK_LABEL, this.currentAccount));
                                    }
                                    this.bindCommand(this.navigator, AppConstants.protocolCode156);
                                }
                            }
                            if (this.currentAccount.isProtocolFlag()) {
                                this.bindCommand(this.navigator, AppConstants.protocolCode141);
                                break;
                            }
                            this.setFocusedItem(this.navigator, null);
                            break;
                        }
                        case 3: {
                            if (this.currentAccount.getFlags() >= 9 && !isString) {
                                ResourceCache.setEntryValue(AppConstants.protocolCode131, "702");
                                this.bindCommand(this.navigator, AppConstants.protocolCode131);
                            }
                            final String holdingGroup = this.contactList.findGroupOf(contact.fileName);
                            if (holdingGroup == null) {
                                // 102 is labelled CONTACT_ADD when no group holds the contact, and
                                // CONTACT_REMOVE when one does.
                                ResourceCache.setEntryValue(AppConstants.protocolCode102, this.appController.getKeyAt(TextKeys.CONTACT_ADD, this.currentAccount));
                            }
                            if (holdingGroup != null) {
                                ResourceCache.setEntryValue(AppConstants.protocolCode102, this.appController.getKeyAt(TextKeys.CONTACT_REMOVE, this.currentAccount));
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    this.setItemSlot(AppConstants2.CODE_7, (byte)1);
                }
                if (ChatController.searchMode) {
                    this.setItemSlot(AppConstants.protocolCode208, (byte)1);
                }
                // The account tab arrows are hidden during search.
                ChatController.accountAdapter.setArrowsVisible(!ChatController.searchMode);
            }
        }
    }
    
    /**
     * Rebuilds the shared popup menu for item o. Strings get only the common commands from
     * showMessageForm and buildMenuFinal. Groups get 124 as the default command, with 122 ("598")
     * or 130 ("583") under it depending on state. Contacts in state-1 groups get a
     * category-specific submenu under 108.
     */
    public final void onItemSelected(final Object o) {
        ChatForm.menuHandler.reset();
        if (o instanceof String) {
            this.showMessageForm(o);
            this.buildMenuFinal();
            return;
        }
        // The menu is kept clear of the tiles strip and the header row.
        ChatForm.menuHandler.setReservedHeight(ChatController.getListTop() + this.headerPanel.getRowHeight());
        final boolean isContact = o instanceof Avatar;
        Avatar contact = null;
        ContactGroup group;
        if (isContact) {
            contact = (Avatar)o;
            if (this.contactList.getGroup(ContactList2.defaultGroupName) != contact.owner && contact.isDefaultType()) {
                group = this.contactList.getGroup(ContactList2.hiddenGroupName);
            }
            else {
                group = contact.owner;
            }
        }
        else {
            group = (ContactGroup)o;
        }
        final String displayName;
        int category;
        // Categories match initColors: 2 for the hidden group, 3 for the default group and 1 for
        // any other.
        if ((displayName = group.getDisplayName()).equals(ContactList2.hiddenGroupName)) {
            category = 2;
        }
        else if (displayName.equals(ContactList2.defaultGroupName)) {
            category = 3;
        }
        else {
            category = 1;
        }
        if (contact == null) {
            ChatForm.menuHandler.setDefaultCommandById(AppConstants.protocolCode124);
            ChatForm.menuHandler.insertCommandById(AppConstants.protocolCode124, 0);
            if (group.state == 0) {
                ResourceCache.setEntryValue(AppConstants.protocolCode122, "598");
                ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode122, AppConstants.protocolCode124);
            }
            else {
                ResourceCache.setEntryValue(AppConstants.protocolCode130, "583");
                ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode130, AppConstants.protocolCode124);
            }
            if (this.currentAccount.clientType == 13) {
                this.currentAccount.isProtocol("msn");
            }
        }
        this.showMessageForm(o);
        if (group.state == 1 && contact != null) {
            ResourceCache.setEntryValue(AppConstants.protocolCode105, this.appController.getKeyAt(TextKeys.LOCK_ACTION, this.currentAccount));
            ResourceCache.setEntryValue(AppConstants.protocolCode156, this.appController.getKeyAt(TextKeys.UNLOCK_ACTION, this.currentAccount));
            switch (category) {
                case 1: {
                    // Category 1 makes 142 the default command but disabled. It fills the contact
                    // submenu with options, details, lock or unlock, 103 ("581") and remove, then
                    // puts 142 first.
                    ResourceCache.getEntry(AppConstants.protocolCode142).enabled = false;
                    ChatForm.menuHandler.setDefaultCommandById(AppConstants.protocolCode142);
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode146, AppConstants.protocolCode108);
                    ResourceCache.setEntryValue(AppConstants.protocolCode114, this.appController.getKeyAt(TextKeys.CONTACT_DETAILS, this.currentAccount));
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode114, AppConstants.protocolCode108);
                    if (this.currentAccount.extendedMode && !this.currentAccount.isProtocol("yah")) {
                        if (contact.locked) {
                            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode156, AppConstants.protocolCode108);
                        }
                        else {
                            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode105, AppConstants.protocolCode108);
                        }
                    }
                    ResourceCache.setEntryValue(AppConstants.protocolCode103, "581");
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode103, AppConstants.protocolCode108);
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode102, AppConstants.protocolCode108);
                    if (this.currentAccount.extendedMode && !this.currentAccount.isProtocol("yah")) {
                        if (contact.locked) {
                            ChatForm.menuHandler.removeCommandById(AppConstants.protocolCode142);
                        }
                    }
                    ChatForm.menuHandler.insertCommandById(AppConstants.protocolCode142, 0);
                    break;
                }
                case 2: {
                    // Category 2 enables 142 only when isProtocolFlag() is false, makes 139 the
                    // default command and drops 130.
                    ResourceCache.getEntry(AppConstants.protocolCode142).enabled = !this.currentAccount.isProtocolFlag();
                    ChatForm.menuHandler.setDefaultCommandById(AppConstants.protocolCode139);
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode146, AppConstants.protocolCode108);
                    ResourceCache.setEntryValue(AppConstants.protocolCode114, this.appController.getKeyAt(TextKeys.CONTACT_DETAILS, this.currentAccount));
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode114, AppConstants.protocolCode108);
                    if (this.currentAccount.extendedMode && !this.currentAccount.isProtocol("yah")) {
                        if (contact.locked) {
                            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode156, AppConstants.protocolCode108);
                        }
                        else {
                            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode105, AppConstants.protocolCode108);
                        }
                    }
                    ResourceCache.setEntryValue(AppConstants.protocolCode103, "581");
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode103, AppConstants.protocolCode108);
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode102, AppConstants.protocolCode108);
                    ChatForm.menuHandler.removeCommandById(AppConstants.protocolCode130);
                    if (this.currentAccount.extendedMode && !this.currentAccount.isProtocol("yah")) {
                        if (contact.locked) {
                            ChatForm.menuHandler.removeCommandById(AppConstants.protocolCode142);
                        }
                    }
                    ChatForm.menuHandler.insertCommandById(AppConstants.protocolCode142, 0);
                    break;
                }
                case 3: {
                    // Category 3 puts 109 first, with conference, 115 and, when there are several
                    // conversations, 113 under it. Contacts held by a group also get 146 and 103.
                    ChatForm.menuHandler.setDefaultCommandById(AppConstants.protocolCode109);
                    ChatForm.menuHandler.insertCommandById(AppConstants.protocolCode109, 0);
                    if (this.currentAccount.conferenceEnabled) {
                        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode167, AppConstants.protocolCode109);
                    }
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode115, AppConstants.protocolCode109);
                    if (this.fileTransfers.hasMultipleConversations()) {
                        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode113, AppConstants.protocolCode109);
                    }
                    Avatar entry;
                    if ((entry = this.contactList.getEntry(this.contactList.findGroupOf(contact.fileName), contact.fileName)) != null) {
                        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode146, AppConstants.protocolCode108);
                        ResourceCache.setEntryValue(AppConstants.protocolCode103, "581");
                        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode103, AppConstants.protocolCode108);
                    }
                    // Lock items on extendedMode accounts: "yah" offers lock only when no group
                    // holds the contact. Other accounts offer unlock for a locked group entry, and
                    // otherwise decide from the group entry or from the entry findEntry returns.
                    if (this.currentAccount.extendedMode) {
                        if (this.currentAccount.isProtocol("yah")) {
                            if (entry == null) {
                                ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode105, AppConstants.protocolCode108);
                            }
                        }
                        else if (entry != null && entry.locked) {
                            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode156, AppConstants.protocolCode108);
                        }
                        else {
                            // When no group holds the contact, its chat entry (findEntry) gives it,
                            // because its locked flag is read next.
                            if (entry == null) {
                                entry = this.contactList.findEntry(contact.fileName);
                            }
                            if (!entry.locked) {
                                ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode105, AppConstants.protocolCode108);
                            }
                            else {
                                ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode156, AppConstants.protocolCode108);
                            }
                        }
                    }
                    ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode102, AppConstants.protocolCode108);
                    break;
                }
                default:
                    break;
            }
        }
        this.buildMenuFinal();
    }
    
    /**
     * Adds the commands every selection shares: the contact menu 108 for non-string rows, the
     * status menu 107 with per-protocol status items, the list commands 136, the list options and
     * the view options 143.
     */
    private void showMessageForm(final Object o) {
        boolean isString = false;
        Avatar contact = null;
        if (o instanceof String) {
            isString = true;
        }
        else if (o instanceof Avatar) {
            contact = (Avatar)o;
        }
        if (!isString) {
            ResourceCache.setEntryValue(AppConstants.protocolCode108, this.appController.getKeyAt(TextKeys.CONTACT_MENU, this.currentAccount));
            ChatForm.menuHandler.addCommandById(AppConstants.protocolCode108);
        }
        ChatForm.menuHandler.addCommandById(AppConstants.protocolCode107);
        final String groupName;
        // An empty group name adds 136 without the move item 157. Otherwise 157 is added only for
        // rows in a group other than the default and hidden ones, and only when isSupportedType
        // accepts the row's type.
        if (MiscUtil.isEmptyText(groupName = this.contactList.getItemName(this.selectedIndex))) {
            ChatForm.menuHandler.addCommandById(AppConstants.protocolCode136);
        }
        else {
            final Object item = this.contactList.getItem(this.selectedIndex);
            boolean movable = true;
            if (item != null && item instanceof Avatar) {
                movable = Avatar.isSupportedType(((Avatar)item).type);
            }
            ChatForm.menuHandler.addCommandById(AppConstants.protocolCode136);
            if (!groupName.equals(ContactList2.defaultGroupName) && !groupName.equals(ContactList2.hiddenGroupName) && movable) {
                ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode157, AppConstants.protocolCode136);
            }
        }
        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode158, AppConstants.protocolCode136);
        ChatForm.menuHandler.addCommandById(AppConstants.protocolCodeListOptions);
        ResourceCache.setEntryValue(AppConstants.protocolCode143, this.appController.getKeyAt(TextKeys.VIEW_OPTIONS, this.currentAccount));
        ChatForm.menuHandler.addCommandById(AppConstants.protocolCode143);
        // Group rows, which are neither contacts nor strings, get remove (102) under 108.
        if (contact == null && !isString) {
            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode102, AppConstants.protocolCode108);
        }
        // Status items by protocol: available always; busy for "msn", "yah", "ovi", "gta" or
        // isValid accounts; invisible for "yah" and for accounts that are not "gta", "yah" or
        // isValid; away for "aim", "msn", "icq", "ovi" or isValid. For example, a "gta" account
        // gets only available and busy.
        ResourceCache.setEntryValue(AppConstants.protocolCode150, this.appController.getKeyAt(TextKeys.AVAILABLE, this.currentAccount));
        ChatForm.menuHandler.addSubCommandWithIcon(AppConstants.protocolCode150, AppConstants.protocolCode107, this.loadIcon("/status_online"));
        if (this.currentAccount.isProtocol("msn") || this.currentAccount.isProtocol("yah") || this.currentAccount.isProtocol("ovi") || this.currentAccount.isProtocol("gta") || ChatController.isValid(this.currentAccount)) {
            ChatForm.menuHandler.addSubCommandWithIcon(AppConstants.protocolCode152, AppConstants.protocolCode107, this.loadIcon("/status_busy"));
        }
        if (this.currentAccount.isProtocol("yah")) {
            ChatForm.menuHandler.addSubCommandWithIcon(AppConstants.protocolCode154, AppConstants.protocolCode107, this.loadIcon("/status_invisible"));
        }
        if (this.currentAccount.isProtocol("aim") || this.currentAccount.isProtocol("msn") || this.currentAccount.isProtocol("icq") || this.currentAccount.isProtocol("ovi") || ChatController.isValid(this.currentAccount)) {
            ChatForm.menuHandler.addSubCommandWithIcon(AppConstants.protocolCode151, AppConstants.protocolCode107, this.loadIcon("/status_away"));
        }
        if (!this.currentAccount.isProtocol("gta") && !this.currentAccount.isProtocol("yah") && !ChatController.isValid(this.currentAccount)) {
            ChatForm.menuHandler.addSubCommandWithIcon(AppConstants.protocolCode154, AppConstants.protocolCode107, this.loadIcon("/status_invisible"));
        }
    }
    
    /**
     * Appends the account menu 119 ("594") with conference, 132 ("611"), and account switching
     * when more than one account is enabled. Next come the sharing entry 195, then MENU_TOP_ITEM
     * and MENU_GROUP with the own-settings items. Finally it enables 124, 136 and the list options
     * only in search mode.
     */
    private void buildMenuFinal() {
        ResourceCache.setEntryValue(AppConstants.protocolCode119, "594");
        ChatForm.menuHandler.addCommandById(AppConstants.protocolCode119);
        // For presence accounts, the status-text entry is marked selected and placed under the
        // status menu.
        if (this.currentAccount.hasPresence) {
            ResourceCache.getEntry(AppConstants.protocolCode204).selected = true;
            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode204, AppConstants.protocolCode107);
        }
        if (this.appController.currentAccount.conferenceEnabled) {
            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode168, AppConstants.protocolCode119);
        }
        ResourceCache.setEntryValue(AppConstants.protocolCode132, "611");
        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode132, AppConstants.protocolCode119);
        if (this.appController.countEnabled() > 1) {
            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCodeSwitchAccount, AppConstants.protocolCode119);
        }
        if (!this.currentAccount.isProtocol("aim")) {
            this.currentAccount.isProtocol("yah");
        }
        if (this.appController.messenger.getMainScreen().hasHandler() && this.currentAccount.sharingAllowed) {
            // The entry is removed and registered again so its text carries the current account's
            // row.
            ResourceCache.removeEntry(AppConstants.protocolCode195);
            ResourceCache.registerEntry(AppConstants.protocolCode195, MessengerUtils.getStringById(253, this.appController.getAccountRow(this.currentAccount)), 2, 2, null);
            ChatForm.menuHandler.addCommandById(AppConstants.protocolCode195);
        }
        ChatForm.menuHandler.addCommandById(AppConstants2.MENU_TOP_ITEM);
        ChatForm.menuHandler.addCommandById(AppConstants2.MENU_GROUP);
        this.appController.resetOnShow();
        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode147, AppConstants2.MENU_GROUP);
        ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode129, AppConstants2.MENU_GROUP);
        if (this.currentAccount.avatarsEnabled && this.currentAccount.getFlags() >= 9) {
            // own picture: from the phone's files or the camera
            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode106, AppConstants2.MENU_GROUP);
            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode166, AppConstants2.MENU_GROUP);
        }
        if (this.appController.getType() > 1) {
            ChatForm.menuHandler.addSubCommandById(AppConstants.protocolCode189, AppConstants2.MENU_GROUP);
        }
        ResourceCache.getEntry(AppConstants.protocolCode124).enabled = ChatController.searchMode;
        ResourceCache.getEntry(AppConstants.protocolCode136).enabled = ChatController.searchMode;
        ResourceCache.getEntry(AppConstants.protocolCodeListOptions).enabled = ChatController.searchMode;
    }
    
    /**
     * Moves the selection one row down, wrapping from the last row to the first, and keeps the
     * window around it. Old and new rows are flagged so their cached images are redrawn with and
     * without the bar. String rows lose their cache entry; other rows go through markItemChanged
     * and setSelected. Does nothing on an empty list.
     */
    public final void moveDown() {
        if (this.contactList.getVisibleItems().size() == 0) {
            return;
        }
        final Object item;
        final ContactGroup group;
        // If the row being left is a state-1 group with no members, a second move skips the row
        // after it. Ordinary groups count active members, and special groups count their size.
        if (this.itemCount > 0 && (item = this.contactList.getItem(this.getSelectedIndex())) != null && item instanceof ContactGroup && ((!ContactList2.isSpecialGroup((group = (ContactGroup)item).label) && group.getActiveCount() == 0) || (ContactList2.isSpecialGroup(group.label) && group.getSize() == 0)) && group.state == 1) {
            this.skipNext = true;
        }
        final Object oldItem = this.contactList.getItem(this.selectedIndex);
        if (oldItem instanceof String) {
            this.rowImageCache.remove(oldItem);
        }
        else {
            ContactList2.markItemChanged(oldItem);
        }
        if (this.itemCount > 0) {
            ++this.selectedIndex;
            this.needsRepaint = true;
            // Wraps at the end: 10 rows with selection 9 give 10 % 10 = 0, and the check below
            // then sets topIndex to 0.
            this.selectedIndex %= this.itemCount;
        }
        // Scrolls by one row when the selection passes the bottom of the window.
        if (this.selectedIndex - this.topIndex > this.visibleRows - 1 && this.selectedIndex < this.itemCount) {
            ++this.topIndex;
        }
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
        this.textScroll = 0;
        this.textOverflow = false;
        // The session stores the window and the selection so a rebuilt list can restore them.
        this.contactList.expandFlag = this.topIndex;
        this.contactList.focusIndex = this.selectedIndex;
        final Object newItem = this.contactList.getItem(this.selectedIndex);
        if (newItem instanceof String) {
            this.rowImageCache.remove(newItem);
        }
        else {
            this.contactList.setSelected(newItem);
        }
        // skip over empty expanded groups
        if (this.skipNext) {
            this.skipNext = false;
            this.moveDown();
        }
        this.initColors();
    }
    
    /**
     * Moves the selection one row up, wrapping from the first row to the last and showing the
     * final page. A landing row whose text matches selfName is passed by moving again. Rows are
     * flagged as in moveDown, and the header is refreshed at the end.
     */
    public final void moveUp() {
        if (this.contactList.getVisibleItems().size() == 0) {
            return;
        }
        final Object item = this.contactList.getItem(this.selectedIndex);
        if (item instanceof String) {
            this.rowImageCache.remove(item);
        }
        else {
            ContactList2.markItemChanged(item);
        }
        if (this.selectedIndex == 0) {
            // Wrapping to the last row shows the last page when the list fills the window. For
            // example, 30 rows with 13 visible give top 17.
            this.selectedIndex = this.itemCount - 1;
            if (this.visibleRows <= this.itemCount) {
                this.topIndex = this.itemCount - this.visibleRows;
            }
            this.needsRepaint = true;
        }
        else {
            // Scrolls by one row when the selection leaves the top row of the window.
            if (this.selectedIndex == this.topIndex) {
                --this.topIndex;
            }
            --this.selectedIndex;
            this.needsRepaint = true;
        }
        final Object selectedItem;
        if (this.itemCount > 0 && (selectedItem = this.contactList.getItem(this.getSelectedIndex())) != null && selectedItem instanceof String && MiscUtil.matchesText((String)selectedItem, this.contactList.selfName)) {
            this.skipNext = true;
        }
        this.textScroll = 0;
        this.textOverflow = false;
        this.contactList.expandFlag = this.topIndex;
        this.contactList.focusIndex = this.selectedIndex;
        final Object newItem = this.contactList.getItem(this.selectedIndex);
        if (newItem instanceof String) {
            this.rowImageCache.remove(newItem);
        }
        else {
            this.contactList.setSelected(newItem);
        }
        if (this.skipNext) {
            this.skipNext = false;
            this.moveUp();
        }
        this.initColors();
        this.resetRepaintFlag();
    }
    
    /**
     * Acts on the selected row, but only while this screen is on display. Strings other than
     * selfName send the open command. Contacts send open, unlock or 141, chosen by group and lock
     * state. Group rows outside search are toggled. A hidden or default-type contact without
     * isProtocolFlag() shows the HIDDEN_CONTACT_NOTICE text and returns before initColors.
     */
    public final void selectCurrent() {
        if (this.appController.display.getCurrent() != this) {
            return;
        }
        final Object o;
        if ((o = this.contactList.getItem(this.selectedIndex)) != null) {
            if (o instanceof String) {
                if (!this.contactList.selfName.equals(o)) {
                    this.navigator.handleCommand(ResourceCache.getEntry(AppConstants.protocolCodeOpenItem), this);
                }
            }
            else if (ContactList2.isEntry(o)) {
                final String label = ((Avatar)o).owner.label;
                if (!label.equals(ContactList2.defaultGroupName) && this.currentAccount.extendedMode && ((Avatar)o).locked) {
                    this.navigator.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode156), this);
                }
                else if (label.equals(ContactList2.defaultGroupName)) {
                    this.navigator.handleCommand(ResourceCache.getEntry(AppConstants.protocolCodeOpenItem), this);
                }
                else if (!label.equals(ContactList2.hiddenGroupName) && !((Avatar)o).isDefaultType()) {
                    this.navigator.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode141), this);
                }
                else {
                    if (!this.currentAccount.isProtocolFlag()) {
                        final String text = this.appController.getKeyAt(TextKeys.HIDDEN_CONTACT_NOTICE, this.currentAccount);
                        this.alerts.showText(text, 2147483647L, 200);
                        return;
                    }
                    this.navigator.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode141), this);
                }
            }
            else if (!ChatController.searchMode) {
                this.contactList.autoExpand = false;
                this.toggleGroup();
                // Records the count before the toggle, for paintContent's shrink check.
                this.savedCount = this.itemCount;
            }
        }
        this.initColors();
    }
    
    /**
     * Toggles the selected row, calls deselectAll, and returns the selection and the window to the
     * top.
     */
    public final void resetList() {
        this.toggleGroup();
        this.contactList.deselectAll();
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.contactList.expandFlag = this.topIndex;
        this.contactList.focusIndex = this.selectedIndex;
        this.initColors();
    }
    
    /**
     * Re-reads the row count and pulls topIndex up when the window reaches the end. For example,
     * 30 rows, top 20 and 13 visible give 17; 10 rows give -3, which is clamped to 0.
     */
    public final void updateItemCount() {
        final Vector visibleItems;
        if (this.contactList != null && (visibleItems = this.contactList.getVisibleItems()) != null) {
            this.itemCount = visibleItems.size();
        }
        if (this.topIndex + this.visibleRows > this.itemCount || this.topIndex + this.visibleRows == this.itemCount) {
            this.topIndex = this.itemCount - this.visibleRows;
        }
        if (this.topIndex < 0) {
            this.topIndex = 0;
        }
    }
    
    /**
     * Toggles the selected row in the session, rebuilds the session and takes the fresh one. When
     * the selection is on an entry, it first moves to the hidden group's row and shifts topIndex
     * by the same amount. For example, selection 12, hidden group at 5 and top 10 give selection 5
     * and top 3.
     */
    public final void toggleGroup() {
        final Object o;
        if ((o = this.contactList.getItem(this.getSelectedIndex())) != null) {
            if (ContactList2.isEntry(o)) {
                final ContactGroup hidden = this.contactList.getGroup(ContactList2.hiddenGroupName);
                final int index = this.contactList.indexOfItem(hidden);
                this.topIndex -= this.selectedIndex - index;
                this.selectedIndex = index;
                this.contactList.focusIndex = this.selectedIndex;
            }
            this.contactList.toggleItem(o);
            this.contactList.rebuild();
            this.contactList = this.currentAccount.getSession(true);
            this.contactList.toggleDirty();
            if (this.topIndex + this.visibleRows > this.itemCount || this.topIndex + this.visibleRows == this.itemCount) {
                this.topIndex = this.itemCount - this.visibleRows;
            }
            if (this.topIndex < 0) {
                this.topIndex = 0;
            }
            this.contactList.expandFlag = this.topIndex;
        }
        // Runs even when no row is selected.
        this.contactList.toggleDirty();
    }
    
    /**
     * Steps tipIndex back by one and pushes tipTicks past tipDuration, so the next drawTip of an
     * unwrapped tip loads at once. Loading then advances tipIndex again.
     */
    public final void nextTip() {
        --ChatController.tipIndex;
        this.tipTicks = this.tipDuration + 1;
    }
    
    /**
     * Draws the rotating tip: a title, a caption with the animated tip icon, a rule, and the tip
     * text, which scrolls one line every 2 s when too tall. The title is customTitle when non-empty,
     * otherwise the tip header with %0U replaced by the service name and %1U by the screen or
     * account name. Does nothing while tips are off.
     */
    private void drawTip(final Graphics graphics, final boolean b, final String customTitle) {
        if (ChatController.tipIndex != ChatController.tipsOffIndex) {
            this.needsRepaint = true;
            ++this.tipTicks;
            // load the next tip once the current one has been shown long enough
            if (this.tipTicks == 0 || (this.tipTicks > this.tipDuration && !this.tipWrapped) || (this.tipWrapped && this.tipScroll >= this.tipLines.size() - 2 && this.tipTicks > this.tipDuration / 2)) {
                this.tipTicks = 0;
                // An index outside 0 to tipLimit - 1 restarts the cycle from 0.
                if (ChatController.tipIndex > CanvasView.tipLimit - 1 || ChatController.tipIndex < 0) {
                    ChatController.tipIndex = 0;
                }
                // Tip keys are consecutive numbers from 537, so index 3 gives "540". If no string
                // id matches, the number string itself is used.
                String tipText = "" + (537 + ChatController.tipIndex);
                final int tipId = MiscUtil.lookupStringId(tipText);
                if (tipId != -1) {
                    tipText = this.imageLoader.getLocalizedText(tipId);
                }
                // A null text falls back to key "537" and index 0. If that is also null, no tip is
                // loaded and the old lines stay.
                if (tipText == null) {
                    ChatController.tipIndex = 0;
                    tipText = "537";
                    final int firstTipId = MiscUtil.lookupStringId("537");
                    if (firstTipId != -1) {
                        tipText = this.imageLoader.getLocalizedText(firstTipId);
                    }
                }
                if (tipText != null) {
                    this.tipLines = MiscUtil.wrapText(tipText, this.smallFont, ChatForm.screenWidth - 6);
                    this.tipFirstShow = true;
                    this.tipScroll = 0;
                    ++ChatController.tipIndex;
                }
                else {
                    ChatController.tipIndex = 0;
                }
                // Stores the next index in setting 240.
                this.imageLoader.setSetting(240, "" + ChatController.tipIndex);
            }
            if (this.tipLines != null) {
                final int size = this.tipLines.size();
                final int height = this.smallFont.getHeight();
                graphics.setColor(0);
                int captionTop = 0;
                final int centerX = ChatForm.screenWidth / 2;
                final int lineHeight = AppConstants2.boldSmallFont.getHeight();
                final int top = this.headerPanel.getOffsetY() + this.headerPanel.getRowHeight() + 8;
                int lastY = 0;
                Image image;
                // isValid accounts use the "//amx/tipicon" strip, and other accounts use
                // "/<protocol>/tipicon".
                if (ChatController.isValid(this.currentAccount)) {
                    image = this.imageLoader.getImage("//amx/tipicon", false);
                }
                else {
                    image = this.imageLoader.getImage("/" + this.currentAccount.getProtocol() + "/tipicon", false);
                }
                String title = this.appController.getKeyAt(TextKeys.TIP_HEADER, this.currentAccount);
                if (!MiscUtil.isEmptyText(customTitle)) {
                    title = customTitle;
                }
                if (!MiscUtil.isEmptyText(title)) {
                    graphics.setFont(AppConstants2.boldSmallFont);
                    final int titleId;
                    if ((titleId = MiscUtil.lookupStringId(title)) != -1) {
                        title = AppContext.resources.getLocalizedText(titleId);
                    }
                    final String withService = ResourceCache.replaceIgnoreCase(title, "%0U", this.currentAccount.getLocalizedName());
                    String name;
                    // The %1U name is the status key clipped to the title width, or the localized
                    // account name when that result is empty.
                    if (MiscUtil.isEmptyText(name = MiscUtil.clipText(this.currentAccount.getStatusKey(), AppConstants2.boldSmallFont, ChatForm.screenWidth - 9))) {
                        name = this.currentAccount.getLocalizedName();
                    }
                    final Vector titleLines = MiscUtil.wrapText(ResourceCache.replaceIgnoreCase(withService, "%1U", name), AppConstants2.boldSmallFont, ChatForm.screenWidth - 9);
                    final int titleCount = titleLines.size();
                    synchronized (titleLines) {
                        for (int line = 0; line < titleCount; ++line) {
                            graphics.drawString((String)titleLines.elementAt(line), centerX, top + line * lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
                            lastY = top + line * lineHeight + 2;
                        }
                    }
                    if (image != null) {
                        captionTop = lastY + image.getHeight();
                    }
                    else {
                        captionTop = lastY + lineHeight;
                    }
                }
                // The caption starts at least 1.5 times the top offset down the screen; for
                // example, top 72 puts it at 108 or lower.
                if (captionTop < top + (top >> 1)) {
                    captionTop = top + (top >> 1);
                }
                final int iconSize = (image != null) ? image.getHeight() : 0;
                String caption = "637";
                final int captionId;
                if ((captionId = MiscUtil.lookupStringId("637")) != -1) {
                    caption = this.imageLoader.getLocalizedText(captionId);
                }
                int y = captionTop;
                graphics.setClip(0, 0, ChatForm.getCanvasWidth(), ChatForm.getCanvasHeight());
                graphics.setColor(this.tipColor);
                // Caption lines leave room for the icon plus 18 px of margins.
                final Vector captionLines = MiscUtil.wrapText(caption, AppConstants2.boldSmallFont, ChatForm.screenWidth - iconSize - 12 - 6);
                final int captionCount = captionLines.size();
                for (int line = 0; line < captionCount; ++line) {
                    y = captionTop + line * lineHeight + 2;
                    // Centres the icon, a 6 px gap and the text as one block: x = centerX +
                    // iconSize + 6 - (textWidth + iconSize) / 2. For example, centre 120, icon 16
                    // and text 80 give x 94, with the icon at 72. When mirrored, x is 78 and the
                    // icon goes at 78 + 6 + 80 = 164.
                    int x = centerX + iconSize + 6 - (AppConstants2.boldSmallFont.stringWidth((String)captionLines.elementAt(line)) + iconSize >> 1);
                    if (AppContext.mirrored) {
                        x = centerX + 6 - (AppConstants2.boldSmallFont.stringWidth((String)captionLines.elementAt(line)) + iconSize >> 1);
                    }
                    graphics.drawString((String)captionLines.elementAt(line), x, y, Graphics.TOP | Graphics.LEFT);
                }
                // The icon sits beside the first caption line, so its x is worked out from that
                // line.
                int firstX = centerX + iconSize + 6 - (AppConstants2.boldSmallFont.stringWidth((String)captionLines.elementAt(0)) + iconSize >> 1);
                if (AppContext.mirrored) {
                    firstX = centerX + 6 - (AppConstants2.boldSmallFont.stringWidth((String)captionLines.elementAt(0)) + iconSize >> 1);
                }
                graphics.setColor(0);
                // lineY is the bottom of the last caption line plus 2 px; the icon stands on it
                // and the rule is drawn along it.
                int lineY = y + (AppConstants2.boldSmallFont.getHeight() + 2);
                if (image != null) {
                    // the icon image is a horizontal strip of square frames
                    final int frames = image.getWidth() / image.getHeight();
                    final int frameHeight = image.getHeight();
                    int iconX = firstX - iconSize - 6;
                    if (AppContext.mirrored) {
                        iconX = firstX + 6 + AppConstants2.boldSmallFont.stringWidth((String)captionLines.elementAt(0));
                    }
                    ++this.tipIconFrame;
                    if (this.tipIconFrame >= frames) {
                        this.tipIconFrame = 0;
                    }
                    // Clipping to one frame-sized box shows a single frame. For example, with
                    // frame 2 and 16 px frames the strip is drawn at iconX - 32, which exposes its
                    // pixels 32 to 47.
                    graphics.setClip(iconX, lineY - frameHeight, iconSize, frameHeight);
                    graphics.drawImage(image, iconX - this.tipIconFrame * iconSize, lineY, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setClip(0, 0, ChatForm.getCanvasWidth(), ChatForm.getCanvasHeight());
                }
                graphics.setFont(AppConstants2.plainSmallFont);
                graphics.drawLine(8, lineY, ChatForm.screenWidth - 8, lineY);
                lineY += 3;
                if (this.tipFirstShow) {
                    this.tipWrapped = false;
                    this.tipScroll = 0;
                    // Measured once per tip. For example, text starting at 200 with 10 lines of 14
                    // px needs 342, which is more than 320 - 30, so the tip is marked wrapped and
                    // its scroll clock starts.
                    if (lineY + size * height + 2 > ChatForm.screenHeight - ChatForm.footerHeight) {
                        this.tipWrapped = true;
                        this.tipScrollTime = System.currentTimeMillis();
                    }
                    this.tipFirstShow = false;
                }
                else if (this.tipWrapped && Math.abs(this.tipScrollTime - System.currentTimeMillis()) > 2000L) {
                    ++this.tipScroll;
                    this.tipScrollTime = System.currentTimeMillis();
                }
                synchronized (this.tipLines) {
                    // Lines before tipScroll are skipped, and the rest start at lineY.
                    for (int line = this.tipScroll; line < size; ++line) {
                        graphics.drawString((String)this.tipLines.elementAt(line), centerX, lineY + (line - this.tipScroll) * height + 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
    }
    
    /**
     * Makes the next drawTip measure the current tip again from its first line. It also clears
     * searchActive, so refreshContent leaves any search alone.
     */
    public final void resetTips() {
        this.tipFirstShow = true;
        this.tipWrapped = false;
        this.tipScroll = 0;
        this.searchActive = false;
    }
    
    /**
     * Updates the header's subtitle, status icon and status text from the account. The icon and
     * presenceText are rebuilt only while needsRedraw is set, and this method then clears it. The
     * status text prefers the last message, replaced by the nameMap entry for the status key when
     * one exists, then presenceText, then the empty string.
     */
    private void refreshPresence() {
        if (this.headerPanel != null && this.currentAccount != null) {
            this.headerPanel.setSubtitle(this.currentAccount.getLastMessage());
            if (this.appController.needsRedraw) {
                final byte[] imageBytes = MessengerUtils.getStatusIcon(this.currentAccount);
                final Image image = Image.createImage(imageBytes, 0, imageBytes.length);
                final int statusIndex = this.appController.getStatusIndex(this.currentAccount);
                this.presenceText = MessengerUtils.getStatusIconPath(this.currentAccount, statusIndex);
                final int lookupStringId;
                if ((lookupStringId = MiscUtil.lookupStringId(this.presenceText)) != -1) {
                    this.presenceText = AppContext.resources.getLocalizedText(lookupStringId);
                }
                this.headerPanel.setLeftIcon(image);
                this.appController.needsRedraw = false;
                this.enabled = true;
            }
            final String displayName = this.currentAccount.getDisplayName();
            final String lastMessage;
            if (!MiscUtil.isEmptyText(lastMessage = this.currentAccount.getLastMessage())) {
                this.headerPanel.setStatusText(lastMessage);
                final String screenName;
                if (this.currentAccount.nameMap != null && this.currentAccount.nameMap.size() > 0 && (screenName = this.currentAccount.getStatusKey()) != null && this.currentAccount.nameMap.containsKey(screenName)) {
                    this.headerPanel.setStatusText((String)this.currentAccount.nameMap.get(screenName));
                }
            }
            else if (this.presenceText != null) {
                this.headerPanel.setStatusText(this.presenceText);
            }
            else {
                this.headerPanel.setStatusText("");
            }
            this.headerPanel.setNick(null);
            this.headerPanel.setSubtitleFor(displayName, this.currentAccount);
        }
    }
    
    /**
     * When the controller has more than one account, highlights the tabs of other accounts whose
     * chat session is active. A tab matches when its index equals that account's getSmileySet().
     * setAccount and every tick call this.
     */
    private void buildMenu() {
        final byte count;
        if ((count = this.appController.getType()) > 1) {
            for (int i = 0; i < count; ++i) {
                final Account account;
                final ConversationManager chats;
                if (!(account = this.appController.getItem(i)).equals(this.currentAccount) && (chats = account.getChatSession()) != null && chats.active) {
                    final int accountId = account.getSmileySet();
                    for (int j = 0; j < ChatController.accountAdapter.getItemCount(); ++j) {
                        final ListItem tab;
                        if ((tab = ChatController.accountAdapter.getItem(j)).getIndex() == accountId) {
                            tab.setHighlighted(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Per tick: refreshes presence when the account list or the controller asks for it, updates
     * tab highlights, and decides whether a repaint is needed. It also clears the screen after an
     * empty search and ticks the search panel.
     */
    public final void tick() {
        if ((this.currentAccount != null && this.currentAccount.listDirty) || this.appController.needsRedraw) {
            this.currentAccount.listDirty = false;
            this.refreshPresence();
        }
        this.buildMenu();
        if (!ChatController.searchMode) {
            // Outside search, a repaint is requested for a dirty session, a forced repaint,
            // pending requests, a scrolling selected row or unread chats.
            if ((this.contactList != null && this.contactList.isDirty()) || this.needsRepaint) {
                this.enabled = true;
            }
            else if (this.appController.currentAccount.pendingRequests > 0 || this.textOverflow || this.fileTransfers.hasUnread()) {
                this.enabled = true;
            }
        }
        // After an empty search result the content is zeroed, the menu and commands are cleared,
        // and only slot 208 remains.
        if (this.needsEmptyRefresh) {
            this.setContentHeight(0);
            this.setScrollOffset(0);
            this.needsEmptyRefresh = false;
            ChatForm.menuHandler.reset();
            this.clearCommands();
            this.setItemSlot(AppConstants.protocolCode208, (byte)1);
            this.setFocusedItem(this.navigator, null);
            if (AppContext.hasTouch) {
                this.searchPanel.refreshContent();
            }
        }
        // Keeps the panel's header height just above the header row on every tick.
        if (this.searchPanel != null && ChatController.searchMode) {
            ((ChatForm)this.searchPanel).setHeaderHeight(this.headerPanel.getOffsetY() - 3);
            this.searchPanel.tick();
        }
    }
    
    /**
     * The selection is stored in the session before ChatForm pages; search mode ignores paging.
     */
    public final void pageUp() {
        if (ChatController.searchMode) {
            return;
        }
        this.contactList.focusIndex = this.selectedIndex;
        super.pageUp();
        this.paintFlag = true;
    }
    
    public final void pageDown() {
        if (ChatController.searchMode) {
            return;
        }
        this.contactList.focusIndex = this.selectedIndex;
        super.pageDown();
        this.paintFlag = true;
    }
    
    /**
     * In search mode the key goes to the embedded panel.
     */
    protected final void activateRight() {
        if (this.searchPanel != null && ChatController.searchMode) {
            this.searchPanel.activateRight();
            return;
        }
        super.activateRight();
    }
    
    /**
     * Hiding the editor rebuilds the menu for the selected row.
     */
    public final void setSearchVisible(final boolean visible) {
        if (this.searchField != null) {
            this.searchField.setEditorVisible(visible);
            this.enabled = true;
            if (!visible) {
                this.resetSelection();
            }
        }
    }
    
    /**
     * Requires the search panel made by createSearchPanel.
     */
    public final void setEditing(final boolean editing) {
        super.setEditing(editing);
        this.searchPanel.setEditing(editing);
    }
    
    /**
     * Leaving the screen closes any open menu and drops all row images. Returning without a header
     * builds one first.
     */
    public final void setActive(final boolean active) {
        if (!active) {
            ChatForm.closeMenu();
            this.rowImageCache.clear();
        }
        if (active && this.headerPanel == null) {
            this.recreateHeader();
        }
        if (this.searchPanel != null) {
            this.searchPanel.setActive(active);
        }
        super.setActive(active);
    }
    
    /**
     * The command is the menu's selection while the menu is open, and the focused command
     * otherwise. In search mode, editor commands go to the search field with mode 1 when it wants
     * the command key, and mode 0 otherwise.
     */
    protected final void onOkPressed() {
        final Command command = ChatForm.menuOpen ? ChatForm.menuHandler.getSelectedCommand() : ((this.focusedItem != null) ? this.focusedItem : null);
        if (ChatController.searchMode && this.searchField != null && this.searchField.isEditorCommand(command)) {
            int i = 0;
            if (this.searchField.wantsCommandKey(command)) {
                i = 1;
            }
            this.searchField.launchCommand(command, i);
            return;
        }
        super.onOkPressed();
    }
    
    /**
     * Routes a key in order. An open menu takes it first. For actions 1 and 6 or command keys with
     * flags 2 or encoding type 0, left soft (and right soft when mirrored) is ignored. Then a
     * message box takes the key, select in search runs or ends the search, text keys feed the
     * search field, and the rest go to handleKey.
     */
    public final void keyPressed(final int keyCode) {
        if (ChatController.trackActivity) {
            this.appController.touchActivity();
        }
        // Stays -9999, which matches none of the actions tested below, when toGameAction throws.
        int action = -9999;
        try {
            action = ChatForm.toGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (!ChatForm.menuOpen) {
            this.keyHandled = false;
        }
        // While the menu is open every key ends here, and the rows are marked for redraw.
        if (ChatForm.menuOpen) {
            this.keyHandled = true;
            this.needsRepaint = true;
            if (ChatForm.isCommandKey(keyCode) && !ChatForm.isClearKey(keyCode)) {
                this.onOkPressed();
                return;
            }
            if (ChatForm.isRightSoftKey(keyCode)) {
                ChatForm.closeMenu();
                return;
            }
            this.handleKey(keyCode);
            return;
        }
        if ((action == 1 || action == 6 || ChatForm.isCommandKey(keyCode)) && (this.currentAccount.getEncodingType() == 0 || this.currentAccount.getFlags() == 2)) {
            if (AppContext.mirrored && ChatForm.isRightSoftKey(keyCode)) {
                return;
            }
            if (ChatForm.isLeftSoftKey(keyCode)) {
                return;
            }
        }
        if (MessageBox.isActive()) {
            this.alerts.onKey(keyCode);
            return;
        }
        // Select in search mode sends command 208 when the query is empty, and filters the list
        // otherwise.
        if (ChatController.searchMode && ChatForm.isSelectKey(keyCode)) {
            this.searchPanel.activateSelection();
            if (MiscUtil.isEmptyText(this.searchField.getInputText())) {
                this.appController.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode208), this);
                return;
            }
            this.performSearch();
            return;
        }
        boolean softKey = false;
        if (AppContext.mirrored && ChatForm.isLeftSoftKey(keyCode)) {
            softKey = true;
        }
        else if (ChatForm.isRightSoftKey(keyCode)) {
            softKey = true;
        }
        // Keys other than actions 2 and 5 and soft keys. With flags 9 and above, text keys (and
        // clear in search mode) feed the search field, after starting search when the encoding
        // type is 1; other keys go to handleKey. With flags 4 and no pending state, only actions 1
        // and 6 reach handleKey. Other flags drop the key.
        if (action != 2 && action != 5 && !softKey) {
            if (this.currentAccount.getFlags() >= 9) {
                if (ChatForm.isTextKey(keyCode) || ChatController.searchMode && ChatForm.isClearKey(keyCode)) {
                    if (!ChatController.searchMode && this.currentAccount.getEncodingType() == 1) {
                        this.startSearch();
                    }
                    ((ChatForm)this.searchPanel).keyPressed(keyCode);
                    this.performSearch();
                    return;
                }
                if (ChatController.searchMode && ChatForm.isLeftSoftKey(keyCode)) {
                    this.searchPanel.onLeftSoftKey();
                }
                this.handleKey(keyCode);
                return;
            }
            if (this.currentAccount.getFlags() == 4 && !this.currentAccount.pending && (action == 1 || action == 6)) {
                this.handleKey(keyCode);
            }
            return;
        }
        if (this.currentAccount.getFlags() >= 9 && ChatForm.isTextKey(keyCode) && !ChatController.searchMode && this.currentAccount.getEncodingType() == 1) {
            this.startSearch();
        }
        // Actions 2 and 5 go to the search field in search mode. Otherwise the key reaches
        // handleKey, and in search mode the left soft key is first passed to the panel.
        if (ChatController.searchMode && (action == 2 || action == 5)) {
            ((ChatForm)this.searchPanel).keyPressed(keyCode);
            this.performSearch();
            return;
        }
        if (ChatController.searchMode && ChatForm.isLeftSoftKey(keyCode)) {
            this.searchPanel.onLeftSoftKey();
        }
        this.handleKey(keyCode);
    }
    
    /**
     * When the left command belongs to the search editor, it is launched with mode 1 and then mode
     * 2 if the editor wants the command key, or with mode 0 otherwise. ChatForm then handles the
     * key only while a menu is open. Otherwise an empty search field is cleared before ChatForm
     * handles the key.
     */
    public final void onCommandKey() {
        if (this.leftCommand != null && this.searchField.isEditorCommand(this.leftCommand)) {
            int i = 0;
            final S40TextEditor editor;
            if ((editor = (S40TextEditor)this.searchField.getEditor()).isCommandKeyWanted(this.leftCommand)) {
                i = 1;
            }
            this.searchField.launchCommand(this.leftCommand, i);
            if (i == 1) {
                this.searchField.launchCommand(this.leftCommand, 2);
            }
            if (ChatForm.menuOpen) {
                super.onCommandKey();
            }
            return;
        }
        if (this.searchPanel != null && ChatController.searchMode && MiscUtil.isEmptyText(this.searchField.getInputText())) {
            this.searchField.clearText();
        }
        super.onCommandKey();
    }
    
    /**
     * Strings and group rows do nothing here. A default-group contact that already has a
     * conversation shows the typed "636" notice, and any other contact sends command 114.
     */
    public final void activateSelection() {
        final Vector visibleItems;
        if ((visibleItems = this.contactList.getVisibleItems()) != null && visibleItems.size() > this.selectedIndex) {
            final Object o;
            if ((o = visibleItems.elementAt(this.selectedIndex)) instanceof String) {
                return;
            }
            if (o instanceof Avatar) {
                final String fileName = ((Avatar)o).fileName;
                final MessageHistory session = this.appController.chatManager.getConversation(fileName);
                final String label = ((Avatar)o).owner.label;
                if (session != null && label.equals(ContactList2.defaultGroupName)) {
                    this.alerts.showTextTyped("636", 2147483647L, 1041, 1);
                    return;
                }
                this.appController.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode114), this);
            }
        }
    }
    
    /**
     * Undoes startSearch. It shows the header, toggles the compact header back for "ovi" and
     * isValid accounts, and clears the filter. It restores the saved item states and, when they
     * are not negative, the saved selection and top row. Then it rebuilds the list and hides the
     * editor.
     */
    protected final void restoreSearch() {
        this.setHeaderShown(true);
        if (this.currentAccount.isProtocol("ovi")) {
            this.headerPanel.toggleCompact();
            this.headerHeight = ChatController.getListTop();
        }
        if (ChatController.isValid(this.currentAccount)) {
            this.headerPanel.toggleCompact();
            this.headerHeight = ChatController.getListTop();
        }
        this.searchField.clearText();
        this.contactList.filterPrefix = "";
        // The row selected in the results is flagged so its cached image loses the selection bar.
        ContactList2.markItemChanged(this.contactList.getItem(this.selectedIndex));
        this.contactList.setStates(this.savedItems);
        if (this.savedSelected >= 0) {
            this.selectedIndex = this.savedSelected;
            this.contactList.focusIndex = this.selectedIndex;
        }
        if (this.savedTop >= 0) {
            this.topIndex = this.savedTop;
            this.contactList.expandFlag = this.topIndex;
        }
        this.contactList.rebuild();
        this.contactList.updateVisibleList();
        this.searchField.setChecked(false);
        this.searchField.setEditorVisible(false);
    }
    
    /**
     * Creates the embedded search panel and its text field only once; the field has label key
     * "723" and holds at most 512 characters. Every call realigns the panel under the header and
     * turns search mode off.
     */
    public final void createSearchPanel() {
        if (this.searchPanel == null) {
            this.searchPanel = new ItemListScreen(this.appController, 1054);
            this.searchPanel.bordered = false;
            ((ChatForm)this.searchPanel).setEmbedded(true);
            this.searchField = new TextFieldItem("723", 2);
            this.searchField.setLabelInline(true);
            this.searchField.setNoDivider(true);
            if (AppContext.mirrored) {
                this.searchField.setStyle(true, 8, 0);
            }
            else {
                this.searchField.setStyle(true, 4, 0);
            }
            this.searchField.setMaxSize(512);
            this.searchField.markEdited(true);
            this.searchField.refreshConstraints(true);
            this.searchField.clearText();
            this.searchPanel.addField(this.searchField);
        }
        ((ChatForm)this.searchPanel).setHeaderHeight(this.headerPanel.getOffsetY() - 3);
        ChatController.searchMode = false;
    }
    
    /**
     * A non-empty query is filtered. An empty one sends command 208 unless the triggering key
     * arrived with the menu open, and keyHandled is then cleared.
     */
    public final void submitSearch() {
        if (this.searchField != null && !MiscUtil.isEmptyText(this.searchField.getInputText())) {
            this.performSearch();
            return;
        }
        if (!this.keyHandled) {
            this.appController.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode208), this);
        }
        this.keyHandled = false;
    }
    
    /**
     * Filters the session by the field's text, selects the first visible row and returns the
     * window to the top. An empty result sets both to 0 and leaves clearing the menu to the next
     * tick, through needsEmptyRefresh.
     */
    private void performSearch() {
        // The previously selected row is flagged first so its cached image is redrawn without the
        // bar.
        ContactList2.markItemChanged(this.contactList.getItem(this.selectedIndex));
        this.contactList.filterPrefix = this.searchField.getInputText();
        this.contactList.updateVisibleList();
        this.selectedIndex = this.contactList.firstVisibleIndex();
        this.contactList.focusIndex = this.selectedIndex;
        this.topIndex = 0;
        this.contactList.expandFlag = this.topIndex;
        this.contactList.rebuild();
        if (this.contactList.getVisibleItems().size() == 0) {
            this.needsEmptyRefresh = true;
            this.selectedIndex = 0;
            this.contactList.focusIndex = this.selectedIndex;
            this.topIndex = 0;
            this.contactList.expandFlag = this.topIndex;
        }
        else {
            this.contactList.setSelected(this.contactList.getVisibleItems().elementAt(this.selectedIndex));
        }
        this.setHeaderShown(true);
        this.enabled = true;
    }
    
    /**
     * Enters search mode. It hides the header, toggles the compact header for "ovi" and isValid
     * accounts, and sizes the field to the header row. It then clears the field and saves the
     * selection, the top row and the item states for restoreSearch.
     */
    private void startSearch() {
        ChatController.searchMode = true;
        this.setHeaderShown(false);
        if (this.currentAccount.isProtocol("ovi")) {
            this.headerPanel.toggleCompact();
            this.headerHeight = ChatController.getListTop();
        }
        if (ChatController.isValid(this.currentAccount)) {
            this.headerPanel.toggleCompact();
            this.headerHeight = ChatController.getListTop();
        }
        this.searchField.setFixedHeight(this.headerPanel.getRowHeight());
        this.searchField.clearText();
        MiscUtil.resetSession();
        this.savedSelected = this.selectedIndex;
        this.savedTop = this.topIndex;
        this.savedItems = this.contactList.getStates();
        this.searchField.setEditorVisible(true);
        this.searchField.setChecked(true);
    }
    
    /**
     * force true always clears the unread flag and tab highlight; force false does so only when no chat
     * has unread messages.
     */
    public final void clearUnread(final boolean force) {
        boolean clear = false;
        if (!force && this.fileTransfers != null && !this.fileTransfers.hasUnread()) {
            // An inactive chat session is passed over by buildMenu when another account's screen
            // highlights tabs.
            this.fileTransfers.active = false;
            clear = true;
        }
        else if (force) {
            if (this.fileTransfers != null) {
                this.fileTransfers.active = false;
            }
            clear = true;
        }
        final ListItem tab;
        if (clear && ChatController.accountAdapter != null && (tab = ChatController.accountAdapter.getSelectedItem()) != null) {
            tab.setHighlighted(false);
        }
    }
    
    // Maps a status name from the account's settings table to its localized text.
    public static String stripDomain(String statusName) {
        // Returns statusName unchanged when there is no current account, no matching entry, or any
        // exception.
        try {
            final ChatController settings;
            if ((settings = ChatController.getInstance()).currentAccount == null) {
                return statusName;
            }
            // The account's settings row locates its status table. The entry count is read from
            // row + 275, and entries are read from row + 274 downward. For example, row 10 with
            // count 3 reads keys 284, 283 and 282. An entry without ':' ends the scan.
            final int row = settings.getAccountRow(settings.currentAccount);
            final int count = settings.resources.getSettingInt(row + 275, 10);
            int index = row + 274;
            for (int i = 0; i < count; ++i) {
                final String entry;
                final int separator;
                if ((separator = (entry = settings.resources.getSetting(index)).indexOf(58)) == -1) {
                    return statusName;
                }
                // Compares the value after ':' with statusName, both trimmed. Known English status names
                // map to text keys; any other status is looked up as it is.
                if (MiscUtil.matchesText(entry.substring(separator + 1).trim(), statusName.trim())) {
                    entry.substring(0, separator);
                    final String status = statusName.trim();
                    String text = null;
                    final ChatController current = ChatController.getInstance();
                    if (MiscUtil.matchesText(status, "Away")) {
                        text = current.getKeyAt(TextKeys.AWAY, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Available")) {
                        text = current.getKeyAt(TextKeys.AVAILABLE, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Offline")) {
                        text = current.getKeyAt(TextKeys.OFFLINE, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Appear offline")) {
                        text = current.getKeyAt(TextKeys.OFFLINE, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Online")) {
                        text = current.getKeyAt(TextKeys.ONLINE, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Do not disturb")) {
                        text = current.getKeyAt(TextKeys.BUSY, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Busy")) {
                        text = current.getKeyAt(TextKeys.BUSY, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Invisible")) {
                        text = current.getKeyAt(TextKeys.INVISIBLE, current.currentAccount);
                    }
                    else if (MiscUtil.matchesText(status, "Blocked")) {
                        text = current.getKeyAt(TextKeys.BLOCKED, current.currentAccount);
                    }
                    // An unknown status uses its own trimmed text as the lookup key.
                    if (text == null) {
                        text = status;
                    }
                    final int lookupStringId;
                    // statusName changes only when the chosen text is a known string id; otherwise
                    // the input is returned as it was, untrimmed.
                    if (text != null && (lookupStringId = MiscUtil.lookupStringId(text)) != -1) {
                        statusName = AppContext.resources.getLocalizedText(lookupStringId);
                    }
                    return statusName;
                }
                --index;
            }
        }
        catch (Exception ex) {}
        return statusName;
    }
    
    /**
     * Clears the highlight of the first account tab whose protocol equals account's, ignoring
     * surrounding spaces; later tabs with the same protocol keep theirs.
     */
    public final void clearAccountMarker(final Account account) {
        final int count = ChatController.accountAdapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            final ListItem tab = ChatController.accountAdapter.getItem(i);
            if (((Account)tab.getTag()).getProtocol().trim().equals(account.getProtocol().trim())) {
                tab.setHighlighted(false);
                return;
            }
        }
    }
    
    /**
     * Takes the shared header again, redoes the layout against it and reloads the animation
     * frames. It needs the non-zero row height that setAccount sets.
     */
    public final void recreateHeader() {
        this.headerPanel = ContactHeader.getInstance();
        this.updateLayout();
        this.animationFrames = new Image[8];
        for (int i = 0; i < this.animationFrames.length; ++i) {
            this.animationFrames[i] = this.imageLoader.getImage("/banim" + i, false);
        }
    }
    
    /**
     * After ChatForm's cleanup, also resets the session and cleans up the search panel.
     */
    public final void cleanup() {
        super.cleanup();
        if (this.contactList != null) {
            this.contactList.reset();
        }
        if (this.searchPanel != null) {
            this.searchPanel.cleanup();
        }
    }
    
    /**
     * Gradients are rebuilt after ChatForm's reset and the search panel's reset.
     */
    public final void resetState() {
        super.resetState();
        if (this.searchPanel != null) {
            this.searchPanel.resetState();
        }
        this.createGradients();
    }
    
    /**
     * Sets ChatForm's viewport below the header and its row. For example, screen 320, footer 30,
     * no margin or extra, header 40 and header row 24 give top 64 and height 226. A reserved 50 px
     * menu changes them to 114 and 176.
     */
    public final void layoutViewport() {
        this.viewHeight = ChatForm.screenHeight - ChatForm.footerHeight - this.bottomMargin;
        this.viewTop = this.headerHeight;
        this.viewHeight -= this.headerHeight;
        this.viewHeight += this.viewExtra;
        if (this.menuModel != null && this.reserveMenuSpace) {
            this.viewHeight -= this.menuModel.getTotalHeight();
            this.viewTop += this.menuModel.getTotalHeight();
        }
        if (this.headerPanel == null) {
            this.headerPanel = ContactHeader.getInstance();
        }
        this.viewTop += this.headerPanel.getRowHeight();
        this.viewHeight -= this.headerPanel.getRowHeight();
    }
    
    static {
        CanvasView.iconOffset = 0;
    }
}
