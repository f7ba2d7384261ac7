/*
 * Builds and maintains a grouped contact-list screen on an ItemListScreen: a header row with the
 * user's own status, a conversation group filled from BookmarkList, one group per contact-group
 * name, an offline group and, only in legacy mode, a blocked group. Status changes pass from
 * deliver into the Refresher queue, then to updateStatusWithCode and applyStatus, which move a
 * contact's row between groups and keep the counters itemCounts, convCount and blockCount in step
 * with each group's children and label. getCommands picks the commands for the focused row, and
 * handleCommand and handleItemCommand act on them by opening composers, status pickers, profile
 * views or confirm forms. Replies arrive later through handleDialogResult, keyed by dialog code,
 * and onTaskResult, keyed by request code. saveState writes expansion, scroll and selection into
 * one settings string, and restoreState, called before the groups exist, reads it back to seed
 * their expanded state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Registered with ContactList2 as a listener at the end of the constructor. onText refreshes the
 * avatar in the header and onTaskResult handles replies to the requests this screen sends.
 */
public final class BuddyListScreen extends BaseScreen implements TextReceiver, ChatListener {

    /**
     * Static, so all instances share it. showItemOptions sets it while a phone-number picker is
     * shown. In that state getCommands returns null for every row and handleCommand treats cancel,
     * back, select and dial as "dial the focused number". cmdNext and a finished dial clear it.
     */
    private static boolean suppressCommands = false;

    /**
     * Upper bound on conversation rows in rebuildList. It is read once from Settings.intervals at
     * the index stored in setting 106, so a later change to that setting has no effect on this
     * instance.
     */
    private final int maxItems;

    /**
     * Starts true so the first refreshScreen builds the conversation group. It is set by markDirty
     * and cleared only after rebuildList has finished.
     */
    private boolean dirty = true;

    /**
     * False while a refresh started by the user is pending. When the 670 reply succeeds,
     * onTaskResult shows one notice and sets it back to true, so automatic updates stay silent.
     */
    private boolean updateNotified = true;

    /**
     * One-shot arguments. When set, show() opens them through MidletApp instead of showing this
     * list. openWith, makeConfirm and the status-result handling set it, and show() clears it
     * before using it.
     */
    private Object[] pendingArgs = null;

    /**
     * Contact id, with its prefix stripped, whose invite answer is waiting for a 675 or 676 reply.
     * onTaskResult reads it to remove the matching "?" row.
     */
    private String pendingBookmark;

    /**
     * When true, getCommands adds cmdEdit to every command set; setSelectionMode keeps it in step
     * with the screen command.
     */
    private boolean selectionMode;

    /**
     * BuddyInfo for the user's own account, created lazily by createHeader only when settings
     * flags 176 and 177 are both on. Its image becomes the icon of the two-line header.
     */
    public BuddyInfo avatarCache = null;

    /**
     * Profile view opened by the info command while its 682 reply is awaited. Every read and write
     * goes through viewLock, and only openProfile supplies the value, so the ProfileForm casts
     * elsewhere hold.
     */
    private ViewHost pendingView = null;

    private final Object viewLock = new Object();

    /**
     * Drains the deliver() queue on the display's serial thread. clearQueue stops it for good.
     */
    private Refresher refresher = new Refresher();

    /**
     * Expanded states for the conversation, blocked and offline groups, taken from the first three
     * saved flag characters by restoreState and passed to createGroup in the constructor.
     */
    private boolean convEnabled;
    private boolean blockEnabled;
    private boolean offlineEnabled;

    /**
     * Saved expanded flags of the contact groups, in the order they were saved. The constructor
     * applies them by index and guards the length, so a group list that grew or shrank since
     * saving starts with the extra groups collapsed.
     */
    private boolean[] itemFlags;

    /**
     * Guard that makes initCommands add its commands only once.
     */
    private boolean built = false;

    /**
     * Key of the saved top row and the text after it up to '*', which saveState writes as the
     * scroll offset; updatePanel passes both to menu.selectItem.
     */
    private String selectedName;
    private String selectedGroup;

    /**
     * Key and item text of the saved selected row, passed to menu.setSortKeys by updatePanel.
     */
    private String statusText;
    private String statusDetail;

    private BaseItem convGroup;
    private BaseItem blockGroup;
    private BaseItem offlineGroup;

    /**
     * One group row per contact-group name, in menu order. It runs parallel to itemCounts (same
     * length, same index), so addItem and removeItem always rebuild both arrays together.
     */
    private BaseItem[] buddyItems;
    private ItemListScreen menu;
    /**
     * First menu row. It is a MenuItemText when flags 176 and 177 are on and a MenuItemLabel
     * otherwise; getCommands offers no item commands for it.
     */
    private MenuItem header;
    /**
     * Child count of each contact group, shown in that group's label. It must be changed together
     * with the children, as applyStatus, loadGroupItems and decrementItem do.
     */
    private int[] itemCounts;

    /**
     * Number of children in offlineGroup, despite the name; it fills the format-1038 label of that
     * group.
     */
    private int convCount;
    /**
     * Number of children in blockGroup, shown through format 1039.
     */
    private int blockCount;

    /**
     * Number of conversation rows from the last rebuildList. removeItemEntry lowers it for each
     * row it removes, so the label stays right until the next rebuild.
     */
    private int visibleCount;

    /**
     * Several commands below are created only under a Settings mode or flag and stay null
     * otherwise. initCommands and getCommands add each of them only under the same condition.
     */
    private Command optionsCommand;
    private Command statusCommand;
    private Command chatsCommand;
    private Command addContactCommand;
    private Command aboutCommand;
    private Command helpCommand;
    private Command logoutCommand;
    private Command refreshCommand;
    private Command sendCommand;
    private Command forwardCommand;
    private Command deleteCommand;
    private Command deleteAllCommand;
    private Command dialCommand;
    private Command openChatCommand;
    private Command infoCommand;
    private Command blockCommand;
    private Command unblockCommand;
    private Command renameCommand;
    private Command removeContactCommand;
    private Command addGroupCommand;
    private Command renameGroupCommand;
    private Command deleteGroupCommand;

    private boolean hasInvite = false;

    /**
     * Created lazily the first time an invite ("?"-prefixed) conversation is opened. handleCommand
     * treats them as accept and decline.
     */
    private Command confirmCommand;
    private Command cancelCommand;

    /**
     * Set to 1 for a list refresh and 2 for a profile request. It is passed to the progress screen
     * and, for invite answers from handleItemCommand, to answerInvite.
     */
    private int pendingAction = 0;

    /**
     * Makes confirmExit a two-step exit: the first call asks, the next one exits. cmdNext, the
     * "no" answer of the confirm form, clears it.
     */
    private boolean exitPending = false;

    /**
     * Most recently created MessageComposer; each composer-opening path replaces it.
     */
    public MessageComposer editPanel = null;

    /**
     * True once the contact groups exist. Before that, cmdNext reloads the store instead of
     * showing the list, and getCommands offers no row commands.
     */
    public boolean panelShown = false;

    /**
     * Contact chosen for deletion, held until the 667 confirmation arrives in handleDialogResult.
     */
    private String pendingContact;

    private Command themeCommand;

    /**
     * Checkbox built by createSettingsForm. The cmdApply branch reads it to switch flag 177; each
     * new settings form replaces it.
     */
    private static BaseItem themeChoice = null;

    /**
     * Status picker opened in isYahooMode(). handleDialogResult passes it to makeConfirm when the
     * special entry is chosen.
     */
    private static ViewHost pendingResult;

    /**
     * Order matters. The header and restoreState come before the groups so the restored flags can
     * seed their expanded state. Contact groups are built at once only when the contact store is
     * ready; otherwise cmdNext is offered and panelShown stays false.
     */
    public BuddyListScreen(ImMidlet midlet, ViewHost parentScreen) {
        super(midlet, parentScreen);
        this.menu = new ItemListScreen(this);
        this.menu.setPressed(false);
        this.menu.wrapAround = true;
        this.menu.setMaxItems(1000);
        createHeader();

        // Must run before the createGroup calls below, because it sets convEnabled, blockEnabled,
        // offlineEnabled and itemFlags.
        restoreState();

        // The conversation group keeps its children sorted. Its real count label is set later by
        // rebuildList.
        this.convGroup = BaseItem.createGroup(this.menu, Localizer.getString(1036), 1008, 1009, 16, "0", true, this.convEnabled ? this.convEnabled : false);
        this.convGroup.sortChildren = true;
        String countLabel = Localizer.getString(112);
        // The offline and blocked labels first get string 112 in place of a count; loadOnlineItems
        // and loadBlockedItems later write the real numbers.
        this.offlineGroup = BaseItem.createGroup(this.menu, Localizer.format(1038, new String[]{countLabel}), 1008, 1009, 16, "0", false, this.offlineEnabled ? this.offlineEnabled : false);
        this.blockGroup = BaseItem.createGroup(this.menu, Localizer.format(1039, new String[]{countLabel}), 1008, 1009, 16, "0", false, this.blockEnabled ? this.blockEnabled : false);
        this.blockCount = 0;

        // The header is appended first and the conversation group second. Contact groups, offline
        // and blocked follow only when the store is ready, here or in rebuildBuddyItems.
        this.menu.appendItem(this.header);
        this.menu.appendItem(this.convGroup);
        // The int setting 106 picks an entry of Settings.intervals. For example, a setting value
        // of 2 uses Settings.intervals[2] as the row cap.
        this.maxItems = Settings.intervals[Settings.getInt((short) 106)];

        // createItemCommand builds commands tied to the focused row; createScreenCommand builds
        // screen-wide ones. Which of them are shown is decided later in getCommands and
        // initCommands.
        this.sendCommand = this.menu.createItemCommand(Localizer.getString(42), Localizer.getString(223));
        this.forwardCommand = this.menu.createItemCommand(Localizer.getString(43), Localizer.getString(262));
        this.openChatCommand = this.menu.createItemCommand(Localizer.getString(1147), Localizer.getString(1020));
        this.infoCommand = this.menu.createItemCommand(Localizer.getString(1148), Localizer.getString(1032));
        this.deleteCommand = this.menu.createItemCommand(Localizer.getString(1149), Localizer.getString(1085));
        this.blockCommand = this.menu.createItemCommand(Localizer.getString(1150), Localizer.getString(1031));
        this.unblockCommand = this.menu.createItemCommand(Localizer.getString(1151), Localizer.getString(1152));
        if (!Settings.getFlag((short) 118)) {
            this.renameCommand = this.menu.createItemCommand(Localizer.getString(264), Localizer.getString(25));
        }
        this.removeContactCommand = this.menu.createItemCommand(Localizer.getString(1153), Localizer.getString(1019));
        if (!Settings.isLegacyMode()) {
            this.renameGroupCommand = this.menu.createItemCommand(Localizer.getString(1154), Localizer.getString(1105));
        }
        if (Settings.isAimMode()) {
            this.deleteGroupCommand = this.menu.createItemCommand(Localizer.getString(1155), Localizer.getString(1120));
        }
        this.refreshCommand = this.menu.createScreenCommand(Localizer.getString(1156), Localizer.getString(1117));
        this.addContactCommand = this.menu.createScreenCommand(Localizer.getString(1157), Localizer.getString(1000));
        if (Settings.isLegacyMode() || Settings.isCompactMode()) {
            this.chatsCommand = this.menu.createScreenCommand(Localizer.getString(1158), Localizer.getString(1114));
        }
        if (Settings.getFlag((short) 176)) {
            this.themeCommand = this.menu.createScreenCommand(Localizer.getString(1159), Localizer.getString(1115));
        }
        this.helpCommand = this.menu.createScreenCommand(Localizer.getString(1160), Localizer.getString(1035));
        this.statusCommand = this.menu.createScreenCommand(Localizer.getString(1161), Localizer.getString(1091));
        if (!Settings.isLegacyMode()) {
            this.addGroupCommand = this.menu.createScreenCommand(Localizer.getString(1162), Localizer.getString(1102));
        }
        this.logoutCommand = this.menu.createScreenCommand(Localizer.getString(255), Localizer.getString(103));
        this.dialCommand = this.menu.createItemCommand(Localizer.getString(72), Localizer.getString(244));
        if (Settings.isYahooMode()) {
            this.deleteAllCommand = this.menu.createScreenCommand(Localizer.getString(265), Localizer.getString(161));
        }
        this.aboutCommand = this.menu.createScreenCommand(Localizer.getString(1143), Localizer.getString(1096));
        // Created as the exit command. handleCommand turns it into a sign-out prompt whose 668
        // answer leads to the login screen.
        this.optionsCommand = this.menu.createExitCommand(Localizer.getString(1163), Localizer.getString(1034));

        // Builds all groups at once when the contact store exists and isLimitReached() holds; this
        // path also sets panelShown, resets the offline count and adds the screen commands.
        if (midlet.store.contacts != null && midlet.store.contacts.isLimitReached()) {
            this.panelShown = true;
            this.convCount = 0;

            String ownId = midlet.store.getOwnName();
            // The group keys come from Misc.buildIconBasePath applied to the store's group names
            // and the own id. Their order here becomes the order of buddyItems and itemCounts.
            String[] buddyNames = Misc.buildIconBasePath(midlet.store.contacts.getGroupNames(), ownId);
            int length = buddyNames.length;
            this.buddyItems = new BaseItem[length];
            this.itemCounts = new int[length];
            for (int index = 0; index < length; index++) {
                String fullName = buddyNames[index];
                String combinedLabel;
                // In isAimMode() or isMsnMode(), and for the own group when flag 204 is on, the
                // label uses one-argument format 1037. Every other group uses format 113 with its
                // name and a count, which starts as string 112.
                if (!Settings.isAimMode() && !Settings.isMsnMode()) {
                    if (Settings.getFlag((short) 204) && ownId != null && ownId.equals(fullName)) {
                        combinedLabel = Localizer.format(1037, new String[]{Localizer.getString(112)});
                    } else {
                        combinedLabel = Localizer.format(113, new String[]{fullName, Localizer.getString(112)});
                    }
                } else {
                    combinedLabel = Localizer.format(1037, new String[]{Localizer.getString(112)});
                }
                boolean hadSelection = false;
                // Uses the restored flag at the same index. An index past the saved flags, or a
                // false flag, leaves the group collapsed.
                if (this.itemFlags != null && index < this.itemFlags.length && this.itemFlags[index]) {
                    hadSelection = this.itemFlags[index];
                }
                BaseItem group;
                ((MenuItem) (group = BaseItem.createGroup(this.menu, combinedLabel, 1008, 1009, 16, "0", true, hadSelection))).key = fullName;
                this.itemCounts[index] = 0;
                this.buddyItems[index] = group;
                this.menu.appendItem(group);
                // Must come after buddyItems[index] is set, because loadGroupItems finds the group
                // through indexOfItem. That scan matches at this index before it reaches the
                // still-empty slots after it.
                loadGroupItems(fullName);
            }
            // Offline always follows the contact groups, while blocked is appended only in legacy
            // mode, which matches findItemIn checking blocked only in that mode.
            this.menu.appendItem(this.offlineGroup);
            if (Settings.isLegacyMode()) {
                this.menu.appendItem(this.blockGroup);
            }

            // Fills the offline group (and blocked in legacy mode) and sets panelShown, so the
            // commands added next can act on rows.
            loadOnlineItems();
            initCommands();
        }

        // Without contact data the only row action is cmdNext; handleCommand answers it with
        // store.reload() until panelShown becomes true.
        if (!this.panelShown) {
            this.menu.appendCommand(ItemListScreen.cmdNext);
        }

        // Scans the stored conversation entries and tells BookmarkList.refreshList whether any
        // stripped name is reported by containsEntry or any entries are pending.
        String[] listItems = BookmarkList.getItems();
        boolean containsEntry = false;
        if (listItems != null) {
            for (int index = 0; index < listItems.length; index++) {
                String name;
                if (BookmarkList.containsEntry(name = BookmarkList.stripPrefix(listItems[index]))) {
                    containsEntry = true;
                }
            }
        }
        BookmarkList.refreshList(containsEntry || BookmarkList.countPending() > 0);

        // Registers for ContactList2 events; openProfile and clearPendingPanel do the same add and
        // remove for profile views.
        ContactList2.addListener(this);
    }

    /**
     * Adds the screen-wide commands once; the built flag makes later calls return at once. It ends
     * by appending cmdEdit and making cmdBack the default.
     */
    public final void initCommands() {
        if (this.built) {
            return;
        }
        this.built = true;
        menu.addCommand(statusCommand);
        menu.addCommand(helpCommand);
        menu.addCommand(addContactCommand);
        menu.addCommand(refreshCommand);
        // Add-group is offered only outside legacy, compact, isAimMode() and isMsnMode(). The
        // field itself exists whenever legacy mode is off.
        if (!Settings.isLegacyMode() && !Settings.isCompactMode() && !Settings.isAimMode() && !Settings.isMsnMode()) {
            menu.addCommand(addGroupCommand);
        }

        menu.addCommand(logoutCommand);

        if (Settings.isLegacyMode() || Settings.isCompactMode()) {
            menu.addCommand(chatsCommand);
        }

        if (Settings.getFlag((short) 176)) {
            menu.addCommand(themeCommand);
        }
        menu.addCommand(aboutCommand);
        menu.addCommand(optionsCommand);
        menu.appendCommand(ItemListScreen.cmdEdit);
        menu.setDefaultCommand(ItemListScreen.cmdBack);
    }

    /**
     * Rebuilds the contact-group arrays from the store with every group collapsed. Rows are only
     * appended and no children are loaded here, so each count stays 0 until loadGroupItems or
     * applyStatus fills the group.
     */
    public final void rebuildBuddyItems() {
        this.convCount = 0;
        String ownId = this.navigator.store.getOwnName();
        String[] buddyNames = Misc.buildIconBasePath(this.navigator.store.contacts.getGroupNames(), ownId);
        int length = buddyNames.length;
        this.buddyItems = new BaseItem[length];
        this.itemCounts = new int[length];
        for (int index = 0; index < length; index++) {
            String fullName = buddyNames[index];
            String combinedLabel;
            if (!Settings.isAimMode() && !Settings.isMsnMode()) {
                if (Settings.getFlag((short) 204) && ownId != null && ownId.equals(fullName)) {
                    combinedLabel = Localizer.format(1037, new String[]{Localizer.getString(112)});
                } else {
                    combinedLabel = Localizer.format(113, new String[]{fullName, Localizer.getString(112)});
                }
            } else {
                combinedLabel = Localizer.format(1037, new String[]{Localizer.getString(112)});
            }
            BaseItem group;
            ((MenuItem) (group = BaseItem.createGroup(this.menu, combinedLabel, 1008, 1009, 16, "0", true, false))).key = fullName;
            this.itemCounts[index] = 0;
            this.buddyItems[index] = group;
            this.menu.appendItem(group);
        }
        this.menu.appendItem(this.offlineGroup);
        if (Settings.isLegacyMode()) {
            this.menu.appendItem(this.blockGroup);
        }
    }

    /**
     * Title for the two-line header: no pixels reserved for an icon and status index -1, so the
     * status-label lookup is skipped.
     */
    private static String titleFor(final int n) {
        return BuddyListScreen.buildTitle(n, -1);
    }

    /**
     * n is the width in pixels reserved for the status icon and n2 is the status index, with -1
     * meaning none. Each branch chooses text from settings; all of them except the compact
     * two-line case are cut to fit the canvas width with the small plain font.
     */
    private static String buildTitle(final int n, final int n2) {
        String b = "";
        final Font smallPlainFont = Misc.getSmallPlainFont();
        if (Settings.isYahooMode()) {
            if (n2 != -1) {
                b = ContactList2.getStatusLabel(n2);
            }
            if (!Misc.isEmpty(Settings.getString((short) 128))) {
                b = Settings.getString((short) 128);
            }
            // Width left after the icon and an 18-pixel margin. The own id is fitted first, then "
            // - status" gets what remains: on a 176-pixel canvas with a 16-pixel icon that is 142
            // pixels, and if the id takes 60, the suffix gets 82.
            final int n4 = DisplayManager.getCanvasWidth() - n - 8 - 0 - 10;
            final String fitText = TextScreen.fitText(1044, Settings.getString((short) 101), n4, smallPlainFont);
            final int stringWidth = smallPlainFont.stringWidth(fitText);
            final String suffix = TextScreen.fitText(1044, " - " + b, n4 - stringWidth, smallPlainFont);
            return fitText + suffix;
        }
        // Compact mode with the two-line header returns setting 136 unfitted, because MenuItemText
        // lays out its own lines.
        if (Settings.isCompactMode() && Settings.getFlag((short) 177) && Settings.getFlag((short) 176)) {
            return Settings.getString((short) 136);
        }
        String title;
        if (Settings.isLegacyMode()) {
            title = Settings.getString((short) 136);
            final String string2;
            if (!Misc.isEmpty(string2 = Settings.getString((short) 185))) {
                title = title + " - " + string2;
            }
        }
        else if (Settings.isAimMode()) {
            title = Settings.getString((short) 140);
        }
        else {
            // Custom status text (setting 128) wins. When it is empty, setting 185 is appended
            // instead, and with both empty the title is the own id alone.
            String string;
            if (Misc.isEmpty(string = Settings.getString((short) 128))) {
                string = Settings.getString((short) 185);
            }
            title = Settings.getString((short) 101);
            if (!Misc.isEmpty(string)) {
                title = title + " - " + string;
            }
        }
        return TextScreen.fitText(1044, title, DisplayManager.getCanvasWidth() - n - 0, smallPlainFont);
    }

    /**
     * Despite the name, this removes each listed contact (by its toString) from every group
     * through decrementItem.
     */
    public final void addItems(final Vector vector) {
        for (int size = vector.size(), i = 0; i < size; ++i) {
            this.decrementItem(vector.elementAt(i).toString());
        }
    }

    /**
     * Loops until findItem finds no group holding s, so a contact present in several groups is
     * removed from each. Every pass lowers the counter of the group it removed from and rewrites
     * that group's label.
     */
    public final void decrementItem(final String s) {
        for (BaseItem parent = this.findItem(s); parent != null; parent = this.findItem(s)) {
            parent.removeChild(parent.find(s));
            if (parent == this.offlineGroup) {
                // The count is decremented before formatting, so a group showing 5 is relabelled
                // with 4.
                parent.setLabel(Localizer.format(1038, new String[]{Integer.toString(--this.convCount)}));
            }
            else if (parent == this.blockGroup) {
                parent.setLabel(Localizer.format(1039, new String[]{Integer.toString(--this.blockCount)}));
            }
            else {
                final String ownName = this.navigator.store.getOwnName();
                // Contact groups are matched by key to find their counter slot; the label format
                // follows the same mode and own-group rules as in the constructor.
                final int indexOfItem = this.indexOfItem(((MenuItem) parent).key);
                if (!Settings.isAimMode() && !Settings.isMsnMode()) {
                    if (Settings.getFlag((short) 204) && ownName != null && ownName.equals(((MenuItem) parent).key)) {
                        final String[] array = new String[1];
                        array[0] = Integer.toString(--this.itemCounts[indexOfItem]);
                        parent.setLabel(Localizer.format(1037, array));
                    }
                    else {
                        final String[] array3 = new String[2];
                        array3[0] = ((MenuItem) parent).key;
                        array3[1] = Integer.toString(--this.itemCounts[indexOfItem]);
                        parent.setLabel(Localizer.format(113, array3));
                    }
                }
                else {
                    final String[] array2 = new String[1];
                    array2[0] = Integer.toString(--this.itemCounts[indexOfItem]);
                    parent.setLabel(Localizer.format(1037, array2));
                }
            }
        }
        // One layout pass after all removals, not one per removal.
        this.menu.refreshLayout();
    }

    /**
     * Expands the conversation group by sending it cmdExpand; the expanded check makes the call
     * idempotent.
     */
    public final void focusConversation() {
        if (!this.convGroup.expanded) {
            this.convGroup.handle(ItemListScreen.cmdExpand);
        }
    }

    /**
     * Places contact s in group s2 according to its current status. It returns false, changing
     * nothing, when either argument is null, no group has key s2, or the store does not know s.
     * Otherwise it updates or creates the row, moves it between its own group, offline and
     * blocked, and relabels the groups involved.
     */
    private boolean applyStatus(final String s, final String s2) {
        if (s2 == null || s == null) {
            return false;
        }
        int indexOfItem;
        if ((indexOfItem = this.indexOfItem(s2)) < 0) {
            return false;
        }
        final BaseItem baseItem = this.buddyItems[indexOfItem];
        // Finds which of its own group, offline or (legacy only) blocked currently holds the
        // contact, or null for a new row.
        final BaseItem itemIn = this.findItemIn(s, baseItem);
        final int index;
        if ((index = this.navigator.store.contacts.indexOf(s)) < 0) {
            return false;
        }
        String s3;
        if (Misc.isEmpty(s3 = this.navigator.store.contacts.getDisplayNameAt(index))) {
            s3 = s;
        }
        final AvailabilityState statusAt = this.navigator.store.contacts.getStatusAt(index);
        // Online-ness starts from the subscription flag and is replaced by the status whenever the
        // status is known.
        boolean allowed = this.navigator.store.contacts.isSubscribedAt(index);
        if (!statusAt.isUnknown()) {
            allowed = statusAt.isAllowed();
        }
        // Known status: online only if allowed and not blocked. Unknown status with the contact
        // blocked or "NOT_AVAILABLE": online stays true only for a subscribed, not-available
        // contact in isYahooMode() or legacy mode, and is false in every other case.
        if (!statusAt.isUnknown()) {
            if (!this.navigator.store.contacts.isBlocked(s)) {
                allowed = statusAt.isAllowed();
            }
            else {
                allowed = false;
            }
        }
        else if (this.navigator.store.contacts.isBlocked(s) || this.navigator.store.contacts.getAvailabilityAt(index).equals("NOT_AVAILABLE")) {
            if (allowed && (Settings.isYahooMode() || Settings.isLegacyMode()) && this.navigator.store.contacts.getAvailabilityAt(index).equals("NOT_AVAILABLE")) {
                allowed = true;
            }
            else {
                allowed = false;
            }
        }
        // Named subscribed but holds the blocked flag; it is forced false in isYahooMode(), so the
        // blocked group is never the target there.
        boolean subscribed = this.navigator.store.contacts.isBlocked(s);
        if (Settings.isYahooMode()) {
            subscribed = false;
        }
        // The lowercase sort key puts online rows first, then offline, then blocked; each class is
        // ordered by display name.
        final String lowerCase = this.formatStatus(s, s3, allowed).toLowerCase();
        final short imageCode = this.navigator.store.contacts.getImageCode(s, index);
        if (Settings.isYahooMode()) {
            s3 = this.appendDetail(s, s3);
        }
        else {
            final String note;
            if (!Misc.isEmpty(note = this.navigator.store.contacts.getNote(s))) {
                s3 = s3 + " - " + note;
            }
        }
        BaseItem baseItem2;
        // An existing row is reused in place: only its icon and label change, so focus and
        // identity are kept.
        if (itemIn != null) {
            (baseItem2 = itemIn.find(s)).setImageId(imageCode);
            baseItem2.setLabel(s3);
        }
        else {
            ((MenuItem) (baseItem2 = BaseItem.createEntry(this.menu, s3, imageCode, lowerCase))).key = s;
        }
        // Re-sorts in place only when the row already sits in its own group and the contact is
        // online. In legacy mode that group is neither offline nor blocked, so the extra condition
        // fails and the row is always moved.
        if (itemIn != null && allowed && itemIn == baseItem && (!Settings.isLegacyMode() || !subscribed && itemIn == this.offlineGroup || subscribed && itemIn == this.blockGroup)) {
            itemIn.resort(baseItem2, lowerCase);
        }
        else {
            // Moving path: the row leaves its old group and that group's counter drops by one. b
            // records whether the old group's getKey() equaled the row, so focus follows the row;
            // a brand-new row has b true.
            boolean b = true;
            if (itemIn != null) {
                b = itemIn.getKey().equals(((MenuItem) baseItem2).key);
                itemIn.removeChild(baseItem2);
                baseItem2.sortKey = lowerCase;
                if (itemIn == this.offlineGroup) {
                    --this.convCount;
                }
                else if (itemIn == this.blockGroup) {
                    --this.blockCount;
                }
                else {
                    --this.itemCounts[indexOfItem];
                }
            }
            // Three destinations: online and not blocked in legacy goes to its own group, blocked
            // in legacy goes to blocked, everything else to offline. Counters rise only when
            // addChildIfNew reports an addition. Example: a contact in offline (5) coming online
            // in group Friends (3) gives offline 4 and Friends 4.
            if (allowed && (!Settings.isLegacyMode() || !subscribed)) {
                if (baseItem.addChildIfNew(baseItem2)) {
                    ++this.itemCounts[indexOfItem];
                    if (b) {
                        baseItem.setFocusChild(baseItem2);
                    }
                }
                // The own group's label is rewritten even when the row went elsewhere, so a count
                // lowered by the removal above is shown too.
                final String ownName = this.navigator.store.getOwnName();
                if (!Settings.isAimMode() && !Settings.isMsnMode()) {
                    if (Settings.getFlag((short) 204) && ownName != null && ownName.equals(((MenuItem) baseItem).key)) {
                        baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
                    }
                    else {
                        baseItem.setLabel(Localizer.format(113, new String[]{s2, Integer.toString(this.itemCounts[indexOfItem])}));
                    }
                }
                else {
                    baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
                }
                this.offlineGroup.setLabel(Localizer.format(1038, new String[]{Integer.toString(this.convCount)}));
                if (Settings.isLegacyMode()) {
                    this.blockGroup.setLabel(Localizer.format(1039, new String[]{Integer.toString(this.blockCount)}));
                }
            }
            else if (Settings.isLegacyMode() && subscribed) {
                if (this.blockGroup.addChildIfNew(baseItem2)) {
                    if (b) {
                        this.blockGroup.setFocusChild(baseItem2);
                    }
                    ++this.blockCount;
                }
                final String ownName2 = this.navigator.store.getOwnName();
                if (!Settings.isAimMode() && !Settings.isMsnMode()) {
                    if (Settings.getFlag((short) 204) && ownName2 != null && ownName2.equals(((MenuItem) baseItem).key)) {
                        baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
                    }
                    else {
                        baseItem.setLabel(Localizer.format(113, new String[]{s2, Integer.toString(this.itemCounts[indexOfItem])}));
                    }
                }
                else {
                    baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
                }
                this.offlineGroup.setLabel(Localizer.format(1038, new String[]{Integer.toString(this.convCount)}));
                this.blockGroup.setLabel(Localizer.format(1039, new String[]{Integer.toString(this.blockCount)}));
            }
            else {
                if (this.offlineGroup.addChildIfNew(baseItem2)) {
                    ++this.convCount;
                    if (b) {
                        this.offlineGroup.setFocusChild(baseItem2);
                    }
                }
                final String ownName3 = this.navigator.store.getOwnName();
                if (!Settings.isAimMode() && !Settings.isMsnMode()) {
                    if (Settings.getFlag((short) 204) && ownName3 != null && ownName3.equals(((MenuItem) baseItem).key)) {
                        baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
                    }
                    else {
                        baseItem.setLabel(Localizer.format(113, new String[]{s2, Integer.toString(this.itemCounts[indexOfItem])}));
                    }
                }
                else {
                    baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
                }
                this.offlineGroup.setLabel(Localizer.format(1038, new String[]{Integer.toString(this.convCount)}));
                if (Settings.isLegacyMode()) {
                    this.blockGroup.setLabel(Localizer.format(1039, new String[]{Integer.toString(this.blockCount)}));
                }
            }
        }
        return true;
    }

    /**
     * Status update with code 0; see updateStatusWithCode for how a null group is handled.
     */
    public final boolean updateStatus(final String s, final String s2) {
        return this.updateStatusWithCode(s, s2, (short) 0);
    }

    /**
     * With a null group, s is applied to each group returned by getGroupMembers(s), and the result
     * is that of the last call. With no store or contact list, nothing changes and the result is
     * false.
     */
    public final boolean updateStatusWithCode(final String s, final String s2, final short n) {
        boolean applyStatus = false;
        if (s2 == null) {
            if (this.navigator.store != null && this.navigator.store.contacts != null) {
                final String[] groupMembers = this.navigator.store.contacts.getGroupMembers(s);
                for (int i = 0; i < groupMembers.length; ++i) {
                    applyStatus = this.applyStatus(s, groupMembers[i]);
                }
            }
        }
        else {
            applyStatus = this.applyStatus(s, s2);
        }
        return applyStatus;
    }

    /**
     * Linear search of buddyItems by key. It returns -1 when the array is null or no key matches,
     * and skips null keys.
     */
    private int indexOfItem(final String s) {
        if (this.buddyItems != null) {
            for (int i = 0; i < this.buddyItems.length; ++i) {
                final String s2;
                if ((s2 = ((MenuItem) this.buddyItems[i]).key) != null && s2.equals(s)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Search order is the contact groups, then offline, then blocked, whatever the mode.
     * buddyItems must be non-null.
     */
    private BaseItem findItem(final String s) {
        for (int i = 0; i < this.buddyItems.length; ++i) {
            if (this.buddyItems[i].find(s) != null) {
                return this.buddyItems[i];
            }
        }
        if (this.offlineGroup.find(s) != null) {
            return this.offlineGroup;
        }
        if (this.blockGroup.find(s) != null) {
            return this.blockGroup;
        }
        return null;
    }

    /**
     * Checks only the given group, offline, and blocked in legacy mode, so a row in some other
     * contact group is not seen.
     */
    private BaseItem findItemIn(final String s, final BaseItem baseItem) {
        if (baseItem.find(s) != null) {
            return baseItem;
        }
        if (this.offlineGroup.find(s) != null) {
            return this.offlineGroup;
        }
        if (Settings.isLegacyMode() && this.blockGroup.find(s) != null) {
            return this.blockGroup;
        }
        return null;
    }

    /**
     * Synchronized on this, the lock refreshScreen holds while rebuilding, so a mark made during a
     * rebuild is kept.
     */
    public final synchronized void markDirty() {
        this.dirty = true;
    }

    /**
     * Rebuilds the conversation group from BookmarkList, with at most maxItems rows. It keeps
     * focus on the row whose key was focused before and relabels the group with the row count.
     */
    public final void rebuildList() {
        String[] array;
        // For example, 30 stored entries with a cap of 20 show 20 rows; 5 entries show 5.
        final int visibleCount = (array = BookmarkList.getItems()).length < this.maxItems ? array.length : this.maxItems;
        this.visibleCount = visibleCount;
        final BaseItem[] children = new BaseItem[visibleCount];
        final String focusKey = this.convGroup.getKey();
        BaseItem baseItem = null;
        if (!Settings.isLegacyMode()) {
            // newest first: sort by inverted timestamp
            final String[] array2 = new String[array.length];
            for (int i = 0; i < array2.length; ++i) {
                // Each key is Long.MAX_VALUE minus the timestamp, as text. Times 2000 and 1000
                // give 9223372036854773807 and 9223372036854774807; at equal length the text order
                // matches the numeric order, so the newer entry comes first.
                array2[i] = String.valueOf(Long.MAX_VALUE - BookmarkList.store.getTimestamp(array[i]));
            }
            final int[] sortedIndices = Misc.sortedIndices(array2, true);
            final String[] array3 = new String[array.length];
            for (int j = 0; j < sortedIndices.length; ++j) {
                array3[j] = array[sortedIndices[j]];
            }
            array = array3;
        }
        for (int k = 0; k < visibleCount; ++k) {
            final String s2 = array[k];
            BookmarkList.store.getTimestamp(s2);
            String stripPrefix;
            String label = stripPrefix = BookmarkList.stripPrefix(s2);
            if (this.navigator.store.contacts != null) {
                label = this.navigator.store.contacts.getDisplayName(stripPrefix);
            }
            if (this.navigator.store.contacts != null) {
                // In legacy mode the sort key is the display name of the raw entry; otherwise it
                // is the position k as text, which keeps the order just computed. The entry key
                // keeps any prefix, so invite rows stay recognisable.
                children[k] = BaseItem.createEntry(this.menu, label, BookmarkList.getIconCode(s2), Settings.isLegacyMode() ? this.navigator.store.contacts.getDisplayName(s2) : String.valueOf(k));
                ((MenuItem) children[k]).key = s2;
                if (s2.equals(focusKey)) {
                    baseItem = children[k];
                }
            }
        }
        // Old children are cleared before the new ones are added, so rows for entries that were
        // deleted do not survive a rebuild.
        this.convGroup.clearChildren();
        this.convGroup.addChildren(children);
        if (baseItem != null) {
            this.convGroup.setFocusChild(baseItem);
        }
        this.convGroup.setLabel(Localizer.format(1036, new String[]{Integer.toString(visibleCount)}));
        this.menu.refreshLayout();
    }

    /**
     * Swaps the screen command: cmdDelete while selecting, cmdEdit otherwise.
     */
    public final void setSelectionMode(final boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (selectionMode) {
            this.menu.appendCommand(ItemListScreen.cmdDelete);
            return;
        }
        this.menu.appendCommand(ItemListScreen.cmdEdit);
    }

    /**
     * The rebuild and the reset of dirty happen under the same lock as markDirty, so a mark cannot
     * land between them and be lost. The menu then becomes the current form.
     */
    public final void refreshScreen() {
        System.gc();
        if (this.dirty) {
            synchronized (this) {
                this.rebuildList();
                this.dirty = false;
            }
        }
        currentForm = this.menu;
        MidletApp.refreshScreen();
    }

    /**
     * Sort key for contact s shown as s2. The known status decides online-ness; when the status is
     * unknown, the subscription flag decides.
     */
    private String statusFor(final String s, final String s2) {
        boolean subscribed;
        final AvailabilityState status;
        if (!(status = this.navigator.store.contacts.getStatus(s)).isUnknown()) {
            subscribed = status.isAllowed();
        }
        else {
            subscribed = this.navigator.store.contacts.isSubscribed(s);
        }
        return this.formatStatus(s, s2, subscribed);
    }

    // Sort key: 0 online, 1 offline, 2 blocked, then display name and id.
    private String formatStatus(final String s, final String s2, final boolean b) {
        // Blocked overrides online. For example, id "bob" shown as "Bob" and online gives
        // "0Bobbob", which callers lowercase to "0bobbob".
        final boolean blocked = this.navigator.store.contacts.isBlocked(s);
        int n = 1;
        if (b) {
            n = 0;
        }
        if (blocked) {
            n = 2;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(n);
        buffer.append(s2).append(s);
        return buffer.toString();
    }

    /**
     * Returns the display name with " - note" added when the contact has a note, and the name
     * unchanged otherwise.
     */
    private String appendDetail(final String s, final String s2) {
        final StringBuffer buffer = new StringBuffer();
        String s4;
        if (!Misc.isEmpty(s4 = this.navigator.store.contacts.getNote(s))) {
            buffer.append(s2);
            buffer.append(" - " + s4);
            return buffer.toString();
        }
        return s2;
    }

    /**
     * Re-keys every group keyed s to the new key and keeps the count part of its label.
     * lastIndexOf(40) finds '(' (char code 40): "Friends (4)" has '(' at 8, the text from 7 is "
     * (4)", and the new label is "Pals (4)". With no '(' after the first character, the new label
     * is the key plus a space.
     */
    public final void renameItem(final String s, final String key) {
        for (int i = 0; i < this.buddyItems.length; ++i) {
            if (((MenuItem) this.buddyItems[i]).key.equals(s)) {
                final BaseItem baseItem = this.buddyItems[i];
                ((MenuItem) this.buddyItems[i]).key = key;
                final String s2;
                final int lastIndex = (s2 = this.buddyItems[i].getLabel()).lastIndexOf(40);
                String s3 = " ";
                if (lastIndex > 0) {
                    s3 = s2.substring(lastIndex - 1);
                }
                this.buddyItems[i].setLabel(key.concat(s3));
                this.menu.replaceItem(baseItem, this.buddyItems[i]);
            }
        }
        this.menu.refreshLayout();
    }

    /**
     * Drops the group keyed s from both parallel arrays and from the menu. Exactly one group must
     * have that key: with none, the copy runs past the shorter arrays and throws; with two, the
     * last slots stay empty.
     */
    public final void removeItem(final String s) {
        final BaseItem[] array = new BaseItem[this.buddyItems.length - 1];
        final int[] array2 = new int[this.itemCounts.length - 1];
        int index = 0;
        for (int i = 0; i < this.buddyItems.length; ++i) {
            if (!((MenuItem) this.buddyItems[i]).key.equals(s)) {
                array2[index] = this.itemCounts[i];
                array[index++] = this.buddyItems[i];
            }
            else {
                this.menu.removeItem(this.buddyItems[i]);
            }
        }
        this.itemCounts = array2;
        this.buddyItems = array;
        this.menu.refreshLayout();
    }

    /**
     * Inserts a new empty group in case-insensitive order, leaving the own group where it is, and
     * puts it before offline when no existing key sorts after it. For example, groups [Family,
     * Work] plus "Friends": "work" compares greater than "friends", so the result is [Family,
     * Friends, Work].
     */
    public final void addItem(final String s) {
        final String ownName = this.navigator.store.getOwnName();
        final BaseItem[] array = new BaseItem[this.buddyItems.length + 1];
        final int[] array2 = new int[this.itemCounts.length + 1];
        int index = 0;
        boolean b = false;
        // The loop runs once more than the old length; b makes sure exactly one new group is
        // inserted, and the remaining passes copy the old entries in order.
        for (int i = 0; i < array.length; ++i) {
            if (index == this.buddyItems.length) {
                final String string = Localizer.format(113, new String[]{s, Integer.toString(0)});
                BaseItem create;
                ((MenuItem) (create = BaseItem.createGroupItem(this.menu, string, 1008, 1009, "0", true, false))).key = s;
                this.menu.insertBefore(create, this.offlineGroup);
                array[i] = create;
                array2[i] = 0;
            }
            else if (!b && !((MenuItem) this.buddyItems[index]).key.equals(ownName)
                    && ((MenuItem) this.buddyItems[index]).key.toLowerCase().compareTo(s.toLowerCase()) > 0) {
                final String string2 = Localizer.format(113, new String[]{s, Integer.toString(0)});
                BaseItem create2;
                ((MenuItem) (create2 = BaseItem.createGroupItem(this.menu, string2, 1008, 1009, "0", true, false))).key = s;
                this.menu.insertBefore(create2, this.buddyItems[index]);
                array[i] = create2;
                array2[i] = 0;
                b = true;
            }
            else {
                array2[i] = this.itemCounts[index];
                array[i] = this.buddyItems[index++];
            }
        }
        this.itemCounts = array2;
        this.buddyItems = array;
        this.menu.refreshLayout();
    }

    /**
     * Fills the group keyed s with row entries for its visible members and updates its count and
     * label. It does nothing when no group has that key.
     */
    public final void loadGroupItems(final String s) {
        final int indexOfItem;
        if ((indexOfItem = this.indexOfItem(s)) < 0) {
            return;
        }
        final BaseItem baseItem = this.buddyItems[indexOfItem];
        final Vector vector = new Vector();
        this.navigator.store.contacts.collectVisibleMembers(s, vector);
        final BaseItem[] items = new BaseItem[vector.size()];
        for (int i = 0; i != vector.size(); ++i) {
            final int intValue = ((Integer) vector.elementAt(i)).intValue();
            final String nameAt = this.navigator.store.contacts.getNameAt(intValue);
            String s2;
            if (Misc.isEmpty(s2 = this.navigator.store.contacts.getDisplayNameAt(intValue))) {
                s2 = nameAt;
            }
            if (Settings.isYahooMode()) {
                s2 = this.appendDetail(nameAt, s2);
            }
            else {
                final String note;
                // Outside isYahooMode(), the note is appended only for subscribed contacts;
                // isYahooMode() appends it through appendDetail for every member.
                if (this.navigator.store.contacts.isSubscribed(nameAt) && !Misc.isEmpty(note = this.navigator.store.contacts.getNote(nameAt))) {
                    s2 = s2 + " - " + note;
                }
            }
            items[i] = BaseItem.createEntry(this.menu, s2, this.navigator.store.contacts.getStatusImage(nameAt), this.statusFor(nameAt, s2).toLowerCase());
            ((MenuItem) items[i]).key = nameAt;
        }
        // The count grows by the value addChildren returns, not by the array length.
        this.itemCounts[indexOfItem] += baseItem.addChildren(items);
        final String ownName = this.navigator.store.getOwnName();
        if (!Settings.isAimMode() && !Settings.isMsnMode()) {
            if (Settings.getFlag((short) 204) && ownName != null && ownName.equals(((MenuItem) baseItem).key)) {
                baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
            }
            else {
                baseItem.setLabel(Localizer.format(113, new String[]{s, Integer.toString(this.itemCounts[indexOfItem])}));
            }
        }
        else {
            baseItem.setLabel(Localizer.format(1037, new String[]{Integer.toString(this.itemCounts[indexOfItem])}));
        }
        this.menu.refreshLayout();
        // Sorting is turned on after the first bulk fill; later inserts through addChildIfNew and
        // resort then keep the order.
        baseItem.sortChildren = true;
    }

    /**
     * Despite the name, the visible contacts from collectVisible go into offlineGroup and its
     * convCount label. Notes are appended only in isYahooMode(). Blocked rows are loaded next in
     * legacy mode, and panelShown becomes true.
     */
    public final void loadOnlineItems() {
        final Vector vector = new Vector();
        this.navigator.store.contacts.collectVisible(vector);
        final BaseItem[] items = new BaseItem[vector.size()];
        for (int i = 0; i != vector.size(); ++i) {
            final int intValue = ((Integer) vector.elementAt(i)).intValue();
            final String nameAt = this.navigator.store.contacts.getNameAt(intValue);
            String s2;
            if (Misc.isEmpty(s2 = this.navigator.store.contacts.getDisplayNameAt(intValue))) {
                s2 = nameAt;
            }
            if (Settings.isYahooMode()) {
                s2 = this.appendDetail(nameAt, s2);
            }
            items[i] = BaseItem.createEntry(this.menu, s2, this.navigator.store.contacts.getStatusImage(nameAt), this.statusFor(nameAt, s2).toLowerCase());
            ((MenuItem) items[i]).key = nameAt;
        }
        this.convCount += this.offlineGroup.addChildren(items);
        this.offlineGroup.setLabel(Localizer.format(1038, new String[]{Integer.toString(this.convCount)}));
        this.menu.refreshLayout();
        this.offlineGroup.sortChildren = true;
        if (Settings.isLegacyMode()) {
            this.loadBlockedItems();
        }
        if (!this.panelShown) {
            this.panelShown = true;
        }
    }

    /**
     * Fills blockGroup from collectBlocked and sets its count label; called only from
     * loadOnlineItems in legacy mode.
     */
    private void loadBlockedItems() {
        final Vector vector = new Vector();
        this.navigator.store.contacts.collectBlocked(vector);
        final BaseItem[] items = new BaseItem[vector.size()];
        for (int i = 0; i != vector.size(); ++i) {
            final int intValue = ((Integer) vector.elementAt(i)).intValue();
            final String nameAt = this.navigator.store.contacts.getNameAt(intValue);
            String s2;
            if (Misc.isEmpty(s2 = this.navigator.store.contacts.getDisplayNameAt(intValue))) {
                s2 = nameAt;
            }
            if (Settings.isYahooMode()) {
                s2 = this.appendDetail(nameAt, s2);
            }
            items[i] = BaseItem.createEntry(this.menu, s2, this.navigator.store.contacts.getStatusImage(nameAt), this.statusFor(nameAt, s2).toLowerCase());
            ((MenuItem) items[i]).key = nameAt;
        }
        this.blockCount += this.blockGroup.addChildren(items);
        this.blockGroup.setLabel(Localizer.format(1039, new String[]{Integer.toString(this.blockCount)}));
        this.menu.refreshLayout();
        this.blockGroup.sortChildren = true;
    }

    /**
     * Looks up the position of status n in the Settings index map, and returns the icon at that
     * position in the status icon table.
     */
    private static short lookupIconCode(final int n) {
        final int[] indexMap = Settings.getIndexMap();
        return ContactList2.getStatusIcons()[ImMidlet.findIndex(indexMap, n)];
    }

    /**
     * Builds a new header and assigns it to the field; a caller replacing an existing header must
     * swap it into the menu, as the cmdApply branch does. The icon comes from the status's base
     * code, or lookupIconCode when that is -1.
     */
    private void createHeader() {
        final int int2 = Settings.getInt((short) 154);
        final AvailabilityState fromIndex = AvailabilityState.fromIndex(Settings.getInt((short) 115), int2);
        short b;
        if ((b = (short) fromIndex.getBaseCode()) == -1) {
            b = lookupIconCode(int2);
        }
        int width = 0;
        final Image icon;
        if ((icon = Misc.getIcon(b)) != null) {
            width = icon.getWidth();
        }
        // Two-line header: the title, and setting 185 or string 176 when it is empty. The avatar
        // comes from avatarCache; otherwise it is loaded from setting 184, or icon 1015 is used
        // when that setting is empty.
        if (Settings.getFlag((short) 176) && Settings.getFlag((short) 177)) {
            String s = Settings.getString((short) 185);
            if (Misc.isEmpty(s)) {
                s = Localizer.getString(176);
            }
            if (this.avatarCache == null) {
                this.avatarCache = new BuddyInfo(Settings.getString((short) 101));
            }
            Image image;
            if ((image = this.avatarCache.getImage()) == null) {
                String s2;
                if (!Misc.isEmpty(s2 = Settings.getString((short) 184))) {
                    image = this.avatarCache.loadImage(s2);
                }
                else {
                    image = Misc.getIcon(1015);
                }
            }
            MenuItemLabel.highlightMode = 0;
            this.header = new MenuItemText(this.menu, new String[]{titleFor(0), s}, b, 0, image, 15658734, 0, true, true);
            return;
        }
        // Single-line header 20 pixels wider than the menu's available width. Its title reserves
        // the icon's width, which is 0 when no icon was found.
        this.header = MenuItemLabel.create(this.menu, "", b, this.menu.getAvailableWidth() + 20, false, true);
        ((MenuItemLabel) this.header).setText(buildTitle(width, int2), Settings.isYahooMode());
    }

    /**
     * Refreshes the existing header in place with the current status icon and text, then saves the
     * status index. When the icon is missing, 32 pixels are reserved, where createHeader reserves
     * 0.
     */
    public final void updateHeader() {
        final int int2 = Settings.getInt((short) 154);
        final AvailabilityState fromIndex = AvailabilityState.fromIndex(Settings.getInt((short) 115), int2);
        short n;
        if ((n = (short) fromIndex.getBaseCode()) == -1) {
            n = lookupIconCode(int2);
        }
        int width;
        final Image icon;
        if ((icon = Misc.getIcon(n)) != null) {
            width = icon.getWidth();
        }
        else {
            width = 32;
        }
        // The two-line form is updated only when flag 177 is on and the header really is a
        // MenuItemText; the avatar is swapped in only once it has loaded.
        if (Settings.getFlag((short) 177) && this.header instanceof MenuItemText) {
            ((MenuItemText) this.header).iconId = n;
            ((MenuItemText) this.header).setItem(0, titleFor(0));
            String s;
            if (Misc.isEmpty(s = Settings.getString((short) 185))) {
                s = Localizer.getString(176);
            }
            ((MenuItemText) this.header).setItem(1, s);
            if (this.avatarCache != null && this.avatarCache.hasAvatar) {
                ((MenuItemText) this.header).setIcon(this.avatarCache.getImage());
            }
        }
        else {
            ((MenuItemLabel) this.header).imageId = n;
            final String buildTitle = buildTitle(width, int2);
            final boolean yahooMode = Settings.isYahooMode();
            ((MenuItemLabel) this.header).setText(buildTitle, yahooMode);
        }
        Settings.saveStatus(int2);
    }

    /**
     * Returns the commands for the focused row. It returns null while dial mode is on or when the
     * header is focused, and otherwise a fresh array, possibly empty. On a group, key is the value
     * from the group's getKey(), compared with the focused contact elsewhere in this screen, and
     * empty for the group row itself.
     */
    public final Command[] getCommands(final MenuItem item, final ItemListScreen list) {
        final Vector vector = new Vector();
        if (BuddyListScreen.suppressCommands) {
            return null;
        }
        if (item == this.header) {
            return null;
        }
        String key = null;
        if (item instanceof BaseItem) {
            key = ((BaseItem) item).getKey();
        }
        if (this.panelShown && key != null) {
            final int listMode = Settings.getInt((short) 106);
            Command blockAction = this.blockCommand;
            // Loads the contact list for the own id when the store has none yet, so the isBlocked
            // and containsEntry calls below have a list to ask.
            if (this.navigator.store.contacts == null) {
                this.navigator.store.contacts = ContactList2.forUser(Settings.getString((short) 101));
            }
            // Offers unblock instead of block for contacts already blocked.
            if (key.length() > 0 && this.navigator.store.contacts.isBlocked(key)) {
                blockAction = this.unblockCommand;
            }
            // Conversation rows: send always. Forward, delete and, in isYahooMode() with more than
            // one processed entry, delete-all apply except for invite rows ("?"-prefixed). Info
            // follows, and block when flag 174 is on and, in list mode 4, the contact is not
            // already in the list.
            if (item == this.convGroup) {
                if (key.length() > 0) {
                    vector.addElement(this.sendCommand);
                    if (!BookmarkList.hasQuestionPrefix(key)) {
                        vector.addElement(this.forwardCommand);
                        vector.addElement(this.deleteCommand);
                        if (Settings.isYahooMode() && BookmarkList.countProcessed() > 1) {
                            vector.addElement(this.deleteAllCommand);
                        }
                    }
                    vector.addElement(this.infoCommand);
                    if (Settings.getFlag((short) 174) && (4 != listMode || !this.navigator.store.contacts.containsEntry(key))) {
                        vector.addElement(blockAction);
                    }
                }
                else if (Settings.isYahooMode() && BookmarkList.countProcessed() > 1) {
                    vector.addElement(this.deleteAllCommand);
                }
            }
            else if (key.length() > 0) {
                // In legacy mode, open-chat is hidden for the offline group, the own id and
                // blocked contacts; other modes always offer it.
                if (!Settings.isLegacyMode() || item != this.offlineGroup && key.compareTo(Settings.getString((short) 101)) != 0 && !this.navigator.store.contacts.isBlocked(key)) {
                    vector.addElement(this.openChatCommand);
                }
                vector.addElement(this.infoCommand);
                vector.addElement(this.removeContactCommand);
                if (Settings.getFlag((short) 174) && (4 != listMode || !this.navigator.store.contacts.containsEntry(key))) {
                    vector.addElement(blockAction);
                }
                if (!Settings.getFlag((short) 118)) {
                    vector.addElement(this.renameCommand);
                }
                new ContactList(this.navigator, this, key);
                vector.addElement(this.dialCommand);
                vector.copyInto(new Command[vector.size()]);
            }
            else if (this.navigator.store.contacts.groupCount > 1 && !Settings.isLegacyMode() && !Settings.isCompactMode() && (!Settings.isYahooMode() || !this.navigator.store.getOwnName().equals(item.key)) && item != this.offlineGroup) {
                vector.addElement(this.renameGroupCommand);
                if (Settings.isAimMode()) {
                    vector.addElement(this.deleteGroupCommand);
                }
            }
        }
        if (this.selectionMode) {
            vector.addElement(ItemListScreen.cmdEdit);
        }
        final Command[] array = new Command[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Dispatches in a fixed order: screen-wide commands first, then group composers, invite
     * answers, dial mode and finally row commands through handleItemCommand. Any exception ends
     * the method with the current screen unchanged.
     */
    public final void handleCommand(final Command command, final MenuItem item, final ItemListScreen list) {
        try {
            // Before the contact groups exist, cmdNext reloads the store. Afterwards it is also
            // the "no" of the exit confirmation, so it clears exitPending, dial mode and the
            // notice flag.
            if (command == ItemListScreen.cmdNext) {
                if (!this.panelShown) {
                    this.navigator.store.reload();
                    return;
                }
                this.exitPending = false;
                BuddyListScreen.suppressCommands = false;
                this.updateNotified = true;
                this.show();
                return;
            }
            // The "yes" of the exit confirmation from confirmExit.
            if (command == ItemListScreen.cmdSelect) {
                MidletApp.app.setCurrent(MidletApp.screenFor((short) 14, MidletApp.buildQueryCommand()));
                return;
            }
            if (command == ItemListScreen.cmdEdit) {
                ImMidlet.quitRequested = false;
                this.navigator.show(MidletApp.buildResetCommand());
                return;
            }
            if (command == ItemListScreen.cmdDelete) {
                this.navigator.returnTo(null, true);
                return;
            }
            if (command == this.optionsCommand) {
                // In legacy mode with no stored entries the login screen opens at once. Otherwise
                // a sign-out prompt appears whose 668 answer is handled in handleDialogResult.
                if (hasNoContacts()) {
                    MidletApp.app.setCurrent(MidletApp.app.createLogin(false, "", "", null));
                    return;
                }
                final TextScreen textScreen = new TextScreen(this.navigator, this);
                final String[] items = BookmarkList.getItems();
                String label;
                // The prompt text depends on setting 171 and on whether entries exist. Extra
                // choices are offered only when setting 171 is nonzero and entries exist.
                if (Settings.getInt((short) 171) == 0 && items.length >= 1) {
                    label = Localizer.getString(1023);
                }
                else {
                    label = Localizer.getString(1024);
                }
                if (Settings.getInt((short) 171) != 0 && items.length > 0) {
                    textScreen.showTextInputWithChoices(null, label, false, Localizer.getString(41), 668, false, Localizer.getString(3), true, true);
                }
                else {
                    textScreen.showTextInput(null, label, false, Localizer.getString(41), 668, false);
                }
                textScreen.show();
                return;
            }
            if (command == ItemListScreen.cmdHelp) {
                this.show();
                return;
            }
            if (command == this.helpCommand) {
                final TextScreen textScreen2;
                (textScreen2 = new TextScreen(this.navigator, this)).showMessage(0, Localizer.getString(1035), "");
                textScreen2.show();
                return;
            }
            if (command == this.deleteAllCommand) {
                final TextScreen textScreen3;
                (textScreen3 = new TextScreen(this.navigator, this)).showTextInput(null, Localizer.getString(160), false, Localizer.getString(41), 674, false);
                textScreen3.show();
                return;
            }
            if (command == this.aboutCommand) {
                final ViewHost about;
                (about = this.createSearch()).show();
                return;
            }
            // The settings form's apply: switches flag 177, swaps in a new header and, when the
            // two-line header was chosen, requests the own details. This branch does not return,
            // so execution continues and, matching nothing below, ends in show().
            if (command == ItemListScreen.cmdApply) {
                if (BuddyListScreen.themeChoice != null) {
                    final boolean checked = BuddyListScreen.themeChoice.isCheckedAt(0);
                    Settings.setFlag((short) 177, checked);
                    final MenuItem oldHeader = this.header;
                    this.createHeader();
                    this.menu.replaceItem(oldHeader, this.header);
                    if (checked) {
                        this.navigator.store.requestDetails(Settings.getString((short) 101), null, 0, true);
                        this.navigator.store.refresh();
                    }
                }
                MidletApp.app.setCurrent(this.getScreen());
            }
            // Key of the row the command came from, used as the group for the group composers
            // below.
            String key2 = "";
            if (item != null) {
                key2 = item.key;
            }
            ViewHost editPanel = null;
            if (command == this.addGroupCommand) {
                this.editPanel = new MessageComposer(this.navigator, this, (short) 8, "", "", "");
                editPanel = this.editPanel;
            }
            else if (command == this.renameGroupCommand) {
                this.editPanel = new MessageComposer(this.navigator, this, (short) 7, "", "", key2);
                editPanel = this.editPanel;
            }
            else if (command == this.deleteGroupCommand) {
                this.editPanel = new MessageComposer(this.navigator, this, (short) 10, "", "", key2);
                editPanel = this.editPanel;
            }
            else if (command == this.statusCommand) {
                editPanel = this.openDefault(MidletApp.buildArgs(this));
            }
            else if (command == this.chatsCommand) {
                if (!Settings.isLegacyMode() && !Settings.isCompactMode()) {
                    editPanel = this.openDefault(MidletApp.buildArgs(this));
                }
                else {
                    editPanel = (ContactView) this.openChatView();
                }
            }
            else {
                if (command == this.themeCommand) {
                    final ItemListScreen settingsForm = createSettingsForm(this);
                    MidletApp.app.setCurrent((Page) settingsForm);
                    return;
                }
                if (command == this.logoutCommand) {
                    MidletApp.app.openWithArgs(MidletApp.buildArgs(MidletApp.buildQueryCommand()));
                    return;
                }
                if (command == this.addContactCommand) {
                    // Prefills the new contact from the focused conversation. A leading invite
                    // marker is cut off up to the first '?', and the field is left empty when the
                    // id is already a contact.
                    String key3 = "";
                    if (this.menu.focused == this.convGroup) {
                        if ((key3 = ((BaseItem) this.menu.focused).getKey()).startsWith("?")) {
                            key3 = key3.substring(key3.indexOf("?") + 1);
                        }
                        if (this.navigator.store.contacts.indexOf(key3) != -1) {
                            key3 = "";
                        }
                    }
                    final String percent = Misc.escapePercent(key3);
                    this.editPanel = new MessageComposer(this.navigator, this, (short) 4, percent, percent, key2);
                    editPanel = this.editPanel;
                }
                else {
                    if (command == this.refreshCommand) {
                        // User-triggered refresh: a notice is allowed once the 670 reply succeeds,
                        // and the progress screen gets pendingAction 1.
                        this.updateNotified = false;
                        this.pendingAction = 1;
                        this.navigator.store.requestList(null, 670);
                        this.show();
                        final TextScreen textScreen4;
                        (textScreen4 = new TextScreen(this.navigator, this)).showProgress(null, Localizer.getString(1028), ItemListScreen.cmdHelp, this.pendingAction, false);
                        textScreen4.show();
                        return;
                    }
                    // Accept and decline go to the invite branch below, except that decline while
                    // the header is focused falls into this branch with the other commands.
                    if (command != this.confirmCommand && (command != this.cancelCommand || this.isCurrentHeader())) {
                        // Dial mode: the picker's links are keyed by number, so item.key is the
                        // number and the main menu's focused row names the contact. A failed dial
                        // returns silently and stays in dial mode.
                        if ((command == ItemListScreen.cmdCancel || command == ItemListScreen.cmdBack || command == List.SELECT_COMMAND || command == this.dialCommand)
                                && BuddyListScreen.suppressCommands) {
                            try {
                                final String key6 = ((BaseItem) this.menu.focused).getKey();
                                final String number = item.key;
                                final ContactList contactList;
                                (contactList = new ContactList(this.navigator, this, key6)).dial(number);
                                BuddyListScreen.suppressCommands = false;
                                this.navigator.show(MidletApp.buildQueryCommand());
                                return;
                            }
                            catch (Exception ex) {
                                return;
                            }
                        }
                        if (list == this.menu) {
                            // On the header, cancel, back and select open the status picker, or
                            // the chat view in legacy and compact mode.
                            if (this.isCurrentHeader()) {
                                if (command == ItemListScreen.cmdCancel || command == ItemListScreen.cmdBack || command == List.SELECT_COMMAND) {
                                    if (!Settings.isLegacyMode() && !Settings.isCompactMode()) {
                                        editPanel = this.openDefault(MidletApp.buildArgs(this));
                                    }
                                    else {
                                        editPanel = (ContactView) this.openChatView();
                                    }
                                }
                            }
                            else {
                                MenuItem focusItem2;
                                String key7;
                                if ((focusItem2 = this.menu.focused) != null && focusItem2 instanceof BaseItem && (key7 = ((BaseItem) focusItem2).getKey()).length() > 0) {
                                    // The forward path shows its own screen or alert and returns
                                    // false, so show() is skipped for it to avoid covering that
                                    // screen.
                                    if (!this.handleItemCommand(command, key7, key2) && command != this.forwardCommand) {
                                        this.show();
                                    }
                                    return;
                                }
                            }
                        }
                    }
                    else {
                        MenuItem focused;
                        // Invite answer from the confirm form: the prefix-free id is remembered
                        // for onTaskResult, a wait form is shown, and the answer goes out with
                        // code 675 for accept and 676 for decline.
                        final String key4 = ((BaseItem) (focused = this.menu.focused)).getKey();
                        if (focused != null && key4.length() > 0) {
                            final String key5 = BookmarkList.stripPrefix(key4);
                            this.pendingBookmark = key5;
                            final ItemListScreen waitForm = TextScreen.createWaitForm(null, Localizer.getString(1028), ItemListScreen.cmdHelp, this);
                            MidletApp.app.setCurrent((Page) waitForm);
                            this.navigator.store.answerInvite(key5, command == this.confirmCommand, (command == this.confirmCommand) ? 675 : 676);
                            return;
                        }
                    }
                }
            }
            // Shows the composer or picker chosen above, and otherwise returns to this list.
            if (editPanel != null) {
                editPanel.show();
                return;
            }
            this.show();
            return;
        }
        catch (Exception ex2) {
            return;
        }
    }

    /**
     * The first call shows an exit confirmation and sets exitPending; the next call, or any call
     * while the state requests exit, exits the application.
     */
    public final void confirmExit() {
        if (Settings.getState().isExitRequested()) {
            this.exitPending = true;
        }
        if (this.exitPending) {
            this.exitPending = false;
            ImMidlet.exitApp();
            return;
        }
        this.exitPending = true;
        final ItemListScreen confirmForm = TextScreen.createConfirmForm(Localizer.getString(21), Localizer.getString(1093), ItemListScreen.cmdSelect, ItemListScreen.cmdNext, this);
        MidletApp.app.setCurrent((Page) confirmForm);
    }

    /**
     * Expects array[1] and array[2] to be the contact id and the second composer field. Legacy
     * mode normalizes the id, and the whole array goes to the composer, which is shown and
     * returned.
     */
    public final ViewHost openWithArgs(final Object[] array) {
        final String string = Settings.getString((short) 108);
        String s = (String) array[1];
        final String s2 = (String) array[2];
        if (Settings.isLegacyMode()) {
            s = Settings.normalizeName(s);
        }
        this.editPanel = new MessageComposer(this.navigator, this, (short) 4, s, s2, string, array);
        final MessageComposer composer;
        (composer = this.editPanel).show();
        return composer;
    }

    /**
     * True only in legacy mode with no stored conversation entries; other modes always give false.
     */
    private static boolean hasNoContacts() {
        final String[] items = BookmarkList.getItems();
        if (Settings.isLegacyMode() && (items == null || items.length <= 0)) {
            return true;
        }
        return false;
    }

    private ViewHost openChatView() {
        return ImMidlet.navigator.open((ViewHost) this);
    }

    /**
     * Opens the status picker for the current status (-1 means read setting 154) with the saved
     * custom text from setting 128.
     */
    public final ViewHost openDefault(final Object[] array) {
        return this.openWith(array, -1, Settings.getString((short) 128));
    }

    /**
     * Stores args in pendingArgs, so the next show() reopens them instead of the list. In
     * isYahooMode() the picker is also kept in pendingResult for makeConfirm; its answer arrives
     * as dialog 666.
     */
    public final ViewHost openWith(final Object[] args, final int n, final String s) {
        this.pendingArgs = args;
        int int1 = n;
        if (n == -1) {
            int1 = Settings.getInt((short) 154);
        }
        ViewHost result;
        if (Settings.isYahooMode()) {
            BuddyListScreen.pendingResult = result = ImMidlet.navigator.openStatusPicker(this, int1, s, 666, false, true);
        }
        else {
            result = ImMidlet.navigator.openStatusPicker(this, int1, s, 666, false, true);
        }
        return result;
    }

    /**
     * Builds the header-style form: a label, a single checkbox reflecting flag 177, spacers and
     * optional help text. cmdHelp leads back to the list and cmdApply saves the choice.
     */
    private static ItemListScreen createSettingsForm(final Screen screen) {
        final ItemListScreen itemListScreen;
        (itemListScreen = new ItemListScreen(screen)).focusIndex = -1;
        itemListScreen.appendItem(BaseItem.createLabel(itemListScreen, Localizer.getString(1174)));
        itemListScreen.setPressed(false);
        final int[] tsvPair = {4, 3};
        themeChoice = BaseItem.createChoice(itemListScreen, null, 2, new String[]{Localizer.getString(7)}, tsvPair);
        if (Settings.getFlag((short) 177)) {
            BuddyListScreen.themeChoice.setChecked(0, true);
        }
        else {
            BuddyListScreen.themeChoice.setChecked(0, false);
        }
        itemListScreen.appendItem(BaseItem.createSpacer(itemListScreen, 5, false));
        itemListScreen.appendItem(BuddyListScreen.themeChoice);
        itemListScreen.appendItem(BaseItem.createSpacer(itemListScreen, 5, false));
        String localString;
        if (!Misc.isEmpty(localString = Localizer.getString(1116))) {
            final MenuItem[] create;
            if ((create = BaseItem.createTextLines(itemListScreen, localString, Misc.getSmallProportionalFontB(), false, false, -1, false, false, false)) != null) {
                for (int i = 0; i < create.length; ++i) {
                    itemListScreen.appendItem(create[i]);
                }
            }
        }
        itemListScreen.appendCommand(ItemListScreen.cmdHelp);
        itemListScreen.addCommand(ItemListScreen.cmdApply);
        return itemListScreen;
    }

    /**
     * stripPrefixKey is the row key, possibly with an invite prefix, and s is the group. An empty
     * group defaults to the contact's first group. It returns true when it opened or showed
     * something and false when the caller should show the list itself.
     */
    private boolean handleItemCommand(final Command command, final String stripPrefixKey, String s) {
        ViewHost viewHost = null;
        final String key = stripPrefixKey;
        final String stripPrefix = BookmarkList.stripPrefix(stripPrefixKey);
        final String displayName = this.navigator.store.contacts.getDisplayName(stripPrefix);
        final String[] groupMembers;
        if (Misc.isEmpty(s) && (groupMembers = this.navigator.store.contacts.getGroupMembers(stripPrefix)) != null && groupMembers.length > 0) {
            s = groupMembers[0];
        }
        if (command == this.dialCommand) {
            this.showItemOptions(stripPrefix);
            return true;
        }
        // Everything except open-chat, send, select and back is handled in this block; those four
        // go to the open path at the end.
        if (command != this.openChatCommand && command != this.sendCommand && command != List.SELECT_COMMAND && command != ItemListScreen.cmdBack) {
            if (command == this.forwardCommand) {
                // Forwarding needs room below the quota limit for this contact and at least one
                // stored entry; otherwise an error alert is shown.
                final boolean hasRoom = MessageQuota.instance.getLimit() > BookmarkList.store.countFor(stripPrefix);
                if (!hasRoom) {
                    TextScreen.showAlert(null, Localizer.getString(1090), AlertType.ERROR, -2, this);
                }
                else if (BookmarkList.getEntries(stripPrefix).length == 0) {
                    TextScreen.showAlert(null, Localizer.getString(19), AlertType.ERROR, -2, this);
                }
                else {
                    final String forwardName = this.navigator.store.contacts.getDisplayName(stripPrefix);
                    MessageView.openForward(this.navigator, this, stripPrefix, forwardName, 699);
                }
            }
            else {
                if (command == this.deleteCommand) {
                    final TextScreen textScreen;
                    (textScreen = new TextScreen(this.navigator, this)).showTextInput(null, Localizer.getString(1086), false, Localizer.getString(41), 667, false);
                    this.pendingContact = stripPrefix;
                    textScreen.show();
                    return true;
                }
                if (command == this.infoCommand) {
                    // First info request in legacy or compact mode: a session is created and full
                    // details are fetched when none are cached. The profile waits behind a
                    // progress screen until the 682 reply arrives in onTaskResult.
                    if (this.navigator.store.contacts.getSession(stripPrefix) == null && (Settings.isLegacyMode() || Settings.isCompactMode())) {
                        this.navigator.store.contacts.setSession(new BuddyInfo(stripPrefix));
                        if (this.navigator.store.contacts.hasDetails(stripPrefix)) {
                            this.navigator.store.requestDetails(stripPrefix, null, 682, false);
                        }
                        else {
                            this.navigator.store.requestDetails(stripPrefix, null, 682, true);
                        }
                        this.updateNotified = false;
                        this.pendingAction = 2;
                        this.show();
                        final ViewHost viewHost2 = this.openProfile(stripPrefix, true);
                        synchronized (this.viewLock) {
                            this.pendingView = viewHost2;
                        }
                        final TextScreen textScreen2;
                        (textScreen2 = new TextScreen(this.navigator, this)).showProgress(null, Localizer.getString(1136), ItemListScreen.cmdHelp, this.pendingAction, false);
                        textScreen2.show();
                    }
                    else {
                        if (Settings.isLegacyMode() || Settings.isCompactMode()) {
                            if (this.navigator.store.contacts.hasDetails(stripPrefix)) {
                                this.navigator.store.requestDetails(stripPrefix, null, 682, false);
                            }
                            else {
                                this.navigator.store.requestDetails(stripPrefix, null, 682, true);
                            }
                        }
                        // With a session, or outside legacy and compact mode, the profile is shown
                        // at once. Legacy and compact mode still send a detail request, whose
                        // reply refreshes it.
                        synchronized (this.viewLock) {
                            this.pendingView = this.openProfile(stripPrefix, false);
                            this.pendingView.show();
                        }
                    }
                    return true;
                }
                if (command == this.blockCommand) {
                    this.editPanel = new MessageComposer(this.navigator, this, (short) 1, stripPrefix, displayName, s);
                    viewHost = this.editPanel;
                }
                else if (command == this.unblockCommand) {
                    this.editPanel = new MessageComposer(this.navigator, this, (short) 2, stripPrefix, displayName, s);
                    viewHost = this.editPanel;
                }
                else if (command == this.removeContactCommand) {
                    final ContactList2 contactList = this.navigator.store.contacts;
                    int n = 3;
                    // Legacy mode uses composer mode 6 for contacts that are not blocked and mode
                    // 3 otherwise.
                    if (Settings.isLegacyMode() && !contactList.isBlocked(stripPrefix)) {
                        n = 6;
                    }
                    this.editPanel = new MessageComposer(this.navigator, this, (short) n, stripPrefix, displayName, null);
                    viewHost = this.editPanel;
                }
                else if (command == this.renameCommand) {
                    this.editPanel = new MessageComposer(this.navigator, this, (short) 5, stripPrefix, displayName, s);
                    viewHost = this.editPanel;
                }
                else if (command == this.confirmCommand || command == this.cancelCommand) {
                    // Answers the invite, then removes its entry and marks the list for rebuild.
                    // Only in isYahooMode(), after accepting someone who is not yet a contact,
                    // does it open the add-contact composer instead of the list.
                    final String stripPrefix2 = BookmarkList.stripPrefix(stripPrefix);
                    this.navigator.store.answerInvite(stripPrefix2, command == this.confirmCommand, this.pendingAction);
                    BookmarkList.deleteEntry(stripPrefix);
                    BookmarkList.refreshList(BookmarkList.containsEntry(null) || BookmarkList.countPending() > 0);
                    this.markDirty();
                    if (!Settings.isYahooMode() || command != this.confirmCommand || this.navigator.store.contacts.containsEntry(stripPrefix2)) {
                        this.show();
                        return true;
                    }
                    this.editPanel = new MessageComposer(this.navigator, this, (short) 4, stripPrefix2, stripPrefix2, s);
                    viewHost = this.editPanel;
                }
            }
            if (viewHost != null) {
                viewHost.show();
                return true;
            }
            return false;
        }
        // Opening an invite row asks to accept it. The name is shortened to the canvas width minus
        // 12 pixels, and the accept and decline commands are created on first use.
        if (BookmarkList.hasQuestionPrefix(key)) {
            if (this.confirmCommand == null) {
                this.confirmCommand = this.menu.createExitCommand(Localizer.getString(50), Localizer.getString(266));
                this.cancelCommand = this.menu.createScreenCommand(Localizer.getString(49), Localizer.getString(267));
            }
            final Font font = Misc.getSmallProportionalFontB();
            String shown = stripPrefix;
            if (font.stringWidth(shown) > DisplayManager.getCanvasWidth() - 12) {
                shown = ItemListScreen.truncate(font, shown, DisplayManager.getCanvasWidth() - 12);
            }
            MidletApp.app.setCurrent((Page) TextScreen.createConfirmForm(Localizer.getString(24), Localizer.format(1043, new String[]{shown}), this.confirmCommand, this.cancelCommand, this));
            return true;
        }
        final MenuItem focused = this.menu.focused;
        final boolean blocked = this.navigator.store.contacts.isBlocked(stripPrefix);
        final String focusedKey = ((BaseItem) focused).getKey();
        // In legacy mode, blocked contacts and the own id open the profile instead of a chat.
        if (Settings.isLegacyMode() && (blocked || focusedKey.equals(Settings.getString((short) 101)))) {
            return this.handleItemCommand(this.infoCommand, stripPrefix, s);
        }
        // Requests a full detail fetch only when nothing is cached, then opens the chat.
        if (this.navigator.store.contacts.hasDetails(stripPrefix)) {
            this.navigator.store.requestDetails(stripPrefix, null, 0, false);
        }
        else {
            this.navigator.store.requestDetails(stripPrefix, null, 0, true);
        }
        MidletApp.app.setCurrent(MidletApp.openChat(stripPrefix, displayName, false, false, false, MidletApp.buildQueryCommand()));
        return true;
    }

    /**
     * When callEntry returns 1, shows a picker of the contact's numbers, entries 1 onward (entry 0
     * is not listed), each a label and a link keyed by its number, and turns on dial mode. For 0
     * it shows the navigator's query screen; any other value does nothing.
     */
    private void showItemOptions(final String s) {
        final ContactList contactList;
        final int callEntry;
        if ((callEntry = (contactList = new ContactList(this.navigator, this, s)).callEntry()) == 1) {
            BuddyListScreen.suppressCommands = true;
            final String[][] entryDetails = ContactList.getEntryDetails(s);
            final ItemListScreen itemListScreen;
            (itemListScreen = new ItemListScreen(this)).setPressed(false);
            itemListScreen.appendItem(BaseItem.createLabel(itemListScreen, Localizer.getString(150)));
            for (int i = 1; i < entryDetails.length; ++i) {
                itemListScreen.appendItem(BaseItem.createStyledLabel(itemListScreen, entryDetails[i][0], false, true, ItemListScreen.headerFont, true, false));
                final BaseItem link;
                ((MenuItem) (link = BaseItem.createLink(itemListScreen, entryDetails[i][1]))).key = entryDetails[i][1];
                itemListScreen.appendItem(link);
            }
            itemListScreen.appendCommand(ItemListScreen.cmdNext);
            itemListScreen.addCommand(this.dialCommand);
            MidletApp.app.setCurrent((Page) itemListScreen);
            return;
        }
        if (callEntry == 0) {
            this.navigator.show(MidletApp.buildQueryCommand());
        }
    }

    /**
     * Offers the number picker only when the focused key is a known contact.
     */
    public final void showItemOptionsFor() {
        final String key = ((BaseItem) this.menu.focused).getKey();
        if (this.navigator.store.contacts.indexOf(key) != -1) {
            this.showItemOptions(key);
        }
    }

    /**
     * Builds the dialog opened by aboutCommand.
     */
    private ViewHost createSearch() {
        return new DialogScreen(ImMidlet.navigator, this.navigator, (short) 188, (short) 189);
    }

    /**
     * Removes the stored entry and its conversation row, looked up by the unprefixed key.
     */
    public final void dropContact(final String s) {
        BookmarkList.deleteEntry(s);
        this.removeItemEntry(s, false);
    }

    /**
     * With b true it looks for the invite row ("?" plus s). The count and label change only when a
     * row is found, while markDirty always forces a rebuild on the next refreshScreen.
     */
    private void removeItemEntry(final String s, final boolean b) {
        BaseItem baseItem;
        if (b) {
            baseItem = this.convGroup.find("?" + s);
        }
        else {
            baseItem = this.convGroup.find(s);
        }
        if (baseItem != null) {
            --this.visibleCount;
            final String string = Integer.toString(this.visibleCount);
            this.convGroup.removeChild(baseItem);
            this.convGroup.setLabel(Localizer.format(1036, new String[]{string}));
        }
        this.markDirty();
        this.menu.refreshLayout();
    }

    /**
     * s is the entered or chosen text, n the choice index, n2 the dialog code and b whether the
     * user confirmed. Each code maps to one branch below, and most of them end on this list.
     */
    public final void handleDialogResult(final String s, final int n, final int n2, final boolean b) {
        if (n2 == 0) {
            if (b) {
                // Address from dialog 0. Legacy mode adds the account suffix for choice n, and
                // isYahooMode() and isAimMode() strip the domain when it starts with one of the
                // prefixes named below.
                String s2 = Misc.escapePercent(Settings.getAddress(s));
                if (Settings.isLegacyMode()) {
                    s2 = s2 + Settings.getAccountSuffix(n);
                }
                if (Settings.isYahooMode()) {
                    if (Settings.getDomain(s2).startsWith("yahoo.")) {
                        s2 = Settings.stripDomain(s2);
                    }
                }
                else {
                    final String domain;
                    if (Settings.isAimMode() && ((domain = Settings.getDomain(s2)).startsWith("aol.com") || domain.startsWith("aim.com"))) {
                        s2 = Settings.stripDomain(s2);
                    }
                }
                // Legacy mode refuses the own id and blocked contacts with alerts; every other
                // address opens a chat directly.
                if (Settings.isLegacyMode() && s2.compareTo(Settings.getString((short) 101)) == 0) {
                    final ItemListScreen showConfirm = TextScreen.showConfirm(Localizer.getString(93), Localizer.getString(94), ItemListScreen.cmdCancel, this);
                    MidletApp.app.setCurrent((Page) showConfirm);
                }
                else {
                    if (!Settings.isLegacyMode() || !this.navigator.store.contacts.containsEntry(s2) || !this.navigator.store.contacts.isBlocked(s2)) {
                        MidletApp.app.setCurrent(MidletApp.openChat(s2, s2, false, false, false, MidletApp.buildQueryCommand()));
                        return;
                    }
                    final ItemListScreen showConfirm2 = TextScreen.showConfirm(Localizer.getString(93), Localizer.getString(63), ItemListScreen.cmdCancel, this);
                    MidletApp.app.setCurrent((Page) showConfirm2);
                }
            }
            else {
                this.show();
            }
            return;
        }
        // Status picker result. The chosen status is applied, the header refreshed, and a 1500 ms
        // confirmation is queued in pendingArgs for the next show(). In isYahooMode() a cancel
        // clears pendingArgs so the picker does not reopen.
        if (n2 == 666) {
            if (b && s != null) {
                if (Settings.isYahooMode()) {
                    // In isYahooMode(), choosing the entry equal to string 166 opens a
                    // ConfirmScreen for the stored picker instead of setting a status.
                    if (s.equals(Localizer.getString(166))) {
                        this.makeConfirm(true, BuddyListScreen.pendingResult);
                        return;
                    }
                    if (ConfirmScreen.isGroup(n)) {
                        final int index = ConfirmScreen.toIndex(n);
                        ImMidlet.navigator.setStatus(index, null, true);
                    }
                    else {
                        ImMidlet.navigator.setStatus(ConfirmScreen.toKey(n), null, false);
                    }
                    this.updateHeader();
                    this.pendingArgs = MidletApp.buildArgs(TextScreen.showTimedAlert(null, s, AlertType.CONFIRMATION, 1500, this, MidletApp.buildQueryCommand()));
                    return;
                }
                ImMidlet.navigator.setStatus(n, null, false);
                this.updateHeader();
                this.pendingArgs = MidletApp.buildArgs(TextScreen.showTimedAlert(null, s, AlertType.CONFIRMATION, 1500, this, MidletApp.buildQueryCommand()));
                return;
            }
            if (!b && Settings.isYahooMode()) {
                this.pendingArgs = null;
                return;
            }
        }
        else if (n2 == 699) {
            // Forward confirmed: s is the text, and the focused conversation is the target.
            final String key = ((BaseItem) this.menu.focused).getKey();
            if (!b || s == null) {
                this.show();
                return;
            }
            BookmarkList.addNamedEntry(key, s, this, MessageQuota.instance);
        }
        else {
            if (b && n2 == 667) {
                this.dropContact(this.pendingContact);
                this.navigator.store.recentList.remove(this.pendingContact);
                TextScreen.showNotice(Localizer.getString(9), AlertType.CONFIRMATION, this);
                return;
            }
            if (b && n2 == 674) {
                final String[] items;
                if ((items = BookmarkList.getItems()) != null) {
                    for (int i = 0; i < items.length; ++i) {
                        this.dropContact(BookmarkList.stripPrefix(items[i]));
                    }
                }
                TextScreen.showNotice(Localizer.getString(159), AlertType.CONFIRMATION, this);
                return;
            }
            if (b && n2 == 668) {
                // The sign-out choice is remembered only when setting 171 is already nonzero:
                // choice 1 stores 2, any other choice stores 3. The login screen follows in every
                // confirmed case.
                if (n != -1 && Settings.getInt((short) 171) != 0) {
                    if (n == 1) {
                        Settings.setInt((short) 171, 2);
                    }
                    else {
                        Settings.setInt((short) 171, 3);
                    }
                }
                MidletApp.app.setCurrent(MidletApp.app.createLogin(false, "", "", null));
                return;
            }
            // Progress screen closed. Leaving with cmdNext counts as having seen the refresh
            // notice.
            if (n2 == 1) {
                if (s.equals(ItemListScreen.cmdNext.getLabel())) {
                    this.updateNotified = true;
                }
                this.show();
                return;
            }
            // Profile progress cancelled: the pending profile is unregistered and the session
            // cleared before returning to the list.
            if (n2 == 2) {
                this.clearPendingPanel();
                this.navigator.store.contacts.clearSession();
            }
            this.show();
        }
    }

    /**
     * o must be an Integer request code and messageSource a MarkupDocument. n == 0 means a reply
     * arrived: 670 is a list refresh, 675 and 676 are invite answers, 682 is a profile. A nonzero
     * n for 682 cleans up the profile; any other failure goes to handleFailure.
     */
    public final void onTaskResult(final int n, final MessageSource messageSource, final Object o) {
        final int intValue = ((Integer) o).intValue();
        final MarkupDocument document = (MarkupDocument) messageSource;
        if (n == 0) {
            if (intValue == 670) {
                final String s;
                // A successful refresh applies the update; a user-triggered one shows a single
                // notice unless flag 155 is on. Error codes starting with "6" return to the login
                // screen with the error, and others show notice 16.
                if (Settings.isSuccess(s = ((MarkupDocument) messageSource).getStringValue())) {
                    ImMidlet.navigator.store.applyUpdate((MarkupDocument) messageSource);
                    if (!this.updateNotified && !Settings.getFlag((short) 155)) {
                        TextScreen.showNotice(Localizer.getString(1006), AlertType.INFO, this);
                        this.updateNotified = true;
                    }
                    return;
                }
                new StringBuffer().append("error code received while updating list ").append(s).toString();
                if (s.startsWith("6")) {
                    MidletApp.app.setCurrent(MidletApp.app.createLogin(true, s, document.getSecondStringValue(), document.getCacheKey()));
                    return;
                }
                TextScreen.showNotice(Localizer.getString(16), AlertType.INFO, this);
                return;
            }
            if (intValue != 682) {
                if (intValue != 675 && intValue != 676) {
                    new StringBuffer().append("error code received while in main window ").append(((MarkupDocument) messageSource).getStringValue())
                            .toString();
                    return;
                }
                if (messageSource != null) {
                    final String s2;
                    // Any failure, or no remembered invite, shows error 18. Otherwise the invite
                    // entry and its row are removed first, and what follows depends on accept or
                    // decline and on the mode.
                    if ((s2 = document.getStringValue()) == null || !Settings.isSuccess(s2) || Misc.isEmpty(this.pendingBookmark)) {
                        ImMidlet.showAlert(Localizer.getString(18), AlertType.ERROR);
                    }
                    else {
                        BookmarkList.deleteEntry(new StringBuffer().append("?").append(this.pendingBookmark).toString());
                        this.removeItemEntry(this.pendingBookmark, true);
                        BookmarkList.refreshList(BookmarkList.containsEntry(null) || BookmarkList.countPending() > 0);
                        // Decline (676): in isYahooMode() a non-contact gets composer mode 1,
                        // while a contact gets alert 1118. Other modes return to the list screen.
                        if (intValue != 675) {
                            if (Settings.isYahooMode()) {
                                if (!this.navigator.store.contacts.containsEntry(this.pendingBookmark)) {
                                    final String user = Settings.getString((short) 108);
                                    this.editPanel = new MessageComposer(this.navigator, this.navigator.listScreen, (short) 1, this.pendingBookmark, this.pendingBookmark, user, true);
                                    final MessageComposer composer;
                                    (composer = this.editPanel).show();
                                    return;
                                }
                                ImMidlet.showAlert(Localizer.format(1118, new String[]{this.pendingBookmark}), AlertType.CONFIRMATION);
                                return;
                            }
                            this.navigator.listScreen.show();
                            return;
                        }
                        // Accept (675): a non-contact gets a composer (mode 9 in legacy mode, mode
                        // 4 in isYahooMode(), mode 9 in other non-isAimMode() cases); otherwise a
                        // notice or the list follows. With isAimMode() and none of these branches
                        // taken, nothing more is shown.
                        if (Settings.isLegacyMode() && !this.navigator.store.contacts.containsEntry(this.pendingBookmark)) {
                            final String user = Settings.getString((short) 108);
                            this.editPanel = new MessageComposer(this.navigator, this.navigator.listScreen, (short) 9, this.pendingBookmark, this.pendingBookmark, user);
                            final MessageComposer composer;
                            (composer = this.editPanel).show();
                            return;
                        }
                        if (Settings.isYahooMode()) {
                            if (!this.navigator.store.contacts.containsEntry(this.pendingBookmark)) {
                                final String user = Settings.getString((short) 108);
                                this.editPanel = new MessageComposer(this.navigator, this.navigator.listScreen, (short) 4, this.pendingBookmark, "", user);
                                final MessageComposer composer;
                                (composer = this.editPanel).show();
                                return;
                            }
                            ImMidlet.showAlert(Localizer.format(1056, new String[]{this.pendingBookmark}), AlertType.CONFIRMATION);
                            return;
                        }
                        if (!Settings.isAimMode()) {
                            if (!this.navigator.store.contacts.containsEntry(this.pendingBookmark)) {
                                final String user = Settings.getString((short) 108);
                                this.editPanel = new MessageComposer(this.navigator, this.navigator.listScreen, (short) 9, this.pendingBookmark, this.pendingBookmark, user);
                                final MessageComposer composer;
                                (composer = this.editPanel).show();
                                return;
                            }
                            this.navigator.listScreen.show();
                            return;
                        }
                    }
                }
                return;
            }
            ViewHost viewHost;
            synchronized (this.viewLock) {
                viewHost = this.pendingView;
            }
            // A reply for a profile: on success the open form refreshes its address, and on
            // failure the session and pending profile are cleared and error 18 is shown. Nothing
            // happens when no profile is pending.
            final boolean success = Settings.isSuccess(((MarkupDocument) messageSource).getStringValue());
            final boolean profileOpen = viewHost != null && viewHost instanceof ProfileForm;
            if (success || !profileOpen) {
                if (success && profileOpen) {
                    this.updatePanelWith(((ProfileForm) viewHost).address);
                }
                return;
            }
            this.navigator.store.contacts.clearSession();
            this.clearPendingPanel();
            ImMidlet.showAlert(Localizer.getString(18), AlertType.ERROR);
        }
        else if (intValue == 682) {
            synchronized (this.viewLock) {
                if (this.pendingView != null && this.pendingView instanceof ProfileForm) {
                    this.navigator.store.contacts.clearSession();
                    this.clearPendingPanel();
                    ImMidlet.showAlert(Localizer.getString(18), AlertType.ERROR);
                }
            }
        }
        else {
            this.handleFailure();
        }
    }

    private boolean isCurrentHeader() {
        if (this.menu.focused == this.header) {
            return true;
        }
        return false;
    }

    /**
     * A queued pendingArgs takes priority and is cleared before use, so the next call shows the
     * list itself. Showing the list sets quitRequested, which cmdEdit clears.
     */
    public final void show() {
        if (this.pendingArgs != null) {
            final Object[] pendingArgs = this.pendingArgs;
            this.pendingArgs = null;
            MidletApp.app.openWithArgs(pendingArgs);
            return;
        }
        ImMidlet.quitRequested = true;
        super.show();
    }

    public static boolean isSuppressed() {
        return BuddyListScreen.suppressCommands;
    }

    /**
     * Back never leaves this screen.
     */
    public final boolean allowBack() {
        return false;
    }

    /**
     * Status updates are only queued here; the Refresher applies them later, in batches, on the
     * display's serial thread.
     */
    public final void deliver(final String s) {
        this.refresher.enqueue(s);
    }

    /**
     * Creates the ConfirmScreen and queues it in pendingArgs instead of showing it, so the next
     * show() opens it.
     */
    public final ViewHost makeConfirm(final boolean b, final ViewHost viewHost) {
        final ConfirmScreen confirmScreen = new ConfirmScreen(ImMidlet.navigator, viewHost, b);
        this.pendingArgs = MidletApp.buildArgs(confirmScreen);
        return confirmScreen;
    }

    // Stored as expansion flags, then "#focus#scroll", then "*selected*text".
    public final void saveState(final String s) {
        // An empty s skips saving; s is passed through as the third argument of
        // Settings.setString.
        if (Misc.isEmpty(s)) {
            return;
        }
        final StringBuffer state = new StringBuffer();
        if (this.convGroup != null && this.convGroup.expanded) {
            state.append("1");
        }
        else {
            state.append("0");
        }
        if (this.blockGroup != null && this.blockGroup.expanded) {
            state.append("1");
        }
        else {
            state.append("0");
        }
        if (this.offlineGroup != null && this.offlineGroup.expanded) {
            state.append("1");
        }
        else {
            state.append("0");
        }
        if (this.buddyItems != null) {
            for (int i = 0; i < this.buddyItems.length; ++i) {
                if (this.buddyItems[i].expanded) {
                    state.append("1");
                }
                else {
                    state.append("0");
                }
            }
        }
        // Top row part: a fixed token for the three special groups, or the group key. The scroll
        // offset is added only when that row is an expanded group.
        final StringBuffer sb = new StringBuffer("#");
        boolean b = false;
        final MenuItem focusItem = this.menu.topItem;
        if (this.convGroup != null && focusItem == this.convGroup) {
            sb.append("CONV#");
            b = true;
        }
        else if (this.blockGroup != null && focusItem == this.blockGroup) {
            sb.append("BLK#");
            b = true;
        }
        else if (this.offlineGroup != null && focusItem == this.offlineGroup) {
            sb.append("OFFLN#");
            b = true;
        }
        else if (this.buddyItems != null && !Misc.isEmpty(focusItem.key)) {
            sb.append(focusItem.key).append("#");
            b = true;
        }
        if (b && focusItem != null && focusItem instanceof BaseItem && ((BaseItem) focusItem).expanded) {
            sb.append(this.menu.getScrollOffset());
        }
        state.append((Object) sb);
        // Selection part: a token or key followed by the row's text, or "CONV*" when nothing is
        // selected. The string is read back by restoreState and findItemByKey.
        final StringBuffer sb2 = new StringBuffer("*");
        final MenuItem selectedItem;
        if ((selectedItem = this.menu.getSelectedItem()) != null) {
            if (this.convGroup != null && selectedItem == this.convGroup) {
                sb2.append("CONV*");
            }
            else if (this.blockGroup != null && selectedItem == this.blockGroup) {
                sb2.append("BLK*");
            }
            else if (this.offlineGroup != null && selectedItem == this.offlineGroup) {
                sb2.append("OFFLN*");
            }
            else if (this.buddyItems != null && !Misc.isEmpty(selectedItem.key)) {
                sb2.append(selectedItem.key).append("*");
            }
            final String itemText;
            if ((itemText = this.menu.getItemText(selectedItem)) != null) {
                sb2.append(itemText);
            }
        }
        else if (this.convGroup != null) {
            sb2.append("CONV*");
        }
        state.append((Object) sb2);
        Settings.setString((short) 169, state.toString(), s);
    }

    /**
     * Parses the string written by saveState. Under 3 characters leaves every field untouched, and
     * no '#' after the flags resets them. For example, "10010#OFFLN#*CONV*" gives conversation
     * expanded, blocked and offline collapsed, itemFlags [true, false], selectedName "OFFLN",
     * empty scroll text, statusText "CONV" and empty statusDetail.
     */
    public final void restoreState() {
        final StringBuffer sb;
        if ((sb = new StringBuffer(Settings.getString((short) 169))).length() < 3) {
            return;
        }
        final int index = sb.toString().indexOf("#");
        if (index > 0) {
            final String substring = sb.toString().substring(0, index);
            if (index + 1 < sb.length()) {
                final String string2;
                if ((string2 = sb.toString().substring(index + 1)).indexOf("#") > 0) {
                    this.selectedName = string2.substring(0, string2.indexOf("#"));
                    if (string2.indexOf("#") + 1 < string2.length()) {
                        if (string2.indexOf("*") > 0) {
                            this.selectedGroup = string2.substring(string2.indexOf("#") + 1, string2.indexOf("*"));
                        }
                        else {
                            this.selectedGroup = string2.substring(string2.indexOf("#") + 1);
                        }
                    }
                    else {
                        this.selectedGroup = "";
                    }
                }
                else {
                    this.selectedName = "";
                    this.selectedGroup = "";
                }
            }
            final int n2;
            if ((n2 = sb.toString().indexOf("*")) > 0 && n2 + 1 < sb.length()) {
                final String string3;
                if ((string3 = sb.toString().substring(n2 + 1)).indexOf("*") > 0) {
                    this.statusText = string3.substring(0, string3.indexOf("*"));
                    if (string3.indexOf("*") + 1 < string3.length()) {
                        this.statusDetail = string3.substring(string3.indexOf("*") + 1);
                    }
                    else {
                        this.statusDetail = "";
                    }
                }
                else {
                    this.statusText = "";
                    this.statusDetail = "";
                }
            }
            int i = 0;
            int n3 = 0;
            // The first three flag characters, when present, set the conversation, blocked and
            // offline states in that order; shorter flag text leaves the rest as they were.
            while (i < substring.length() && i < 3) {
                switch (i) {
                    case 0: {
                        if (substring.charAt(0) == '1') {
                            this.convEnabled = true;
                        }
                        else {
                            this.convEnabled = false;
                        }
                        ++i;
                        continue;
                    }
                    case 1: {
                        if (substring.charAt(1) == '1') {
                            this.blockEnabled = true;
                        }
                        else {
                            this.blockEnabled = false;
                        }
                        ++i;
                        continue;
                    }
                    case 2: {
                        if (substring.charAt(2) == '1') {
                            this.offlineEnabled = true;
                        }
                        else {
                            this.offlineEnabled = false;
                        }
                        ++i;
                        continue;
                    }
                    default:
                        continue;
                }
            }
            // Every flag after the third belongs to one contact group, in saved order; i continues
            // from where the loop above stopped.
            if (substring.length() >= 3) {
                this.itemFlags = new boolean[substring.length() - 3];
                for (; i < substring.length() && i >= 3; ++i) {
                    if (substring.charAt(i) == '1') {
                        this.itemFlags[n3] = true;
                    }
                    else {
                        this.itemFlags[n3] = false;
                    }
                    ++n3;
                }
            }
            return;
        }
        this.selectedName = "";
        this.selectedGroup = "";
        this.convEnabled = false;
        this.blockEnabled = false;
        this.offlineEnabled = false;
    }

    /**
     * Turns a saved key into a row. "CONV", "BLK" and "OFFLN" map to the special groups before the
     * contact groups are searched, so a contact group named the same way resolves to the special
     * group. buddyItems must be non-null.
     */
    public final BaseItem findItemByKey(final String s) {
        if (Misc.isEmpty(s)) {
            return null;
        }
        if (s.equals("CONV")) {
            return this.convGroup;
        }
        if (s.equals("BLK")) {
            return this.blockGroup;
        }
        if (s.equals("OFFLN")) {
            return this.offlineGroup;
        }
        for (int i = 0; i < this.buddyItems.length; ++i) {
            if (s.equals(((MenuItem) this.buddyItems[i]).key)) {
                return this.buddyItems[i];
            }
        }
        return null;
    }

    /**
     * Restores the saved top row and scroll text, then passes the saved selection to the menu;
     * nothing happens when no top row was saved.
     */
    public final void updatePanel() {
        if (Misc.isEmpty(this.selectedName)) {
            return;
        }
        this.menu.selectItem(this.findItemByKey(this.selectedName), this.selectedGroup);
        this.menu.setSortKeys(this.statusText, this.statusDetail);
    }

    /**
     * Puts the loaded avatar into the two-line header; other headers, and an avatar not loaded
     * yet, are left alone.
     */
    public final void onText(final String s) {
        if (Settings.getFlag((short) 177) && this.header instanceof MenuItemText && this.avatarCache != null && this.avatarCache.hasAvatar) {
            ((MenuItemText) this.header).setIcon(this.avatarCache.getImage());
        }
    }

    public final void onIndex(final int n) {
    }

    /**
     * Registers the new ProfileForm for ContactList2 events; clearPendingPanel unregisters it, so
     * each opened profile must pass through there.
     */
    private ViewHost openProfile(final String s, final boolean b) {
        final ProfileForm profileForm;
        ContactList2.addListener((TextReceiver) (profileForm = new ProfileForm(this.navigator, this, this.navigator.store.contacts, s, b)));
        return profileForm;
    }

    /**
     * Takes the pending profile under the lock and unregisters it after releasing the lock; a
     * second call finds nothing to do.
     */
    public final void clearPendingPanel() {
        ProfileForm profileForm = null;
        synchronized (this.viewLock) {
            if (this.pendingView != null) {
                profileForm = (ProfileForm) this.pendingView;
                this.pendingView = null;
            }
        }
        if (profileForm != null) {
            ContactList2.removeListener(profileForm);
        }
    }

    /**
     * Passes the address to the pending profile, if one is open.
     */
    public final void updatePanelWith(final String s) {
        ProfileForm profileForm = null;
        synchronized (this.viewLock) {
            if (this.pendingView != null && this.pendingView instanceof ProfileForm) {
                profileForm = (ProfileForm) this.pendingView;
            }
        }
        if (profileForm != null) {
            profileForm.refreshAddress(s);
        }
    }

    /**
     * Stops the Refresher for good: its queue is emptied and later deliver calls are ignored.
     */
    public final void clearQueue() {
        this.refresher.stop();
    }

    /**
     * Static accessor for the menu, used by Refresher.
     */
    public static ItemListScreen getMenu(final BuddyListScreen buddyListScreen) {
        return buddyListScreen.menu;
    }

    /** Applies queued status updates on the UI thread, at most five per pass. */
    private final class Refresher implements Runnable
    {
        /**
         * Set to null by stop, so a run already queued on the display does nothing.
         */
        private BuddyListScreen screen = BuddyListScreen.this;
        private Vector queue = new Vector();
        private boolean scheduled = false;
        private boolean stopped = false;

        /**
         * Synchronized with stop, so a pass never overlaps shutdown. Items are taken from the
         * tail, newest first: a queue a..g yields g, f, e, d, c and leaves a, b. An item that
         * arrives while a submenu is open goes back on the queue.
         */
        public final synchronized void run() {
            if (this.stopped || this.screen == null) {
                return;
            }
            String[] array = null;
            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    array = new String[Math.min(this.queue.size(), 5)];
                    int size = this.queue.size() - 1;
                    for (int i = 0; i < array.length; ++i) {
                        array[i] = (String) this.queue.elementAt(size);
                        this.queue.removeElementAt(size--);
                    }
                }
            }
            if (array != null) {
                for (int j = 0; j < array.length; ++j) {
                    if (!getMenu(this.screen).isSubMenuOpen()) {
                        this.screen.updateStatusWithCode(array[j], null, (short) 11);
                    }
                    else {
                        synchronized (this.queue) {
                            this.queue.addElement(array[j]);
                        }
                    }
                }
                // Layout is refreshed once per batch, and only when something was taken from the
                // queue.
                getMenu(this.screen).refreshLayout();
            }
            final Display display = Display.getDisplay(ImMidlet.midlet);
            synchronized (this.queue) {
                // Updates held back for an open submenu wait for the next enqueue, so the pass
                // does not spin on the event thread.
                if (display != null && !this.stopped && this.queue.size() > 0
                        && !getMenu(this.screen).isSubMenuOpen()) {
                    display.callSerially(this);
                    this.scheduled = true;
                }
                else {
                    this.scheduled = false;
                }
            }
        }

        /**
         * Schedules a pass only when none is pending, so at most one callSerially is waiting at
         * any time; while scheduled is true, new items just join the queue.
         */
        public final void enqueue(final String s) {
            if (this.stopped) {
                return;
            }
            synchronized (this.queue) {
                this.queue.addElement(s);
                Display display;
                if (!this.scheduled && (display = Display.getDisplay(ImMidlet.midlet)) != null) {
                    display.callSerially(this);
                    this.scheduled = true;
                }
            }
        }

        /**
         * Clears the screen reference and the queue under both locks, so a pass that runs later
         * finds nothing to apply.
         */
        public final synchronized void stop() {
            this.screen = null;
            this.stopped = true;
            synchronized (this.queue) {
                this.queue.removeAllElements();
            }
        }
    }
}
