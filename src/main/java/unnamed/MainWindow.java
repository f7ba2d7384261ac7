/*
 * Shows the instant-messaging contact list: one MenuScreen with a header row for the user's own
 * name and status icon, a conversations branch, one branch per contact group, an offline branch
 * and, under isMsnSelected(), a blocked branch. The constructor builds the rows and commands, and
 * fills the group, offline and blocked rows from host.connection.cache if that cache has finished
 * loading. Presence changes arrive as names through enqueue and isEnabled applies them a few at a
 * time through updateItemState. Menu choices flow from getCommands to addCommand and
 * handleItemCommand, prompt answers come back to onEvent keyed by message code, and network
 * replies come back to onCallback keyed by context. Every branch title shows a count kept by hand
 * in its own counter, and setting 169 carries expanded and focus state between closeSession and
 * parseConfig with applyFocus.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.oz.mobile.libraries.application.AppContext;

/**
 * host, form and refresh() used here come from ScreenBase; screen is the only MenuScreen, and
 * build hands it to form.
 */
public final class MainWindow extends ScreenBase {

	/**
	 * Caps the number of conversation rows rebuildList shows. It is read from
	 * NetworkConfig.networkLimits, indexed by int setting 106, and set once here.
	 */
	private final int maxItems;

	/**
	 * The order of steps matters here: screen must exist before any item is made, and parseConfig
	 * must run before the branches are created, because their expanded states come from
	 * convEnabled, blockEnabled, offlineEnabled and itemFlags. Group, offline and blocked rows are
	 * only loaded when the cache is already complete. Otherwise loaded stays false and the back
	 * key cancels the login.
	 */
	public MainWindow(ImMidlet ctl, ScreenCallback src) {
		super(ctl, src);
		Log.write(new StringBuffer().append("MAIW: Const - ").append(ctl).append(",").append(src).toString());
		screen = new MenuScreen(this);
		screen.setCenterRows(false);
		screen.setWrapAround(true);
		screen.scheduleDelayed(1000);

		// Int setting 154 picks both the header icon, through lookupIcon, and the status label in
		// buildTitle.
		int protocol = NetworkConfig.getIntSetting((short) 154);
		// With no icon image the width stays 0, so the title may use the full screen width.
		int iconWidth = 0;
		short iconId = lookupIcon(protocol);
		Image validIcon = ChatTextUtil.getIcon(iconId);
		if (validIcon != null) {
			iconWidth = validIcon.getWidth();
		}
		this.header = IconLabelItem.create(screen, "",
				iconId, screen.getContentWidth() + 20, false, true);
		this.header.setText(buildTitle(iconWidth, protocol), NetworkConfig.isYahooSelected());
		// Must come before the three branches below, which take their expanded state from the
		// flags it sets.
		this.parseConfig();
		// The last argument is the saved expanded state; the conditional yields convEnabled
		// itself.
		this.convBranch = ItemFactory.createSizedItem(screen, Strings.getString(1034), (short) 0x3f0, (short) 0x3f1, "0", true, this.convEnabled ? this.convEnabled : false);
		this.convBranch.showPlaceholder = true;
		// String 90 is only the first title; loadGroup, loadContacts and loadBlocked overwrite the
		// titles with their counts.
		String groupName = Strings.getString(90);
		this.offlineBranch = ItemFactory.createSizedItem(screen, Strings.formatString(1036, new String[]{
				groupName
		}), (short) 0x3f0, (short) 0x3f1, "0", false, this.offlineEnabled ? this.offlineEnabled : false);
		this.blockedBranch = ItemFactory.createSizedItem(screen, Strings.formatString(1037, new String[]{
				groupName
		}), (short) 0x3f0, (short) 0x3f1, "0", false, this.blockEnabled ? this.blockEnabled : false);
		this.blockedCount = 0;
		// Header and conversations are added first; group, offline and blocked branches follow
		// below them, and addEntry relies on the offline branch sitting right after the last
		// group.
		screen.addItem(this.header);
		screen.addItem(this.convBranch);
		this.maxItems = NetworkConfig.networkLimits[NetworkConfig.getIntSetting((short) 106)];
		// Item commands go on row menus through getCommands, while plain commands go on the screen
		// menu through setupCommands.
		this.chatCmd = screen.createItemCommand(28);
		this.moveCmd = screen.createItemCommand(29);
		this.viewCmd = screen.createItemCommand(1018);
		this.infoCmd = screen.createItemCommand(1030);
		this.deleteCmd = screen.createItemCommand(1081);
		this.sendMsgCmd = screen.createItemCommand(1029);
		this.callCmd = screen.createItemCommand(1054);
		// smsCmd, searchCmd, exitCmd and addAllCmd stay null unless their condition holds, and
		// getCommands and setupCommands only offer them under the same conditions.
		if (NetworkConfig.getFlag((short) 118) == false) {
			this.smsCmd = screen.createItemCommand(17);
		}
		this.settingsCmd = screen.createItemCommand(1017);
		this.refreshCmd = screen.createCommand(1106);
		this.detailsCmd = screen.createCommand(1000);
		if (NetworkConfig.isMsnSelected()) {
			this.searchCmd = screen.createCommand(1102);
		}
		this.addCmd = screen.createCommand(1033);
		this.profileCmd = screen.createCommand(1087);
		this.closeCmd = screen.createCommand(83);
		this.historyCmd = screen.createItemCommand(59);
		if (NetworkConfig.isMsnSelected()) {
			this.exitCmd = screen.createCommand(1088);
		}
		if (NetworkConfig.isYahooSelected()) {
			this.addAllCmd = screen.createCommand(110);
		}
		this.logoutCmd = screen.createBackCommand(1032);
		this.backCmd = screen.createItemCommand(48);
		// Runs only when the cache exists and atEnd() reports it complete. These are the same
		// steps as resetGroups, except that expanded states are restored and each group's rows are
		// loaded right after its branch.
		if (ctl.connection.cache != null && ctl.connection.cache.atEnd() == true) {
			this.loaded = true;
			this.offlineCount = 0;
			String screenName = ctl.connection.getStatusMessage();
			// Group names come back from sortedExcluding without the entry equal to the login name
			// from getStatusMessage(), and the loop keeps their order.
			String[] filteredGroups = ChatTextUtil.sortedExcluding(ctl.connection.cache.getGroupNames(), screenName);
			int groupCount = filteredGroups.length;
			this.groupBranches = new TreeItem[groupCount];
			this.groupCounts = new int[groupCount];
			for (int i = 0; i < groupCount; i = i + 1) {
				String key = filteredGroups[i];
				String title = Strings.formatString(1035, new String[]{
						Strings.getString(90)
				});
				boolean expanded = false;
				// itemFlags holds one flag per group, in the order the groups were saved. Groups
				// beyond its length start collapsed: a saved "10101" gives itemFlags {false,
				// true}, so group 0 is collapsed, group 1 is expanded and group 2 is collapsed.
				if ((this.itemFlags != null) && (i < this.itemFlags.length) && (this.itemFlags[i] != false)) {
					expanded = this.itemFlags[i] != false ? true : false;
				}
				TreeItem branch = ItemFactory.createSizedItem(screen, title, (short) 0x3f0, (short) 0x3f1, "0", true, expanded);
				branch.setLabel(key);
				this.groupCounts[i] = 0;
				// groupBranches[i] must be set before loadGroup, which finds the branch through
				// indexOfGroup. That search reaches index i before any unfilled, null slot.
				this.groupBranches[i] = branch;
				screen.addItem(branch);
				this.loadGroup(key);
			}
			// The offline branch and, under isMsnSelected(), the blocked branch are appended after
			// every group.
			screen.addItem(this.offlineBranch);
			if (NetworkConfig.isMsnSelected()) {
				screen.addItem(this.blockedBranch);
			}
			// Fills the offline branch, and the blocked branch under isMsnSelected(), then sets
			// loaded to true.
			this.loadContacts();
			this.setupCommands();
		}
		// While not loaded, addCommand treats exitCommand as a request to log out, which cancels
		// the login.
		if (this.loaded == false) {
			screen.setBackCommand(MenuScreen.exitCommand);
		}

		// Set when any conversation name, with its prefix stripped, has an open chat per hasChat.
		// Together with the pending count this sets the overall status flag.
		boolean fullyBacklogged = false;
		String[] backlogEntries = ChatManager.chatList.getNames();
		if (backlogEntries != null) {
			for (int i = 0; i < backlogEntries.length; i = i + 1) {
				String userId = ChatManager.stripPrefix(backlogEntries[i]);
				if (ChatManager.hasChat(userId)) {
					fullyBacklogged = true;
				}
			}
		}
		ChatManager.updateStatus(fullyBacklogged || ChatManager.countPending() > 0);
		RecordCache.addListener(this);
	}

	private MenuScreen screen;
	private Command moveCmd;
	private Command deleteCmd;
	private Command chatCmd;
	private Command viewCmd;
	private Command infoCmd;
	private Command sendMsgCmd;
	private Command callCmd;
	private Command smsCmd;
	private Command settingsCmd;
	private Command refreshCmd;
	private Command backCmd;
	private Command profileCmd;
	private Command searchCmd;
	private Command closeCmd;
	private Command logoutCmd;
	private Command historyCmd;
	private Command exitCmd;
	private Command addCmd;
	private Command addAllCmd;
	private Command detailsCmd;

	private IconLabelItem header;

	private TreeItem convBranch;
	private TreeItem blockedBranch;
	private TreeItem offlineBranch;
	private TreeItem[] groupBranches;

	private int onlineCount;
	private int offlineCount;
	private int blockedCount;
	private int[] groupCounts;
	/**
	 * Stays false until contact rows are loaded. Until then getCommands offers no row commands and
	 * exitCommand means log out.
	 */
	public boolean loaded = false;

	/**
	 * The first three characters of the setting 169 flags; itemFlags holds the remaining
	 * characters, one per group.
	 */
	private boolean convEnabled;
	private boolean blockEnabled;
	private boolean offlineEnabled;
	private boolean[] itemFlags;
	/**
	 * focusName and focusValue come from between the '#' marks of setting 169, commandName and
	 * commandValue from between the '*' marks; applyFocus uses all four.
	 */
	private String focusName;
	private String focusValue;
	private String commandName;
	private String commandValue;

	/**
	 * Set to 1 by the refresh command and passed to the notice prompt and to sendVisibility.
	 */
	private int refreshMode = 0;
	/**
	 * Makes toggleLogout a two-step action: the first call asks, and the second shuts the engine
	 * down.
	 */
	private boolean logoutPending = false;
	/**
	 * The last BuddyActionScreen this window opened.
	 */
	public BuddyActionScreen currentDialog = null;

	/**
	 * Name awaiting a visibility reply with context 675 or 676 in onCallback.
	 */
	private String pendingName;
	/**
	 * Names whose rows need a presence update; isEnabled drains them.
	 */
	public Vector queue = new Vector();

	/**
	 * Created on the first presence request, in handleItemCommand; until then both are null.
	 */
	private Command confirmCmd;
	private Command cancelCmd;
	/**
	 * Request saved by openFromArgs and dispatched once by the next refresh in place of redrawing
	 * this screen.
	 */
	private Object[] pendingArgs = null;

	/**
	 * When set, build rebuilds the conversations branch; markDirty sets it.
	 */
	private boolean needsRefresh = true;
	/**
	 * Cleared by the refresh command; the reply to context 670 shows a done message once and sets
	 * it back.
	 */
	private boolean idle = true;
	/**
	 * Static and shared by all instances. It is set while the contact details screen from
	 * showHistory is open; in that state getCommands returns null and a select on a detail row
	 * calls its number.
	 */
	private static boolean busy = false;
	/**
	 * Guards setupCommands so the menu commands are added only once.
	 */
	private boolean built = false;

	/**
	 * Whether other accounts have open tabs; the engine sets it each time the list is shown.
	 */
	private boolean hasRecent = false;

	public final void setHasRecent(boolean hasRecent) {
		this.hasRecent = hasRecent;
	}

	/**
	 * The back command becomes confirmCommand, which addCommand turns into a close request, and
	 * the middle key becomes acceptCommand, which opens the selected row.
	 */
	public final void setupCommands() {
		if (built) {
			return;
		}
		built = true;
		screen.addCommand(profileCmd);
		screen.addCommand(addCmd);
		screen.addCommand(detailsCmd);
		screen.addCommand(refreshCmd);
		screen.addCommand(closeCmd);
		if (NetworkConfig.isMsnSelected()) {
			screen.addCommand(searchCmd);
		}
		if (NetworkConfig.isMsnSelected()) {
			screen.addCommand(exitCmd);
		}
		screen.addCommand(logoutCmd);
		screen.addCommand(MenuScreen.hideCommand);
		screen.setBackCommand(MenuScreen.confirmCommand);
		screen.setMiddleCommand(MenuScreen.acceptCommand);
	}

	/**
	 * Builds new group arrays and appends a collapsed branch for each group, then the offline and
	 * blocked branches, to the screen. No rows are loaded here: each count starts at 0 until
	 * loadGroup runs for that key. The cache must be non-null.
	 */
	public final void resetGroups() {
		this.offlineCount = 0;
		String loginName = this.host.connection.getStatusMessage();
		String[] filteredGroups = ChatTextUtil.sortedExcluding(this.host.connection.cache.getGroupNames(), loginName);
		int groupCount = filteredGroups.length;
		this.groupBranches = new TreeItem[groupCount];
		this.groupCounts = new int[groupCount];
		for (int i = 0; i < groupCount; i = i + 1) {
			String key = filteredGroups[i];
			String title = Strings.formatString(1035, new String[]{
					Strings.getString(90)
			});
			TreeItem branch = ItemFactory.createSizedItem(screen, title, (short) 0x3f0, (short) 0x3f1, "0", true, false);
			branch.setLabel(key);
			this.groupCounts[i] = 0;
			this.groupBranches[i] = branch;
			screen.addItem(branch);
		}
		screen.addItem(this.offlineBranch);
		if (NetworkConfig.isMsnSelected()) {
			screen.addItem(this.blockedBranch);
		}
	}

	/**
	 * Returns the header text fitted to the screen width left beside the icon. Under
	 * isYahooSelected() it is the fitted name followed by a fitted " - status" part; elsewhere it
	 * is one fitted name.
	 */
	private static String buildTitle(int iconWidth, int protocol) {
		String statusLabel = "";
		Font font = ChatTextUtil.getStandardFont();
		if (NetworkConfig.isYahooSelected()) {
			// With protocol -1 the status label stays empty, so the status part is only " - " or
			// less.
			if (protocol != -1) {
				statusLabel = RecordCache.categoryName(protocol);
				font.stringWidth(statusLabel);
			}
			// Under isYahooSelected() the title is the user name plus " - status", each given the
			// width left over. With a 176-pixel canvas and a 16-pixel icon, the name gets 156
			// pixels; if it uses 100, the status part gets 56.
			int availableWidth = DisplayManager.getWidth() - iconWidth - 4;
			// The Yahoo name comes from setting 101 and is fitted through format 1040 to the full
			// available width before the status part gets what is left.
			String label = PromptScreen.formatFitted(1040, NetworkConfig.getStringSetting((short) 101), availableWidth, font);
			int labelWidth = font.stringWidth(label);
			String statusText = PromptScreen.formatFitted(1040, new StringBuffer().append(" - ").append(statusLabel).toString(), availableWidth - labelWidth, font);
			return new StringBuffer().append(label).append(statusText).toString();
		}
		String name;
		// Other networks show only a name setting: 136 under isMsnSelected(), 101 when neither
		// isAimSelected() nor isNoneSelected(), and 140 otherwise.
		if (NetworkConfig.isMsnSelected()) {
			name = NetworkConfig.getStringSetting((short) 136);
		} else if (!NetworkConfig.isAimSelected() && !NetworkConfig.isNoneSelected()) {
			name = NetworkConfig.getStringSetting((short) 101);
		} else {
			name = NetworkConfig.getStringSetting((short) 140);
		}
		// Unlike the Yahoo case, no 4-pixel margin is taken off here.
		return PromptScreen.formatFitted(1040, name, DisplayManager.getWidth() - iconWidth, font);
	}

	public final void removeItem(String screenName) {
		// removes a single contact from every branch it appears in
		TreeItem branch = this.findBranchForItem(screenName);

		// findBranchForItem is called again after each removal, so a contact listed under two
		// groups loses both rows. The loop ends once no branch holds the name.
		for (; branch != null; branch = this.findBranchForItem(screenName)) {

			TreeItem item = branch.findChild(screenName);
			branch.removeChild(item);

			// Every removal lowers the counter of the branch it came from and rewrites that
			// branch's title with the new count.
			if (branch == this.offlineBranch) {
				this.offlineCount =this.offlineCount - 1;
				int i =this.offlineCount;
				String iStr = Integer.toString(i);

				String text = Strings.formatString(1036, new String[]{iStr});
				
				branch.setText(text);

			} else if (branch == this.blockedBranch) {
				this.blockedCount = this.blockedCount - 1;
				int i =this.blockedCount;
				String iStr = Integer.toString(i);
				String text = Strings.formatString(1037, new String[]{iStr});
				
				branch.setText(text);

			} else {
				// The branch came from findBranchForItem, which only returns group branches that
				// are in groupBranches, so g is a valid index here.
				int g = this.indexOfGroup(branch.getLabel());
				this.groupCounts[g] = this.groupCounts[g] - 1;
				int i = this.groupCounts[g];
				String iStr = Integer.toString(i);
				String text = Strings.formatString(1035, new String[]{iStr});
				
				branch.setText(text);
			}
		}
		// The screen is repainted once, after all rows are removed.
		screen.repaint();
	}

	/**
	 * Adds a collapsed branch for a new group before the first group whose key sorts after it
	 * (case ignored), or else before the offline branch. The login name's own group is not shown,
	 * as in the constructor; nothing is added before the list has loaded or for a shown group.
	 */
	public final void addEntry(String key) {
		if (this.groupBranches == null || this.indexOfGroup(key) >= 0
				|| key.equals(this.host.connection.getStatusMessage())) {
			return;
		}
		// The old arrays are kept so they can be merged into arrays one slot longer.
		TreeItem[] oldBranches = this.groupBranches;
		int[] oldCounts = this.groupCounts;
		TreeItem branch = ItemFactory.createSizedItem(screen, Strings.formatString(1035, new String[]{
				Strings.getString(90)
		}), (short) 0x3f0, (short) 0x3f1, "0", true, false);
		branch.setLabel(key);
		this.groupBranches = new TreeItem[oldBranches.length + 1];
		this.groupCounts = new int[oldCounts.length + 1];
		boolean placed = false;
		// i walks the old arrays and j walks the new ones; i only advances when an old branch is
		// copied. With old labels [Family, Work] and key "friends": "family" sorts before
		// "friends" and is copied, "work" sorts after it, so the new branch goes in at j = 1 and
		// Work moves to j = 2.
		for (int i = 0, j = 0; j < this.groupBranches.length; j = j + 1) {
			if (!placed && (i == oldBranches.length
					|| oldBranches[i].getLabel().toLowerCase().compareTo(key.toLowerCase()) > 0)) {
				// When every old label sorts before the key, or there are no groups, the branch
				// goes in before the offline branch, so screen order matches the array order.
				screen.insert(branch, i == oldBranches.length ? this.offlineBranch : oldBranches[i]);
				this.groupBranches[j] = branch;
				this.groupCounts[j] = 0;
				placed = true;
			} else {
				this.groupBranches[j] = oldBranches[i];
				this.groupCounts[j] = oldCounts[i];
				i = i + 1;
			}
		}
		// Repaints so the inserted branch shows at once.
		screen.repaint();
	}

	/**
	 * Removes the branch of a deleted group together with its rows. An unknown key is ignored.
	 */
	public final void removeEntry(String key) {
		// Also returns when groupBranches is null, since indexOfGroup then gives -1.
		int index = this.indexOfGroup(key);
		if (index < 0) {
			return;
		}
		TreeItem[] oldBranches = this.groupBranches;
		int[] oldCounts = this.groupCounts;
		this.groupBranches = new TreeItem[oldBranches.length - 1];
		this.groupCounts = new int[oldCounts.length - 1];
		// Copies every branch except the one at index, keeping the order. Removing index 1 of
		// three groups leaves the old entries 0 and 2 in a two-slot array, with their counts.
		for (int i = 0, j = 0; i < oldBranches.length; i = i + 1) {
			if (i == index) {
				screen.remove(oldBranches[i]);
			} else {
				this.groupBranches[j] = oldBranches[i];
				this.groupCounts[j] = oldCounts[i];
				j = j + 1;
			}
		}
		screen.repaint();
	}

	/**
	 * Returns false when either name is null, the group is not shown or the contact is not in the
	 * cache, and true otherwise. It looks for the contact's row in the given group, then in the
	 * offline branch, then (under isMsnSelected()) in the blocked branch. That row is updated, or
	 * a new one is made, and then it is either re-keyed in place or moved to the group, blocked or
	 * offline branch, with the counts and titles adjusted.
	 */
	private boolean updateItem(String screenName, String groupKey) {
		// refreshes one contact's presence icon, label and position
		if ((groupKey == null) || (screenName == null)) {
			return false;
		}
		int gIdx = this.indexOfGroup(groupKey);
		if (gIdx < 0) {
			return false;
		}
		TreeItem preferred = this.groupBranches[gIdx];
		// Only the given group is searched, not the other groups, so a contact in several groups
		// is updated one group at a time.
		TreeItem branch = this.findBranchContaining(screenName, preferred);

		int index = this.host.connection.cache.indexOfKey(screenName);
		if (index < 0) {
			return false;
		}
		String displayName = this.host.connection.cache.getLabelAt(index);
		// An empty display label falls back to the screen name, as in loadGroup.
		if (ChatTextUtil.isEmpty(displayName) == true) {
			displayName = screenName;
		}
		boolean available = this.host.connection.cache.isEnabledAt(index);
		// A blocked or NOT_AVAILABLE contact stays available only if it already had permission,
		// isYahooSelected() or isMsnSelected() holds, and the status is exactly NOT_AVAILABLE. A
		// blocked contact with any other status is shown as unavailable.
		if ((this.host.connection.cache.isBlocked(screenName)
				|| this.host.connection.cache.getStateAt(index).equals("NOT_AVAILABLE"))) {
			if ((available == true)
					&& ((NetworkConfig.isYahooSelected())
							|| (NetworkConfig.isMsnSelected()))
							&& (this.host.connection.cache.getStateAt(index)
									.equals("NOT_AVAILABLE") == true)) {
				available = true;
			} else {
				available = false;
			}
		}
		boolean blocked = this.host.connection.cache.isBlocked(screenName);
		// Under isYahooSelected() the blocked branch is never used, so blocking is ignored for
		// placement.
		if (NetworkConfig.isYahooSelected()) {
			blocked = false;
		}
		// The lowercased status key is the row's sort label. An available contact "Ann" with id
		// "ann1" gets "0annann1". The key's blocked digit comes from the cache even where blocking
		// is ignored for placement.
		String newKey = this.buildStatusKey(screenName, displayName, available).toLowerCase();

		short icon = this.host.connection.cache.computeDisplayCode(screenName, index);
		TreeItem branchItem;
		// A row that exists keeps its object and only gets the new icon and text; a missing row is
		// created with the new key and labeled with the screen name.
		if (branch != null) {
			branchItem = branch.findChild(screenName);
			branchItem.setIconId(icon);
			branchItem.setText(displayName);
		} else {
			branchItem = ItemFactory.createShortItem(screen, displayName, icon,
					newKey);
			branchItem.setLabel(screenName);
		}

		// Outside isMsnSelected(), an available contact already under its own group keeps its
		// branch and only has its sort key reset.
		if (branch != null
				&& available == true
				&& branch == preferred
				&& ((NetworkConfig.isMsnSelected() == false)
						|| ((blocked == false) && (branch == this.offlineBranch))
						|| ((blocked == true) && (branch == this.blockedBranch)))) {
			// same branch - rebuild the row in place so the new icon shows
			branch.setChildLabel(branchItem, newKey);
		} else {
			// The row leaves its old branch, takes the new sort key, and the counter of the branch
			// it left goes down by one.
			if (branch != null) {
				branch.removeChild(branchItem);
				branchItem.label = newKey;
				if (branch == this.offlineBranch) {
					this.offlineCount = this.offlineCount - 1;
				} else if (branch == this.blockedBranch) {
					this.blockedCount = this.blockedCount - 1;
				} else {
					this.groupCounts[gIdx] = this.groupCounts[gIdx] - 1;
				}
			}

			// Available and not blocked under isMsnSelected() goes to the group, blocked under
			// isMsnSelected() goes to the blocked branch, and anything else goes to offline. A
			// contact in Friends who goes offline leaves Friends, whose count drops by one, and
			// joins offline, whose count rises by one.
			if (available && (!NetworkConfig.isMsnSelected() || !blocked)) {
				// A counter only rises when addChild returns true. All titles are then rewritten,
				// because the branch the row left may differ from the one it joined.
				if (preferred.addChild(branchItem) == true) {
					this.groupCounts[gIdx] = this.groupCounts[gIdx] + 1;
				}
				int g = this.groupCounts[gIdx];
				String gStr = Integer.toString(g);
				String gText = Strings.formatString(1035, new String[]{gStr});
					
				preferred.setText(gText);
				g = this.offlineCount;
				gStr = Integer.toString(g);
				gText = Strings.formatString(1036, new String[]{gStr});
						
				this.offlineBranch.setText(gText);
				if (NetworkConfig.isMsnSelected()) {
					g = this.blockedCount;
					gStr = Integer.toString(g);
					gText = Strings.formatString(1037, new String[]{gStr});
						
					this.blockedBranch.setText(gText);
				}

			} else if (NetworkConfig.isMsnSelected()
					&& blocked) {
				if (this.blockedBranch.addChild(branchItem) == true) {
					this.blockedCount = this.blockedCount + 1;
				}
				int g = this.groupCounts[gIdx];
				String gStr = Integer.toString(g);
				String gText = Strings.formatString(1035, new String[]{gStr});
						
				preferred.setText(gText);
				g = this.offlineCount;
				gStr = Integer.toString(g);
				gText = Strings.formatString(1036, new String[]{gStr});
					
				this.offlineBranch.setText(gText);
				g = this.blockedCount;
				gStr = Integer.toString(g);
				gText = Strings.formatString(1037, new String[]{gStr});
					
				this.blockedBranch.setText(gText);
			} else {
				if (this.offlineBranch.addChild(branchItem) == true) {
					this.offlineCount = this.offlineCount + 1;
				}
				int g = this.groupCounts[gIdx];
				String gStr = Integer.toString(g);
				String gText = Strings.formatString(1035, new String[]{gStr});
					
				preferred.setText(gText);
				g = this.offlineCount;
				gStr = Integer.toString(g);
				gText = Strings.formatString(1036, new String[]{gStr});
						
				this.offlineBranch.setText(gText);
				if (NetworkConfig.isMsnSelected()) {
					g = this.blockedCount;
					gStr = Integer.toString(g);
					gText = Strings.formatString(1037, new String[]{gStr});
						
					this.blockedBranch.setText(gText);
				}
			}
		}
		return true;
	}

	/**
	 * With no group given, the contact is updated in every group getGroupMembers returns, and the
	 * result is that of the last group. An empty group array gives false.
	 */
	public final boolean updateItemState(String screenName, String groupKey) {
		boolean result = false;
		if (groupKey == null) {
			String[] groups = this.host.connection.cache.getGroupMembers(screenName);
			for (int i = 0; i < groups.length; i = i + 1) {
				result = this.updateItem(screenName, groups[i]);
			}
		} else {
			result = this.updateItem(screenName, groupKey);
		}
		return result;
	}

	/**
	 * Exact, case-sensitive match on branch labels; returns -1 when nothing matches or before any
	 * groups exist.
	 */
	private int indexOfGroup(String key) {
		if (this.groupBranches != null) {
			for (int i = 0; i < this.groupBranches.length; i = i + 1) {
				String label = this.groupBranches[i].getLabel();
				if ((label != null) && (label.equals(key))) {
					return i;
				}
			}
		}
		return -1; // not found
	}

	/**
	 * Searches groups first, then offline, then blocked, regardless of network. groupBranches must
	 * already be set.
	 */
	private TreeItem findBranchForItem(String screenName) {
		for (int g = 0; g < this.groupBranches.length; g = g + 1) {
			if (this.groupBranches[g].findChild(screenName) != null) {
				return this.groupBranches[g];
			}
		}
		if (this.offlineBranch.findChild(screenName) != null) {
			return this.offlineBranch;
		}
		if (this.blockedBranch.findChild(screenName) != null) {
			return this.blockedBranch;
		}
		return null;
	}

	/**
	 * Only the given group is tried, then offline, and the blocked branch only under
	 * isMsnSelected().
	 */
	private TreeItem findBranchContaining(String screenName, TreeItem preferred) {
		if (preferred.findChild(screenName) != null) {
			return preferred;
		}
		if (this.offlineBranch.findChild(screenName) != null) {
			return this.offlineBranch;
		}
		if (NetworkConfig.isMsnSelected() && (this.blockedBranch.findChild(screenName) != null)) {
			return this.blockedBranch;
		}
		return null;
	}

	/**
	 * Uses the same lock that build holds while it rebuilds and clears the flag, so a mark cannot
	 * fall between those two steps and be lost.
	 */
	public final synchronized void markDirty() {
		this.needsRefresh = true;
	}

	/**
	 * Rows are capped at maxItems: 12 conversations with maxItems 10 give 10 rows, onlineCount 10
	 * and a title with 10.
	 */
	public final void rebuildList() {
		// rebuilds the conversations list from ChatManager
		String[] names = ChatManager.chatList.getNames();
		int count = names.length < this.maxItems ? names.length : this.maxItems;
		this.onlineCount = count;
		TreeItem[] items = new TreeItem[count];
		// This is all done to preserve the selection
		String prevSel = this.convBranch.getSelectedName();
		TreeItem selectedItem = null;

		// sort conversations by time, newest first
		if (NetworkConfig.isMsnSelected() == false) {
			String[] sort = new String[names.length];
			for (int j = 0; j < sort.length; j = j + 1) {
				sort[j] = String.valueOf(Long.MAX_VALUE - ChatManager.chatList.getTimestamp(names[j]));
			}
			int[] order = ChatTextUtil.sortIndices(sort, true);
			String[] sorted = new String[names.length];
			for (int j = 0; j < order.length; j = j + 1) {
				sorted[j] = names[order[j]];
			}
			names = sorted;
		}
		for (int i = 0; i < count; i = i + 1) {
			String key = names[i];
			ChatManager.chatList.getTimestamp(key);
			String name = ChatManager.stripPrefix(key);
			String displayName = name;
			if (this.host.connection.cache != null) {
				displayName = this.host.connection.cache.getLabel(name);
			}
			
			if (this.host.connection.cache != null) {
				// The third argument is the row's sort label: the cache label under
				// isMsnSelected(), otherwise the row's position in the computed order.
				items[i] = ItemFactory.createShortItem(screen, displayName, ChatManager.chatType(key),
						NetworkConfig.isMsnSelected() ? this.host.connection.cache.getLabel(key) : String.valueOf(i));
				items[i].setLabel(key);
				// The row with the same key as the old selection is selected again after the
				// rebuild.
				if (key.equals(prevSel)) {
					selectedItem = items[i];
				}
			}
		}
		// All old rows are dropped and the new rows added in one step, so the count is reset
		// rather than adjusted.
		this.convBranch.clearChildren();
		this.convBranch.addChildren(items);
		if (selectedItem != null) {
			this.convBranch.setSelected(selectedItem);
		}
		this.convBranch.setText(Strings.formatString(1034, new String[]{ Integer.toString(count)}));
			
		screen.repaint();
	}

	/**
	 * Called by ScreenBase before the screen is shown. It applies any pending conversation
	 * rebuild, then makes screen the form to display.
	 */
	protected final void build() {
		java.lang.System.gc();
		// apply any pending list change before repainting
		if (this.needsRefresh) {
			synchronized (this) {
				this.rebuildList();
				this.needsRefresh = false;
			}
		}

		this.form = screen;
		AppContext.touchActivity();
	}

	/**
	 * Availability for the key comes from the cache's isEnabled flag.
	 */
	private String statusKeyFor(String userId, String name) {
		// sort key so online sorts above offline/blocked statuses
		return buildStatusKey(userId, name,
				this.host.connection.cache.isEnabled(userId));
	}

	/**
	 * The first character is 0 for available, 1 for unavailable, and 2 for blocked, which
	 * overrides the other two. The display name and then the id follow, so blocked "Ann" with id
	 * "a1" gives "2Anna1".
	 */
	private String buildStatusKey(String userId, String name, boolean available) {
		boolean blocked = this.host.connection.cache.isBlocked(userId);
		int sortValue = available ? 0 : 1;
		if (blocked) {
			sortValue = 2;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(sortValue);
		buf.append(name).append(userId);
		return buf.toString();
	}

	/**
	 * Loads the rows for the cache indexes that collectUnavailable gathers for key into that
	 * group's branch. addChildren's return value is added to the count, so the count grows by the
	 * rows that were actually added. An unknown key is logged and nothing changes.
	 */
	public final void loadGroup(String key) {
		int index = this.indexOfGroup(key);
		if (index < 0) {
			Log.write(new StringBuffer().append("List: ").append(key).append(" NOT FOUND ! ! !").toString());
			return;
		}
		TreeItem branch = this.groupBranches[index];
		Vector indexes = new Vector();
		this.host.connection.cache.collectUnavailable(key, indexes);
		TreeItem[] items = new TreeItem[indexes.size()];
		for (int i = 0; i != indexes.size(); i = i + 1) {
			int idx = ((Integer) indexes.elementAt(i)).intValue();
			String screenName = this.host.connection.cache.getKey(idx);
			String name = this.host.connection.cache.getLabelAt(idx);
			if (ChatTextUtil.isEmpty(name) == true) {
				name = screenName;
			}
			// Each row shows the label (or the screen name if the label is empty) and the cache
			// display code, sorts by the lowercased status key and is labeled with the screen
			// name.
			items[i] = ItemFactory.createShortItem(screen, name, this.host.connection.cache.getDisplayCode(screenName),
					statusKeyFor(screenName, name).toLowerCase());
			items[i].setLabel(screenName);
		}
		int added = branch.addChildren(items);
		this.groupCounts[index] = this.groupCounts[index] + added;
		String countStr = Integer.toString(this.groupCounts[index]);
		String countText = Strings.formatString(1035,
				new String[]{
			countStr
				});
				
		branch.setText(countText);
		screen.repaint();
		branch.showPlaceholder = true;
	}

	/**
	 * offlineCount is added to, not reset, here; the constructor and resetGroups set it to zero
	 * before this runs.
	 */
	public final void loadContacts() {
		// fills the offline branch
		Vector indexes = new Vector();
		this.host.connection.cache.collectVisible(indexes);
		TreeItem[] items = new TreeItem[indexes.size()];
		for (int i = 0; i != indexes.size(); i = i + 1) {
			int idx = ((Integer)indexes.elementAt(i)).intValue();
			String screenName = this.host.connection.cache.getKey(idx);
			String name = this.host.connection.cache.getLabelAt(idx);
			if(ChatTextUtil.isEmpty(name) == true) {
				name = screenName;
			}
			items[i] = ItemFactory.createShortItem(screen, name, this.host.connection.cache.getDisplayCode(screenName), statusKeyFor(screenName, name).toLowerCase());
			items[i].setLabel(screenName);
		}

		int added = this.offlineBranch.addChildren(items);
		this.offlineCount = this.offlineCount + added;

		String scnCountStr = Integer.toString(this.offlineCount);
		String scnCountTxt = Strings.formatString(1036, new String[]{scnCountStr});

		this.offlineBranch.setText(scnCountTxt);
		screen.repaint();
		this.offlineBranch.showPlaceholder = true;
		// Blocked rows are only loaded under isMsnSelected(), matching where the blocked branch is
		// added to the screen.
		if (NetworkConfig.isMsnSelected()) {
			this.loadBlocked();
		}
		if (this.loaded == false) {
			this.loaded = true;
		}
	}

	/**
	 * Same steps as loadContacts, for the cache indexes collectBlocked returns, into the blocked
	 * branch and blockedCount.
	 */
	private void loadBlocked() {
		Vector indexes = new Vector();
		this.host.connection.cache.collectBlocked(indexes);
		TreeItem[] items = new TreeItem[indexes.size()];
		for (int i = 0; i != indexes.size(); i = i + 1) {
			int idx = ((Integer) indexes.elementAt(i)).intValue();
			String screenName = this.host.connection.cache.getKey(idx);
			String name = this.host.connection.cache.getLabelAt(idx);
			if (ChatTextUtil.isEmpty(name) == true) {
				name = screenName;
			}
			items[i] = ItemFactory.createShortItem(screen, name, this.host.connection.cache.getDisplayCode(screenName), statusKeyFor(screenName, name).toLowerCase());
			items[i].setLabel(screenName);
		}
		int added = this.blockedBranch.addChildren(items);
		this.blockedCount = this.blockedCount + added;
		String scnCountStr = Integer.toString(this.blockedCount);
		String scnCountTxt = Strings.formatString(1037, new String[]{scnCountStr});

		this.blockedBranch.setText(scnCountTxt);
		screen.repaint();
		this.blockedBranch.showPlaceholder = true;
	}

	/**
	 * The category codes and the transport options are used as parallel arrays. The protocol's
	 * position among the options selects the code at the same position; with options {a, b, c} and
	 * protocol b, it returns codes[1]. protocol is expected to be one of the options.
	 */
	public static short lookupIcon(int protocol) {
		short[] codes = RecordCache.getCategoryCodes();
		int[] languageCodes = NetworkConfig.getTransportOptions();
		int value = ImMidlet.indexOf(languageCodes, protocol);	
		return codes[value];
	}

	/**
	 * Same icon and title steps as the constructor, but a missing icon counts as 32 pixels wide.
	 * The icon id is set before the text so both change together.
	 */
	public final void updateHeader() {
		int oLabel = 0;
		int protocol = NetworkConfig.getIntSetting((short) 154);
		short headerCode = lookupIcon(protocol);
		Image icon = ChatTextUtil.getIcon(headerCode);
		if (icon != null) {
			oLabel = icon.getWidth();
		} else {
			oLabel = 32;
		}
		this.header.iconId = headerCode;
		String title = buildTitle(oLabel, protocol);
		boolean mode = NetworkConfig.isYahooSelected();
		this.header.setText(title, mode);
	}

	/**
	 * Returns null while busy or for the header, an empty array before loading, and otherwise the
	 * row menu. A selected conversation gets chat, info, and move and delete unless it is a
	 * presence request. Other branches get view, info, settings, history and sms where allowed.
	 * The send-message command becomes call for blocked names, and it is left out when setting 106
	 * is 2 and the name is in the cache.
	 */
	public final Command[] getCommands(FormItem item, MenuScreen form) {
		Vector protocol = new Vector();
		if (busy == true) {
			return null;
		}
		if (item == this.header) {
			return null;
		}
		// Items that are not TreeItems, or branches with no selected row, give an empty name and
		// get no row commands.
		String screenName = (item instanceof TreeItem) ? ((TreeItem) item).getSelectedName() : "";
		if (this.loaded) {
			int value = NetworkConfig.getIntSetting((short) 106);
			Command appCommand = this.sendMsgCmd;
			if (screenName.length() > 0 && this.host.connection.cache.isBlocked(screenName)) {
				appCommand = this.callCmd;
			}
			if (item == this.convBranch) {
				if (screenName.length() > 0) {
					protocol.addElement(this.chatCmd);
					if (ChatManager.isPrivateQuery(screenName) == false) {
						protocol.addElement(this.moveCmd);
						protocol.addElement(this.deleteCmd);
						// Under isYahooSelected(), "add all" is offered once more than one chat
						// exists, including on an empty conversations branch.
						if (NetworkConfig.isYahooSelected() && ChatManager.countChats() > 1) {
							protocol.addElement(this.addAllCmd);
						}
					}
					protocol.addElement(this.infoCmd);
					if ((2 != value || this.host.connection.cache.hasKey(screenName) == false)) {
	                    protocol.addElement(appCommand);
	                }
				} else if (NetworkConfig.isYahooSelected() && ChatManager.countChats() > 1) {
					protocol.addElement(this.addAllCmd);
				}
			} else if(screenName.length() > 0){
				// Outside isMsnSelected() every selected row can be viewed. Under it, offline
				// rows, the user's own name from setting 101 and blocked names cannot be viewed.
				if(NetworkConfig.isMsnSelected() == false
					|| (item != this.offlineBranch
					&& screenName.compareTo(NetworkConfig.getStringSetting((short) 101)) != 0
					&& this.host.connection.cache.isBlocked(screenName) == false)) {
						protocol.addElement(this.viewCmd);
				}
				protocol.addElement(this.infoCmd);
				protocol.addElement(this.settingsCmd);
				if(2 != value || this.host.connection.cache.hasKey(screenName) == false) {
						protocol.addElement(appCommand);
				}

				if (NetworkConfig.getFlag((short) 118) == false) {
					protocol.addElement(this.smsCmd);
				}

				new PhoneBookLinkScreen(this.host, this, screenName);
				protocol.addElement(this.historyCmd);
				Command[] commands = new Command[protocol.size()];

				protocol.copyInto(commands);
			}
		}
		// Copies the collected commands out, giving an empty array when none apply.
		Command[] cmds = new Command[protocol.size()];
		protocol.copyInto(cmds);
		return cmds;
	}

	/**
	 * Handles every command for this window and its prompts. Screen-wide commands are matched
	 * first and each returns; otherwise an opened screen is refreshed or, failing that, this
	 * window is. Any exception is logged and the command is dropped.
	 */
	public final void addCommand(Command command, FormItem item, MenuScreen form) {
		try {
			// exitCommand is the back key of the not-yet-loaded list, of the toggleLogout question
			// and of the details screen. Before loading it logs out; afterwards it clears
			// logoutPending, busy and idle and redraws.
			if (command == MenuScreen.exitCommand) {
				// cancel the login attempt or return to the session
				if (this.loaded == false) {
					this.host.connection.logout();
					return;
				}
				else {
					this.logoutPending = false;
					MainWindow.busy = false;
					this.idle = true;
					refresh();
					return;
				}
			}

			// confirmCommand is this screen's back key, set by setupCommands, and the confirm key
			// of the toggleLogout form.
			if ((command == MenuScreen.confirmCommand) || (command == backCmd)) {
				AppContext.engine.dispatch(AppContext.packRouteRequest((short) 0x0E,
								AppContext.packCloseRequest()));
				return;
			}

			// the network picker: this session stays signed in while another account signs in
			if (command == MenuScreen.hideCommand) {
				// tabsEnabled stays false until the next refresh of this window sets it back to
				// true.
				ImMidlet.tabsEnabled = false;
				AppContext.engine.dispatch(AppContext.packSaveRequest());
				return;
			}

			// Under isMsnSelected() with no conversations the logout goes out at once. Otherwise a
			// prompt with message code 668 asks first; onEvent then stores the choice in setting
			// 171 and sends the same query.
			if (command == this.logoutCmd) {
				if (hasNoAccounts()) {
					Log.write("OZC_MainWindow - logging out w/o confirmation");
					AppContext.engine.dispatch(
							AppContext.engine.buildQuery(false, "", ""));
					return;
				}
					
				PromptScreen prompt = new PromptScreen(this.host, this);
				String[] chatList = ChatManager.chatList.getNames();
				
				// When setting 171 is nonzero the prompt uses string 1022, and with open
				// conversations it uses the text form with string 0.
				String statusStr = (NetworkConfig.getIntSetting((short) 171) !=0)
							? Strings.getString(1022)
							: Strings.getString(1021);
				
				
				if(NetworkConfig.getIntSetting((short) 171) == 0
						|| chatList.length <= 0){
					prompt.showConfirm(null,
							statusStr, false,
							Strings.getString(27), 668, false);
				} else {
					prompt.showTextConfirm(null, statusStr, false, 
							Strings.getString(27),  668, false,
									Strings.getString(0));
				}
				prompt.refresh();
				return;
			}

			if (command == MenuScreen.returnCommand) {
				refresh();
				return;
			}

			if (command == this.addCmd) {
				PromptScreen addPrompt = new PromptScreen(this.host, this);
				// The 0 passed to showInfo matches the message code onEvent handles as a new
				// contact id.
				addPrompt.showInfo(0, Strings.getString(1033), "");
				addPrompt.refresh();
				return;
			}
			
			if(command == this.addAllCmd) {
				PromptScreen addAllPrompt = new PromptScreen(this.host, this);
				// Message code 674 brings the confirmed answer back to onEvent, which runs
				// addContact for every conversation.
				addAllPrompt.showConfirm(null, Strings.getString(109), false, 
						Strings.getString(27), 674, false);
				addAllPrompt.refresh();
				return;
			}
			
			if(command == this.exitCmd) {
				AppContext.engine.dispatch(AppContext.packTimerRequest((short) 0x0C, AppContext.packCloseRequest()));
				return;
			}

			// Setting 108 is passed to each BuddyActionScreen as its last text argument.
			String prompt = NetworkConfig.getStringSetting((short) 108);
			ScreenCallback ozStack = null;
			// openFromArgs only saves the request; the refresh below dispatches it.
			if (command == this.profileCmd) {
				ozStack = openFromArgs(AppContext.packScreenRequest(this));
				
			} else if (command == this.searchCmd) {
				ozStack = openSearch();
				
			} else if (command == this.closeCmd) {
				AppContext.engine.dispatch(
					AppContext.packNestedRequest(AppContext.packCloseRequest()));
				return;
				
			} else if (command == this.detailsCmd) {
				// Only a selected conversation supplies a key: "?bob" becomes "bob", and a key
				// already in the cache is cleared so the dialog starts empty. With any other focus
				// the key stays "".
				String key = "";
				if (this.screen.getFocusedItem() == this.convBranch) {
					key = ((TreeItem) this.screen.getFocusedItem()).getSelectedName();
					if (key.startsWith("?")) {
						key = key.substring(key.indexOf("?") + 1);
					}
					if (this.host.connection.cache.indexOfKey(key) != -1) {
						key = "";
					}
				}
					
				String formatKey = ChatTextUtil.removeSpaces(key);
	
				this.currentDialog = new BuddyActionScreen(this.host, this, (short) 4, formatKey, formatKey, prompt);
				ozStack = this.currentDialog;
				
			} else if (command == this.refreshCmd) {
				// idle is set to false so the reply to context 670 shows its done message. The
				// notice uses returnCommand, which addCommand turns into a refresh.
				this.idle = false;
				this.refreshMode = 1;
				this.host.connection.sendPresence(null, 670);
				refresh();
				PromptScreen notice = new PromptScreen(this.host, this);
				notice.initFrame(null, Strings.getString(1026),
					MenuScreen.returnCommand, this.refreshMode, false);
				notice.refresh();
				return;
				
			} else if (command == this.confirmCmd || (command == this.cancelCmd && isHeaderSelected() == false)) {
				FormItem currentSelect = this.screen.getFocusedItem();
				String key = ((TreeItem) currentSelect).getSelectedName();
				if ((currentSelect != null) && (key.length() > 0)) {
					key = ChatManager.stripPrefix(key);
					this.pendingName = key;
					MenuScreen noticeForm = PromptScreen.createForm(null, Strings.getString(1026),
							MenuScreen.returnCommand, this);
					AppContext.engine.showScreen(noticeForm);
					this.host.connection.sendVisibility(key, command == this.confirmCmd, command == this.confirmCmd ? 675 : 676);
					return;
				}
			} else {
				// While the details screen from showHistory is open, a select on a detail row
				// calls the number stored as that row's label and ends the busy state.
				if (((command == MenuScreen.okCommand)
					|| (command == MenuScreen.acceptCommand)
					|| (command == List.SELECT_COMMAND)
					|| (command == this.historyCmd)) && busy) {
					String screenName = ((TreeItem) this.screen.getFocusedItem()).getSelectedName();
					String selected = item.getLabel();
					PhoneBookLinkScreen pbmConn = new PhoneBookLinkScreen(this.host, this, screenName);
					pbmConn.callNumber(selected);
					busy = false;
					return;
				}

				// On the main screen the header opens the status chooser, while a selected row
				// goes to handleItemCommand. When that opens nothing this window is redrawn,
				// except after the move command.
				if (form == this.screen) {
					if (isHeaderSelected() == true) {
						if ((command == MenuScreen.okCommand)
							|| (command == MenuScreen.acceptCommand)
							|| (command == List.SELECT_COMMAND)) {
							ozStack = openFromArgs(AppContext.packScreenRequest(this));
						}
					} else {
						Log.write("OZC_MainWindow:: ozCommandAction - retrieve current branch");
						FormItem currentSelect = this.screen.getFocusedItem();
						String screenName;
						if (currentSelect != null && (currentSelect instanceof TreeItem)
							&& (screenName = ((TreeItem) currentSelect).getSelectedName()).length() > 0) {
							Log.write(new StringBuffer().append("OZC_MainWindow:: ozCommandAction - retrieve current branch - ").append(screenName).toString());
							if (!handleItemCommand(command, screenName, prompt) && command != this.moveCmd) {
								refresh();
							}
							return;
						}
					}
				}
			}

			// A screen opened above is refreshed in place of this window.
			if (ozStack != null) {
				ozStack.refresh();
				return;
			}
			refresh();
			return;
			
		} catch (Exception exc) {
			Log.write("OZC_MainWindow::commandAction", exc);
		}
		return;
	}


	/**
	 * The first call sets logoutPending and shows a confirm form; a second call while it is
	 * pending shuts the engine down. The form's exitCommand clears the pending state in
	 * addCommand.
	 */
	public final void toggleLogout() {
		if (this.logoutPending == true) {
			this.logoutPending = false;
			AppContext.engine.shutdown();
			return;
		}
		this.logoutPending = true;
		MenuScreen confirmForm = PromptScreen.createTwoCommandForm(Strings
				.getString(14), Strings
				.getString(1090),
				MenuScreen.confirmCommand,
				MenuScreen.exitCommand,
				this);
		AppContext.engine.showScreen(confirmForm);
		return;
	}

	/**
	 * args[1] is the screen name and args[2] the user id. Under isMsnSelected() the name is cut to
	 * its user part before the add dialog (type 4) opens.
	 */
	public final ScreenCallback openWithArgs(Object[] args) {
		String prompt = NetworkConfig.getStringSetting((short) 108);
		String screenName = (String) args[1];
		String userId = (String) args[2];
		if (NetworkConfig.isMsnSelected()) {
			screenName = NetworkConfig.getUserPart(screenName);
		}
		this.currentDialog = new BuddyActionScreen(this.host, this, (short) 4, screenName, userId, prompt, args);
		this.currentDialog.refresh();
		return this.currentDialog;
		
	}

	/**
	 * True only under isMsnSelected() with no conversation names, a null list included.
	 */
	private static boolean hasNoAccounts() {
		String[] names = ChatManager.chatList.getNames();
		if (NetworkConfig.isMsnSelected() && ((names == null) || (names.length <= 0))) {
			return true;
		}
		return false;
	}

	/**
	 * The args are saved for the next refresh to dispatch. The contact screen uses setting 154 and
	 * message code 666, whose confirmed answer onEvent applies as the new presence.
	 */
	public final ScreenCallback openFromArgs(Object[] args) {
		this.pendingArgs = args;
		ScreenCallback prompt = null;
		return prompt = ImMidlet.instance.buildContactScreen(this,
				NetworkConfig.getIntSetting(
				(short) 154), 666, true, true);
	}

	private ScreenCallback openSearch() {
		StatusScreen statusScreen = new StatusScreen(ImMidlet.instance, this);
		statusScreen.refresh();
		return statusScreen;
	}

	/**
	 * Returns true when it opened, showed or dispatched something, and false when addCommand
	 * should redraw. When setting 108 is empty, the prompt falls back to the contact's first
	 * group.
	 */
	private boolean handleItemCommand(Command command, String screenName, String prompt) {
		ScreenCallback screen = null;
		String key = screenName;
		String userId = ChatManager.stripPrefix(screenName);
		String name = this.host.connection.cache.getLabel(userId);
		String[] groups;
		if (ChatTextUtil.isEmpty(prompt) && (groups = this.host.connection.cache.getGroupMembers(userId)) != null
			&& (groups.length > 0)) {
			prompt = groups[0];
		}

		if (command == this.historyCmd) {
			showHistory(userId);
			return true;
		}

		if ((command == this.viewCmd)
			|| (command == this.chatCmd)
			|| (command == List.SELECT_COMMAND)
			|| (command == MenuScreen.acceptCommand)) {

				// A presence request ('?' name) opens an accept or decline form instead of a chat.
				// Its two commands are created the first time one is needed.
				if(ChatManager.isPrivateQuery(key)) {
					if(this.confirmCmd == null) {
						this.confirmCmd = this.screen.createBackCommand(35);
						this.cancelCmd = this.screen.createCommand(34);
					}
					Font font = ChatTextUtil.getLargeFont();
					String userStr = userId;
					// The name is cut to fit the screen width minus 12 pixels in the large font.
					if (font.stringWidth(userStr) > (DisplayManager.getWidth()-12)) {
						userStr = MenuScreen.truncate(font, userStr, DisplayManager.getWidth() - 12);
					}
					MenuScreen confirmForm = PromptScreen.createTwoCommandForm(Strings.getString(16),
							Strings.formatString(1039,
							new String[] {userStr}),
							this.confirmCmd,
							this.cancelCmd,
							this);
					AppContext.engine.showScreen(confirmForm);
					return true;
				} else {
					Log.write(new StringBuffer().append("OZC_MainWindow:: CommandActionItem - ").append(MenuScreen.acceptCommand).toString());
					FormItem item = this.screen.getFocusedItem();
					// block means the contact is in the cache but not enabled; blocked is the
					// cache's own block flag.
					boolean block = this.host.connection.cache.isEnabled(userId) == false
											&& this.host.connection.cache.hasKey(userId) == true;
					boolean blocked = this.host.connection.cache.isBlocked(userId) == true;

					// Under isMsnSelected(), opening a blocked or unavailable contact from
					// conversations, or through the chat command, sends the form request with the
					// fourth flag true only for the unavailable, unblocked case.
					if (NetworkConfig.isMsnSelected() &&
							(item == this.convBranch || command == this.chatCmd)
							&& (blocked || block)) {
						AppContext.engine.dispatch(
							AppContext.packFormRequest(userId, name,
									false, (blocked == false && block == true)?true:false , false,
											AppContext.packCloseRequest()));
						return true;
					}
					if(NetworkConfig.isMsnSelected()
									&& ((item == this.offlineBranch || this.host.connection.cache.isBlocked(userId))
									|| ((TreeItem)item).getSelectedName().equals(NetworkConfig.getStringSetting((short) 101)))) {
						Screen infoScreen = buildInfoScreen(userId);
						AppContext.engine.showScreen(infoScreen);
						return true;
					}
					// Otherwise the chat form opens, except from the blocked branch and, under
					// isMsnSelected(), for offline rows or the user's own name. Those return false
					// and the list is redrawn.
					if((NetworkConfig.isMsnSelected() == false
							|| (item != this.offlineBranch
								&& ((TreeItem)item).getSelectedName().compareTo(NetworkConfig.getStringSetting((short) 101)) != 0
								&& (item != this.offlineBranch
									|| this.host.connection.cache.isBlocked(userId) == false)))
							&& item != this.blockedBranch) {
						Log.write("OZC_MainWindow:: CommandActionItem - OZI_AppControllerIntf.mControllerInstance.setState");
						AppContext.engine.dispatch(
							AppContext.packFormRequest(userId, name,
								false, false,
								false, AppContext.packCloseRequest()));
						return true;
					}
				}
		} else if (command == this.moveCmd) {
			// The room store needs more free space than this chat's record; with too little, or
			// with no chat from openChat, an error alert shows. Otherwise the composer opens with
			// message code 699.
			boolean hasUserData = RoomListScreen.roomStore.getFreeSpace() > ChatManager.chatList.getRecordSize(userId);
			if(hasUserData == false) {
				PromptScreen.showTimedAlert(null, Strings.getString(1086), AlertType.ERROR, -2, this);
				
			} else if(ChatManager.openChat(userId).length < 1) {
				PromptScreen.showTimedAlert(null, Strings.getString(12), AlertType.ERROR, -2, this);

			} else {
				name = this.host.connection.cache.getLabel(userId);
				ConversationScreen.openComposer(this.host, this, userId, name, 699);
			}

		} else if(command == this.deleteCmd) {

				// The confirmed answer comes back with code 667; pendingAddName keeps the user so
				// onEvent can pass it to addContact.
				PromptScreen confirmPrompt = new PromptScreen(this.host, this);
				confirmPrompt.showConfirm(null, Strings.getString(1082),
						false, Strings.getString(27), 667, false);
				pendingAddName = userId;
				confirmPrompt.refresh();

				return true;
		} else if(command == this.infoCmd) {
				Screen infoScreen = buildInfoScreen(userId);
				AppContext.engine.showScreen(infoScreen);
				return true;

		} else if(command == this.sendMsgCmd) {
			// The dialog type chooses the action: 1 for message and 2 for call; settings uses 6
			// under isMsnSelected() for unblocked names and 3 otherwise; 5 is for sms.
			this.currentDialog = new BuddyActionScreen(this.host, this, (short) 1, userId, name, prompt);
			screen = this.currentDialog;

		} else if(command == this.callCmd) {
			this.currentDialog = new BuddyActionScreen(this.host, this, (short) 2, userId, name, prompt);
			screen = this.currentDialog;

		} else if(command == this.settingsCmd) {
			short evCode = (short) 0;
				if(NetworkConfig.isMsnSelected()
					&& this.host.connection.cache.isBlocked(userId) == false) {
						evCode = (short) 6;
				} else {
						evCode = (short) 3;
				}
			this.currentDialog = new BuddyActionScreen(this.host, this, evCode, userId, name, prompt);
			screen = this.currentDialog;

		} else if(command == this.smsCmd) {
			this.currentDialog = new BuddyActionScreen(this.host, this, (short) 5, userId, name, prompt);
			screen = this.currentDialog;

		} else {
				if((command == this.confirmCmd)
					|| (command == this.cancelCmd)) {
					// Grants on confirmCmd and denies on cancelCmd, using refreshMode as the
					// context, then closes the request and marks the list for rebuild.
					String chatName = ChatManager.stripPrefix(userId);
					boolean grant = (command == this.confirmCmd)?true:false;
					this.host.connection.sendVisibility(chatName, grant, this.refreshMode);
					ChatManager.selectChat(userId);
					ChatManager.updateStatus(ChatManager.hasChat(null)
									|| ChatManager.countPending() > 0);
					markDirty();
					// Under isYahooSelected(), accepting someone not yet in the list goes on to the
					// add dialog.
					if ((NetworkConfig.isYahooSelected())
						&& (command == this.confirmCmd)
						&& (this.host.connection.cache.hasKey(chatName) == false)) {
						this.currentDialog = new BuddyActionScreen(this.host, this, (short) 4, chatName, chatName, prompt);
						screen = this.currentDialog;
					} else {
						refresh();
						return true;
					}
				}
		}

		if (screen != null) {
			screen.refresh();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When callUser() returns false, busy is set and a screen lists the contact details, starting
	 * from entry 1, as a title row plus a value row labeled with the value for addCommand to call.
	 * Its back key is exitCommand, which clears busy.
	 */
	private void showHistory(String screenName) {
		PhoneBookLinkScreen contactHistory = new PhoneBookLinkScreen(this.host, this, screenName);
		if(contactHistory.callUser() == false) {
			busy = true;
			String[][] details = contactHistory.getContactDetails(screenName);
			MenuScreen screen = new MenuScreen(this);
			screen.setCenterRows(false);
			screen.addItem(ItemFactory.createLabel(screen, Strings.getString(102), false, false));
			for (int j = 1; j < details.length; j = j + 1) {
				screen.addItem(ItemFactory.createTitledLabel(screen,
						details[j][0], false, true, MenuScreen.headerColor, true, false));
				ItemFactory lItem = ItemFactory.createSimple(screen, details[j][1]);
				lItem.setLabel(details[j][1]);
				screen.addItem(lItem);
			}
			screen.setBackCommand(MenuScreen.exitCommand);
			screen.addCommand(this.historyCmd);
			AppContext.engine.showScreen(screen);
		}
	}

	/**
	 * The focused item must be a TreeItem. Names not in the cache are ignored.
	 */
	public final void refreshSelected() {
		TreeItem current = (TreeItem) this.screen.getFocusedItem();
		String key = current.getSelectedName();
		int uknKey = -1;
		uknKey = this.host.connection.cache.indexOfKey(key);
		if (uknKey != -1) {
			this.showHistory(key);
		}
	}

	/**
	 * Builds the read-only info form: display name (not under isAimSelected()), id, status with
	 * its icon and note for names in the cache, then every contact detail. okCommand closes it.
	 */
	private Screen buildInfoScreen(String screenName) {
		String key = ChatManager.stripPrefix(screenName);
		int index = this.host.connection.cache.indexOfKey(key);
		MenuScreen display = PromptScreen.createInfoForm(Strings
				.getString(1030),
					null,
					MenuScreen.okCommand,
					this);
		display.setFocusedItem(null);
		display.setCenterRows(false);
		// The display name row is left out under isAimSelected(). Status and detail rows appear
		// only for names in the contact list.
		if (!NetworkConfig.isAimSelected())
			addInfoField(display, Strings
				.getString(1025),
					this.host.connection.cache.getLabel(key));
		String infoStr = NetworkConfig.isMsnSelected() ? Strings
				.getString(54) : Strings
				.getString(1024);
		addInfoField(display, infoStr, key);
		if (index != -1) {
			String status = RecordCache.describeState(
					this.host.connection.cache.isEnabled(key),
					this.host.connection.cache.getState(key));
			short iconCode = this.host.connection.cache.getDisplayCode(key);
			addInfoFieldAt(display, Strings.getString(18), status, iconCode);
			String detail = this.host.connection.cache.getNoteAt(index);
			String detailStr = RecordCache.categoryLabel(detail, this.host.connection.cache.isEnabled(key));
			addInfoField(display, Strings.getString(15), detailStr);
		}
		PhoneBookLinkScreen contactDetails = new PhoneBookLinkScreen(this.host, this, key);
		String[][] details = contactDetails.getContactDetails(key);
		for (int i = 0; i < details.length; i = i + 1) {
			addInfoField(display, details[i][0], details[i][1]);
		}

		return display;
	}

	/**
	 * -1 means no icon row.
	 */
	private void addInfoField(MenuScreen screen, String label, String value) {
		addInfoFieldAt(screen, label, value, -1);
	}

	/**
	 * Adds a title row, then, for an icon index other than -1, a blank title and the icon, then
	 * the value wrapped in the large font.
	 */
	private static void addInfoFieldAt(MenuScreen screen, String label, String value, int iconIndex) {
		screen.addItem(ItemFactory.createTitledLabel(screen, label, false, true, -1, true, false));
		screen.needsLayout = true;
		if (iconIndex != -1) {
			screen.addItem(ItemFactory
					.createTitledLabel(screen, " ", false, false, -1, false, true));
			screen.addItem(ItemFactory
					.createImageItemLayout(
					screen, iconIndex, null, 0, 1, false,
					false, true));
		}
		screen.addItems(ItemFactory.createWrapped(screen, value, ChatTextUtil
			.getLargeFont(),
			false, true, 255, false, true), true);
	}

	/**
	 * Closes the chat through ChatManager.selectChat, then drops its conversation row.
	 */
	public final void addContact(String screenName) {
		ChatManager.selectChat(screenName);
		removeContactItem(screenName, false);
	}

	private String pendingAddName;
	/**
	 * removeFirst picks the '?' key of a presence request. A found row lowers onlineCount and
	 * rewrites the title. markDirty always runs, so the next build rebuilds the branch from
	 * ChatManager.
	 */
	private void removeContactItem(String screenName,boolean removeFirst) {
		// removes a contact from the conversations list
		TreeItem branch = null;
		if(removeFirst == true) {
			branch = this.convBranch.findChild("?" + screenName);
		} else {
			branch = this.convBranch.findChild(screenName);
		}
		
		if (branch != null) {
			this.onlineCount = this.onlineCount - 1;
			String countStr = Integer.toString(this.onlineCount);
			this.convBranch.removeChild(branch);
			String label = Strings.formatString(1034,
					new String[]{countStr});
					
			this.convBranch.setText(label);
		}
		markDirty();
		screen.repaint();
	}

	/**
	 * Handles prompt answers by message code: 0 a new contact id, 666 a presence choice, 699 a new
	 * chat text, 667 delete, 674 add all, 668 logout. Any other code, or a refused answer, only
	 * redraws, and code 1 with the exit label also restores idle.
	 */
	public final void onEvent(String value, int prompt, int msgCode, boolean confirmed) {
		if (msgCode == 0) {
			if (confirmed) {
				String dispScreenName = value;
				int protocolIndex = prompt;
				// Under isMsnSelected(), the provider label for the chosen index is appended.
				// Under isYahooSelected() or isAimSelected(), an id whose domain starts with one
				// of the listed prefixes is cut to the part before '@'.
				String id = ChatTextUtil.removeSpaces(NetworkConfig.normalizeUser(dispScreenName));
				if (NetworkConfig.isMsnSelected()) {
					id = new StringBuffer().append(id).append(NetworkConfig.getProviderLabel(protocolIndex)).toString();
				}
				if(NetworkConfig.isYahooSelected()) {
					String sfx = NetworkConfig.getDomain(id);
					if(sfx.startsWith("yahoo.")) {
					id = NetworkConfig.getNameBeforeAt(id);
					}
				} else if(NetworkConfig.isAimSelected()) {
					String sfx = NetworkConfig.getDomain(id);
					if(sfx.startsWith("aol.com") || sfx.startsWith("aim.com")) {
					id = NetworkConfig.getNameBeforeAt(id);
					}
				}
				// Under isMsnSelected(), adding the user's own name (setting 101) shows strings 73
				// and 74, and a listed contact that is neither blocked nor enabled shows string
				// 50. Anything else opens a chat form for the id.
				if (NetworkConfig.isMsnSelected()
							&& (id.compareTo(NetworkConfig.getStringSetting(
									(short) 101)) == 0)) {
							MenuScreen dialog = PromptScreen.createInfoForm(Strings
								.getString(73),
										Strings
										.getString(74),
										MenuScreen.okCommand,
										this);
								AppContext.engine.showScreen(dialog);
								return;
				} else if ((NetworkConfig.isMsnSelected())
							&& (this.host.connection.cache.hasKey(id) == true)
							&& (this.host.connection.cache.isBlocked(id) == false)
							&& (this.host.connection.cache.isEnabled(id) == false)) {
							MenuScreen dialog = PromptScreen.createInfoForm(Strings
								.getString(73),
									Strings
									.getString(50),
									MenuScreen.okCommand,
									this);
							AppContext.engine.showScreen(dialog);
							return;
				} else {
						AppContext.engine.dispatch(AppContext.packFormRequest(id, id,
								false, false, false, AppContext.packCloseRequest()));
						return;
				}
			} else {
				refresh();
				return;
			}
		} else if (msgCode == 666) {
			if ((confirmed) && (value != null)) {
				int state = prompt;
				ImMidlet.instance.setPresence(state,null, true, 0, false);
				updateHeader();
				return;
			}
		} else if (msgCode == 699) {
			// The screen name comes from the focused row, so the conversation row must still hold
			// focus when the composer returns.
			String screenName = ((TreeItem) this.screen.getFocusedItem()).getSelectedName();
			if (confirmed && (value != null)) {
				ChatManager.createChat(screenName, value, this, RoomListScreen.roomStore);
				return;
			} else {
				refresh();
				return;
			}
		} else if ((confirmed == true) && (msgCode == 667)) {
			addContact(pendingAddName);
			PromptScreen.showMessage(Strings.getString(2), AlertType.CONFIRMATION, this);
			return;
		} else if ((confirmed == true) && (msgCode == 674)) {
			String[] names = ChatManager.chatList.getNames();
			if (names != null) {
				for (int cIdx = 0; cIdx < names.length; cIdx = cIdx + 1) {
					addContact(ChatManager.stripPrefix(names[cIdx]));
				}
			}
			PromptScreen.showMessage(Strings.getString(108), AlertType.CONFIRMATION, this);
			return;
		} else if ((confirmed == true) && (msgCode == 668)) {
			Log.write("OZC_MainWindow:: CommitData - mConfirmLogoutContext");
			// Only when setting 171 is nonzero and a choice was made: 1 stores 2, and any other
			// choice stores 3.
			if ((prompt != -1) && (NetworkConfig.getIntSetting((short) 171) != 0)) {
				NetworkConfig.setIntSetting((short) 171,
						prompt == 1 ? 2 : 3);
			}
			AppContext.engine.dispatch(AppContext.engine.buildQuery(false, "", ""));
			return;
			
		} else {
			if (msgCode == 1) {
				if (value.equals(MenuScreen.exitCommand.getLabel())) {
					this.idle = true;
				}
			}
			refresh();
			return;
		}
	}

	/**
	 * A nonzero errorCode shows the error screen. Context 670 is the list refresh: success applies
	 * the availability, a code starting with "6" sends a query with that code, and other codes
	 * fall through to the error screen. Context 800 saves the status text to setting 136. Contexts
	 * 675 and 676 finish a presence request.
	 */
	public final void onCallback(int errorCode, NamedItem handle, Object reason) {
		// reason must be an Integer context, and handle must be a ParsedDocument.
		int ctx = ((Integer)reason).intValue();
		ParsedDocument msg = (ParsedDocument)handle;
		if (errorCode == 0) {
			if (ctx == 670) {
				String code = msg.getFirstString();
				if (NetworkConfig.isHttpSuccess(code)) {
					ImMidlet.instance.connection.handleAvailability(msg);
					// The done message only shows after a manual refresh and when flag 155 is
					// false.
					if ((this.idle == false)
							&& (NetworkConfig.getFlag((short) 155) == false)) {
							PromptScreen.showMessage(Strings.getString(1005),
									AlertType.INFO, this);
							this.idle = true;
					}
					return;
				}

				Log.write(new StringBuffer().append("error code received while updating list ").append(code).toString());
				if (code.startsWith("6")) {
					Log.write("code starts with 6");
					AppContext.engine.dispatch(AppContext.engine.buildQuery(true,
							code, msg.getSecondString()));
					return;
				}
			} else if (ctx == 800) {
				if ((errorCode == 0) && NetworkConfig.isHttpSuccess(msg.getFirstString())) {
					Log.write(new StringBuffer().append("ProfileScreen.WvCallback - code: ").append(msg.getFirstString()).toString());
					NetworkConfig.setStringSetting((short) 136, StatusScreen.getSelectedStatus());
					StatusScreen.clearSelectedStatus();
					updateHeader();
					PromptScreen.showMessage(Strings.getString(1103),
							AlertType.CONFIRMATION, this);
					return;
				}
					PromptScreen.showMessage(Strings.getString(1105),
							AlertType.ERROR, this);
					return;
			} else if(ctx == 675 || ctx == 676) {
				if(handle != null) {
					String code = msg.getFirstString();
					// A failed code or an empty pendingName shows string 11 and leaves the request
					// row in place.
					if(!NetworkConfig.isHttpSuccess(code) || ChatTextUtil.isEmpty(pendingName)) {
						ImMidlet.showAlert(Strings.getString(11), AlertType.ERROR);
					} else {
						ChatManager.selectChat("?" + pendingName);
						removeContactItem(pendingName, true);
						ChatManager.updateStatus(ChatManager.hasChat(null)
								|| ChatManager.countPending() > 0);
						// 676, the decline path, under isYahooSelected() opens a type-1 dialog for
						// names not in the cache and shows string 1107 otherwise. Outside
						// isYahooSelected() it only redraws the contact screen.
						if(ctx != 675) {
							if(NetworkConfig.isYahooSelected()) {
								if(this.host.connection.cache.hasKey(pendingName) == false) {
									String prompt = NetworkConfig.getStringSetting((short) 108);
									this.currentDialog = new BuddyActionScreen(this.host, this.host.contactScreen, (short) 1, pendingName, pendingName, prompt, true);
									this.currentDialog.refresh();
									return;
								}
								ImMidlet.showAlert(Strings.formatString(1107,
									new String[] {pendingName}), AlertType.CONFIRMATION);
								return;
							}
							this.host.contactScreen.refresh();
							return;
						}
						// 675, the accept path: under isMsnSelected(), an unlisted name opens
						// dialog type 9. Under isYahooSelected(), an unlisted name opens the add
						// dialog, type 4, and a listed one shows string 1051.
						if(NetworkConfig.isMsnSelected() && this.host.connection.cache.hasKey(pendingName) == false) {
							String prompt = NetworkConfig.getStringSetting((short) 108);
							this.currentDialog = new BuddyActionScreen(this.host, this.host.contactScreen, (short) 9, pendingName, pendingName, prompt);
							this.currentDialog.refresh();
							return;
						}
						if(NetworkConfig.isYahooSelected()) {
							if(this.host.connection.cache.hasKey(pendingName) == false) {
								String prompt = NetworkConfig.getStringSetting((short) 108);
								this.currentDialog = new BuddyActionScreen(this.host, this.host.contactScreen, (short) 4, pendingName, "", prompt);
								this.currentDialog.refresh();
								return;
							}
							ImMidlet.showAlert(Strings.formatString(1051,
								new String[] {pendingName}), AlertType.CONFIRMATION);
							return;
						}
					}
				}
				return;
			} else {
				Log.write(new StringBuffer().append("error code received while in main window ").append(((ParsedDocument) handle).getFirstString()).toString());
				return;
			}
		}
		showError();
	}

	private boolean isHeaderSelected() {
		if (this.screen.getFocusedItem() == this.header) {
			return true;
		}
		return false;
	}

	/**
	 * A request saved by openFromArgs is dispatched once in place of drawing this window.
	 * Otherwise tabs are enabled again and ScreenBase redraws.
	 */
	public final void refresh() {
		if (this.pendingArgs != null) {
			Object[] args;
			args = this.pendingArgs;
			this.pendingArgs = null;
			AppContext.engine.dispatch(args);
			return;
		}
		ImMidlet.tabsEnabled = true;
		super.refresh();
	}
	
	public static boolean isBusy() {
		return busy;
	}
	
	/**
	 * Returns false only when the queue is empty. It applies at most five names per call, newest
	 * first: a queue [a..g] handles g, f, e, d, c and leaves [a, b]. Locks are taken queue first,
	 * then screen.lock, and screen.hidden is cleared in finally even after an exception, which
	 * still returns true.
	 */
	public final boolean isEnabled() {
		try {
			if (this.queue.size() == 0) {
				return false;
			}
			screen.hidden = true;
			synchronized(this.queue) {
				synchronized(screen.lock) {
					int limit = 4;
					int count = 0;
					
					for (int i = this.queue.size() - 1; i >= 0; i = i - 1) {
						String name = (String) this.queue.elementAt(i);
						this.updateItemState(name, (String) null);
						this.queue.removeElement(name);
						count++;
						if (count > limit) {
							break;
						}
					}
					
				}
			}
			return true;
		} catch (Exception exc) {
			return true;
		}
		finally {
			screen.hidden = false;
		}
	}

	public final void enqueue(String item) {
		// Callers add names here under the queue lock, and isEnabled removes them under the
		// same lock.
		synchronized(this.queue) {
			queue.addElement(item);
		}
	}

	/**
	 * Reads setting 169 in the form closeSession writes. "10110#Work#bob*Work*bob" gives conv
	 * true, blocked false, offline true, itemFlags {true, false}, focus Work/bob and command
	 * Work/bob. A setting under 3 characters changes nothing, and one without a '#' after position
	 * 0 clears the focus and the three flags.
	 */
	public final void parseConfig() {

		StringBuffer config = new StringBuffer(NetworkConfig.getStringSetting(
				(short) 169));
		if (config.length() < 3) {
			return;
		}
		int cutOff = config.toString().indexOf("#");
		String flags = null;
		if (cutOff > 0) {
			String itemFlags = null;
			flags = config.toString().substring(0, cutOff);
			if (cutOff + 1 < config.length()) {
				itemFlags = config.toString().substring(cutOff + 1);
				if (itemFlags.indexOf("#") > 0) {
					this.focusName = itemFlags.substring(0, itemFlags
							.indexOf("#"));
					if (itemFlags.indexOf("#") + 1 < itemFlags.length()) {
						// focusValue stops at the first '*', so the command pair that follows is
						// not part of it.
						if (itemFlags.indexOf("*") > 0) {
							this.focusValue = itemFlags.substring(itemFlags
									.indexOf("#") + 1, itemFlags.indexOf("*"));
						} else {
							this.focusValue = itemFlags.substring(itemFlags
									.indexOf("#") + 1);
						}
					} else {
						this.focusValue = "";
					}
				} else {
					this.focusName = "";
					this.focusValue = "";
				}
			}
			// The command pair is read from after the first '*' of the whole setting.
			cutOff = config.toString().indexOf("*");
			if ((cutOff > 0) && (cutOff + 1 < config.length())) {
				itemFlags = config.toString().substring(cutOff + 1);
				if (itemFlags.indexOf("*") > 0) {
					this.commandName = itemFlags.substring(0, itemFlags
							.indexOf("*"));
					if (itemFlags.indexOf("*") + 1 < itemFlags.length()) {
						this.commandValue = itemFlags.substring(itemFlags
								.indexOf("*") + 1);
					} else {
						this.commandValue = "";
					}
				} else {
					this.commandName = "";
					this.commandValue = "";
				}
			}
		} else {
			this.focusName = "";
			this.focusValue = "";
			this.convEnabled = false;
			this.blockEnabled = false;
			this.offlineEnabled = false;
			return;
		}
		int i = 0;
		int x = 0;
		// Only the first three characters set the branch flags; only '1' counts as true.
		while ((i < flags.length()) && (i < 3)) {
			switch (i) {
			case 0:
				if (flags.charAt(0) == 49) {
					this.convEnabled = true;
				} else {
					this.convEnabled = false;
				}
				break;
			case 1:
				if (flags.charAt(1) == 49) {
					this.blockEnabled = true;
				} else {
					this.blockEnabled = false;
				}
				break;
			case 2:
				if (flags.charAt(2) == 49) {
					this.offlineEnabled = true;
				} else {
					this.offlineEnabled = false;
				}
				break;
			}
			i = i + 1;
		}
		// A flags part of exactly three characters gives an empty itemFlags array; a shorter one
		// leaves itemFlags unset.
		if (flags.length() >= 3) {
			this.itemFlags = new boolean[flags.length() - 3];
			for (; (i < flags.length()) && (i >= 3); i = i + 1) {
				if (flags.charAt(i) == 49) {
					this.itemFlags[x] = true;
				} else {
					this.itemFlags[x] = false;
				}
				x = x + 1;
			}
		}
	}

	/**
	 * Stores the list state of the given network as setting 169 in the form parseConfig reads:
	 * the expanded flags of the conversations, blocked and offline branches and of each group, then
	 * '#', the focused branch key, '#', its selected row, then '*' and the same pair again for the
	 * row applyFocus scrolls to. An empty network stores nothing.
	 */
	public final void closeSession(String network) {
		if (ChatTextUtil.isEmpty(network)) {
			return;
		}
		StringBuffer state = new StringBuffer();
		state.append(this.convBranch.expanded ? '1' : '0');
		state.append(this.blockedBranch.expanded ? '1' : '0');
		state.append(this.offlineBranch.expanded ? '1' : '0');
		if (this.groupBranches != null) {
			for (int i = 0; i < this.groupBranches.length; i = i + 1) {
				state.append(this.groupBranches[i].expanded ? '1' : '0');
			}
		}
		// The key is "CONV", "BLK" or "OFFLN" for the fixed branches and the label for a group;
		// findBranchByKey maps these back.
		String key = "";
		String value = "";
		FormItem focus = this.screen.getFocusedItem();
		if (focus == this.convBranch) {
			key = "CONV";
		} else if (focus == this.blockedBranch) {
			key = "BLK";
		} else if (focus == this.offlineBranch) {
			key = "OFFLN";
		} else if (focus != null && this.indexOfGroup(focus.getLabel()) >= 0) {
			key = focus.getLabel();
		}
		// The selected row is read only when one of the branches holds focus; otherwise both stay
		// empty.
		if (key.length() > 0) {
			value = ((TreeItem) focus).getSelectedName();
		}
		state.append('#').append(key).append('#').append(value);
		state.append('*').append(key).append('*').append(value);
		NetworkConfig.setStringSettingFor((short) 169, state.toString(), network);
	}

	/**
	 * Focuses the conversations branch, rebuilt first, at its first presence request (a row whose
	 * key starts with '?'), if there is one.
	 */
	public final void showPresenceRequests() {
		this.rebuildList();
		this.screen.setFocusedItem(this.convBranch);
		// Walks the children from firstChild through nextSibling and stops at the first presence
		// request; with none, the branch keeps its current selection.
		for (TreeItem child = this.convBranch.firstChild; child != null; child = child.nextSibling) {
			if (ChatManager.isPrivateQuery(child.getLabel())) {
				this.convBranch.setSelected(child);
				return;
			}
		}
	}

	/**
	 * Maps the keys written by closeSession back to branches. An empty or unknown key gives null,
	 * and a group key needs groupBranches to be set.
	 */
	public final TreeItem findBranchByKey(String key) {
		if (ChatTextUtil.isEmpty(key)) {
			return null;
		}
		if (key.equals("CONV")) {
			return this.convBranch;
		}
		if (key.equals("BLK")) {
			return this.blockedBranch;
		}
		if (key.equals("OFFLN")) {
			return this.offlineBranch;
		}
		for (int i = 0; i < this.groupBranches.length; i = i + 1) {
			if (key.equals(this.groupBranches[i].getLabel())) {
				return this.groupBranches[i];
			}
		}
		return null;
	}

	/**
	 * Uses the values parseConfig read: it selects the saved row in the saved branch, then scrolls
	 * to the command pair's row. An empty focusName does nothing.
	 */
	public final void applyFocus() {
		if (ChatTextUtil.isEmpty(this.focusName)) {
			return;
		}
		TreeItem branch = findBranchByKey(this.focusName);
		this.screen.selectSubItem(branch, this.focusValue);
		this.screen.scrollToSubItem(this.commandName, this.commandValue);
	}
}
