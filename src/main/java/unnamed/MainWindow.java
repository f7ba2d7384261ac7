package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The contact list window holds a conversations branch, one branch per contact group, an offline
 * branch and, under isMsnSelected(), a blocked branch. Each branch label shows its row count.
 */
public final class MainWindow extends BaseScreen {

	private final int maxItems;

	public MainWindow(ImController ctl, DisplayableSource src) {
		super(ctl, src);
		Log.write(new StringBuffer().append("MAIW: Const - ").append(ctl).append(",").append(src).toString());
		screen = new ChatScreen2(this);
		screen.setTitleVisible(false);
		screen.needsLayout = true;
		screen.setLimit(1000);

		int protocol = NetworkConfig.getIntSetting((short) 154);
		int iconWidth = 0;
		short iconId = lookupIcon(protocol);
		Image validIcon = StringUtil.loadIcon(iconId);
		if (validIcon != null) {
			iconWidth = validIcon.getWidth();
		}
		this.header = IconLabelItem.create(screen, "",
				iconId, screen.getLayoutWidth() + 20, false, true);
		this.header.setText(buildTitle(iconWidth, protocol), NetworkConfig.isAimSelected());
		// Must run before the branches are created, since it sets the expanded flags they are
		// built with.
		this.parseConfig();
		this.convBranch = FormItem.create(screen, MessageResources.getMessage(1034), 0x3f0, 0x3f1, 16, "0", true, this.convEnabled ? this.convEnabled : false);
		this.convBranch.textMode = true;
		String groupName = MessageResources.getMessage(90);
		this.offlineBranch = FormItem.create(screen, MessageResources.getMessage(1036, new String[]{
				groupName
		}), 0x3f0, 0x3f1, 16, "0", false, this.offlineEnabled ? this.offlineEnabled : false);
		this.blockedBranch = FormItem.create(screen, MessageResources.getMessage(1037, new String[]{
				groupName
		}), 0x3f0, 0x3f1, 16, "0", false, this.blockEnabled ? this.blockEnabled : false);
		this.blockedCount = 0;
		screen.append(this.header);
		screen.append(this.convBranch);
		// The setting 106 value indexes networkLimits directly, so it must be within that array.
		this.maxItems = NetworkConfig.networkLimits[NetworkConfig.getIntSetting((short) 106)];
		this.chatCmd = screen.createItemCommand(28);
		this.moveCmd = screen.createItemCommand(29);
		this.viewCmd = screen.createItemCommand(1018);
		this.infoCmd = screen.createItemCommand(1030);
		this.deleteCmd = screen.createItemCommand(1081);
		this.sendMsgCmd = screen.createItemCommand(1029);
		this.callCmd = screen.createItemCommand(1054);
		// smsCmd, searchCmd, exitCmd and addAllCmd stay null unless their condition holds. Every
		// place that adds them checks the same condition.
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
		if (NetworkConfig.isAimSelected()) {
			this.addAllCmd = screen.createCommand(110);
		}
		this.logoutCmd = screen.createMenuCommand(1032);
		this.backCmd = screen.createItemCommand(48);
		// The tree is built only when the contact list has finished loading. Otherwise loaded
		// stays false and cancel is the default command, which cancels the login in commandAction.
		if (ctl.session.contactList != null && ctl.session.contactList.isAtEnd() == true) {
			this.loaded = true;
			this.offlineCount = 0;
			String screenName = ctl.session.getScreenName();
			String[] filteredGroups = StringUtil.filterNames(ctl.session.contactList.getGroupNames(), screenName);
			int groupCount = filteredGroups.length;
			this.groupBranches = new FormItem[groupCount];
			this.groupCounts = new int[groupCount];
			for (int i = 0; i < groupCount; i = i + 1) {
				String key = filteredGroups[i];
				String title = MessageResources.getMessage(1035, new String[]{
						MessageResources.getMessage(90)
				});
				boolean expanded = false;
				// itemFlags is positional: entry i restores the expanded state of the i-th
				// filtered group, and a missing entry leaves that group collapsed.
				if ((this.itemFlags != null) && (i < this.itemFlags.length) && (this.itemFlags[i] != false)) {
					expanded = this.itemFlags[i] != false ? true : false;
				}
				FormItem branch = FormItem.create(screen, title, 0x3f0, 0x3f1, 16, "0", true, expanded);
				branch.itemKey = key;
				this.groupCounts[i] = 0;
				this.groupBranches[i] = branch;
				screen.append(branch);
				this.loadGroup(key);
			}
			screen.append(this.offlineBranch);
			if (NetworkConfig.isMsnSelected()) {
				screen.append(this.blockedBranch);
			}
			this.loadContacts();
			this.setupCommands();
		}
		if (this.loaded == false) {
			screen.setDefaultCommand(ChatScreen2.cancelCmd);
		}

		// The unread indicator is on if any backlog chat has unread messages or countUnreadChats()
		// reports any.
		boolean fullyBacklogged = false;
		String[] backlogEntries = ChatManager.getChatNames();
		if (backlogEntries != null) {
			for (int i = 0; i < backlogEntries.length; i = i + 1) {
				String userId = ChatManager.stripPrefix(backlogEntries[i]);
				if (ChatManager.hasUnread(userId)) {
					fullyBacklogged = true;
				}
			}
		}
		ChatManager.updateUnreadIndicator(fullyBacklogged || ChatManager.countUnreadChats() > 0);
		ContactList.addListener(this);
	}

	private ChatScreen2 screen;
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

	private FormItem convBranch;
	private FormItem blockedBranch;
	private FormItem offlineBranch;
	private FormItem[] groupBranches;

	private int onlineCount;
	private int offlineCount;
	private int blockedCount;
	private int[] groupCounts;
	public boolean loaded = false;

	private boolean convEnabled;
	private boolean blockEnabled;
	private boolean offlineEnabled;
	private boolean[] itemFlags;
	private String focusName;
	private String focusValue;
	private String commandName;
	private String commandValue;

	private int refreshMode = 0;
	private boolean logoutPending = false;
	public BlockUserScreen currentDialog = null;

	private String pendingName;
	public Vector queue = new Vector();

	private Command confirmCmd;
	private Command cancelCmd;
	private Object[] pendingArgs = null;

	private boolean needsRefresh = true;
	private boolean idle = true;
	private static boolean busy = false;
	private boolean built = false;

	public final void setupCommands() {
		// Runs once; later calls return at once, so calling it again after a late load adds no
		// duplicate commands.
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
		screen.setDefaultCommand(ChatScreen2.confirmCmd);
		screen.setSelectCommand(ChatScreen2.selectCommand);
	}

	/**
	 * Rebuilds the group arrays with every branch collapsed and every count at zero, including the
	 * offline count. Rows are filled in afterwards by loadGroup and loadContacts.
	 */
	public final void resetGroups() {
		this.offlineCount = 0;
		String loginName = this.controller.session.getScreenName();
		String[] filteredGroups = StringUtil.filterNames(this.controller.session.contactList.getGroupNames(), loginName);
		int groupCount = filteredGroups.length;
		this.groupBranches = new FormItem[groupCount];
		this.groupCounts = new int[groupCount];
		for (int i = 0; i < groupCount; i = i + 1) {
			String key = filteredGroups[i];
			String title = MessageResources.getMessage(1035, new String[]{
					MessageResources.getMessage(90)
			});
			FormItem branch = FormItem.create(screen, title, 0x3f0, 0x3f1, 16, "0", true, false);
			branch.itemKey = key;
			this.groupCounts[i] = 0;
			this.groupBranches[i] = branch;
			screen.append(branch);
		}
		screen.append(this.offlineBranch);
		if (NetworkConfig.isMsnSelected()) {
			screen.append(this.blockedBranch);
		}
	}

	private static String buildTitle(int iconWidth, int protocol) {
		String statusLabel = "";
		Font font = StringUtil.getDefaultFont();
		if (NetworkConfig.isAimSelected()) {
			if (protocol != -1) {
				statusLabel = ContactList.getOptionLabel(protocol);
				font.stringWidth(statusLabel);
			}
			// Under isAimSelected() the title is the user name plus " - status", each given the
			// width left over. With a 176-pixel canvas and a 16-pixel icon, the name gets 156
			// pixels; if it uses 100, the status part gets 56.
			int availableWidth = UiWindowManager.getCanvasWidth() - iconWidth - 4;
			String label = Prompt.formatTemplate(1040, NetworkConfig.getStringSetting((short) 101), availableWidth, font);
			int labelWidth = font.stringWidth(label);
			String status2 = Prompt.formatTemplate(1040, new StringBuffer().append(" - ").append(statusLabel).toString(), availableWidth - labelWidth, font);
			return new StringBuffer().append(label).append(status2).toString();
		}
		String name;
		// Other networks show only a name setting: 136 under isMsnSelected(), 101 when neither
		// isYahooSelected() nor isNoneSelected(), and 140 otherwise.
		if (NetworkConfig.isMsnSelected()) {
			name = NetworkConfig.getStringSetting((short) 136);
		} else if (!NetworkConfig.isYahooSelected() && !NetworkConfig.isNoneSelected()) {
			name = NetworkConfig.getStringSetting((short) 101);
		} else {
			name = NetworkConfig.getStringSetting((short) 140);
		}
		return Prompt.formatTemplate(1040, name, UiWindowManager.getCanvasWidth() - iconWidth, font);
	}

	public final void removeItem(String screenName) {
		// removes a single contact from every branch it appears in
		FormItem branch = this.findBranchForItem(screenName);

		for (; branch != null; branch = this.findBranchForItem(screenName)) {

			FormItem item = branch.findItem(screenName);
			branch.removeSubItem(item);

			if (branch == this.offlineBranch) {
				this.offlineCount =this.offlineCount - 1;
				int i =this.offlineCount;
				String iStr = Integer.toString(i);

				String text = MessageResources.getMessage(1036, new String[]{iStr});
				
				branch.setLabel(text);

			} else if (branch == this.blockedBranch) {
				this.blockedCount = this.blockedCount - 1;
				int i =this.blockedCount;
				String iStr = Integer.toString(i);
				String text = MessageResources.getMessage(1037, new String[]{iStr});
				
				branch.setLabel(text);

			} else {
				int g = this.indexOfGroup(branch.itemKey);
				this.groupCounts[g] = this.groupCounts[g] - 1;
				int i = this.groupCounts[g];
				String iStr = Integer.toString(i);
				String text = MessageResources.getMessage(1035, new String[]{iStr});
				
				branch.setLabel(text);
			}
		}
		screen.refresh();
	}

	private boolean updateItem(String screenName, String groupKey) {
		// refreshes one contact's presence icon, label and position
		if ((groupKey == null) || (screenName == null)) {
			return false;
		}
		int gIdx = this.indexOfGroup(groupKey);
		if (gIdx < 0) {
			return false;
		}
		FormItem preferred = this.groupBranches[gIdx];
		// Only the given group, the offline branch and, under isMsnSelected(), the blocked branch
		// are searched. A row for this contact in another group is not found here, and null means
		// a new row is built.
		FormItem branch = this.findBranchContaining(screenName, preferred);

		int index = this.controller.session.contactList.findContact(screenName);
		if (index < 0) {
			return false;
		}
		String displayName = this.controller.session.contactList.getDisplayNameAt(index);
		if (StringUtil.isBlank(displayName) == true) {
			displayName = screenName;
		}
		boolean available = this.controller.session.contactList.hasPermissionAt(index);
		// A blocked or NOT_AVAILABLE contact stays available only if it already had permission,
		// isAimSelected() or isMsnSelected() holds, and the status is exactly NOT_AVAILABLE. A
		// blocked contact with any other status is shown as unavailable.
		if ((this.controller.session.contactList.isBlocked(screenName)
				|| this.controller.session.contactList.getStatusAt(index).equals("NOT_AVAILABLE"))) {
			if ((available == true)
					&& ((NetworkConfig.isAimSelected())
							|| (NetworkConfig.isMsnSelected()))
							&& (this.controller.session.contactList.getStatusAt(index)
									.equals("NOT_AVAILABLE") == true)) {
				available = true;
			} else {
				available = false;
			}
		}
		boolean blocked = this.controller.session.contactList.isBlocked(screenName);
		// Under isAimSelected() the blocked branch is never used, so blocking is ignored for
		// placement.
		if (NetworkConfig.isAimSelected()) {
			blocked = false;
		}
		String newKey = this.buildStatusKey(screenName, displayName, available).toLowerCase();

		short icon = this.controller.session.contactList.computeIconCode(screenName, index);
		FormItem branchItem;
		if (branch != null) {
			branchItem = branch.findItem(screenName);
			branchItem.setStatusIcon(icon);
			branchItem.setLabel(displayName);
		} else {
			branchItem = FormItem.create(screen, displayName, icon,
					newKey);
			branchItem.itemKey = screenName;
		}

		// The row is rebuilt in place only when it stays in the branch it is already in. Otherwise
		// it is taken out and re-added below.
		if (branch != null
				&& available == true
				&& branch == preferred
				&& ((NetworkConfig.isMsnSelected() == false)
						|| ((blocked == false) && (branch == this.offlineBranch))
						|| ((blocked == true) && (branch == this.blockedBranch)))) {
			// same branch - rebuild the row in place so the new icon shows
			branch.replaceItem(branchItem, newKey);
		} else {
			// Leaving a branch lowers that branch's count. The new key is set so that the re-added
			// row carries the new status prefix.
			if (branch != null) {
				branch.removeSubItem(branchItem);
				branchItem.key = newKey;
				if (branch == this.offlineBranch) {
					this.offlineCount = this.offlineCount - 1;
				} else if (branch == this.blockedBranch) {
					this.blockedCount = this.blockedCount - 1;
				} else {
					this.groupCounts[gIdx] = this.groupCounts[gIdx] - 1;
				}
			}

			// Placement rule: a contact that is available, and not blocked under isMsnSelected(),
			// goes to its group. A blocked contact under isMsnSelected() goes to the blocked
			// branch. Everything else goes to the offline branch.
			if (available && (!NetworkConfig.isMsnSelected() || !blocked)) {
				// Counts rise only when addSubItem reports true, so a row that is already present
				// is not counted twice.
				if (preferred.addSubItem(branchItem) == true) {
					this.groupCounts[gIdx] = this.groupCounts[gIdx] + 1;
				}
				int g = this.groupCounts[gIdx];
				String gStr = Integer.toString(g);
				String gText = MessageResources.getMessage(1035, new String[]{gStr});
					
				preferred.setLabel(gText);
				g = this.offlineCount;
				gStr = Integer.toString(g);
				gText = MessageResources.getMessage(1036, new String[]{gStr});
						
				this.offlineBranch.setLabel(gText);
				if (NetworkConfig.isMsnSelected()) {
					g = this.blockedCount;
					gStr = Integer.toString(g);
					gText = MessageResources.getMessage(1037, new String[]{gStr});
						
					this.blockedBranch.setLabel(gText);
				}

			} else if (NetworkConfig.isMsnSelected()
					&& blocked) {
				if (this.blockedBranch.addSubItem(branchItem) == true) {
					this.blockedCount = this.blockedCount + 1;
				}
				int g = this.groupCounts[gIdx];
				String gStr = Integer.toString(g);
				String gText = MessageResources.getMessage(1035, new String[]{gStr});
						
				preferred.setLabel(gText);
				g = this.offlineCount;
				gStr = Integer.toString(g);
				gText = MessageResources.getMessage(1036, new String[]{gStr});
					
				this.offlineBranch.setLabel(gText);
				g = this.blockedCount;
				gStr = Integer.toString(g);
				gText = MessageResources.getMessage(1037, new String[]{gStr});
					
				this.blockedBranch.setLabel(gText);
			} else {
				if (this.offlineBranch.addSubItem(branchItem) == true) {
					this.offlineCount = this.offlineCount + 1;
				}
				int g = this.groupCounts[gIdx];
				String gStr = Integer.toString(g);
				String gText = MessageResources.getMessage(1035, new String[]{gStr});
					
				preferred.setLabel(gText);
				g = this.offlineCount;
				gStr = Integer.toString(g);
				gText = MessageResources.getMessage(1036, new String[]{gStr});
						
				this.offlineBranch.setLabel(gText);
				if (NetworkConfig.isMsnSelected()) {
					g = this.blockedCount;
					gStr = Integer.toString(g);
					gText = MessageResources.getMessage(1037, new String[]{gStr});
						
					this.blockedBranch.setLabel(gText);
				}
			}
		}
		return true;
	}

	/**
	 * With no group given, every group the contact belongs to is updated, and the result reflects
	 * only the last one. A contact in no group returns false.
	 */
	public final boolean updateItemState(String screenName, String groupKey) {
		boolean result = false;
		if (groupKey == null) {
			String[] groups = this.controller.session.contactList.getGroupMembers(screenName);
			for (int i = 0; i < groups.length; i = i + 1) {
				result = this.updateItem(screenName, groups[i]);
			}
		} else {
			result = this.updateItem(screenName, groupKey);
		}
		return result;
	}

	private int indexOfGroup(String key) {
		if (this.groupBranches != null) {
			for (int i = 0; i < this.groupBranches.length; i = i + 1) {
				String key2 = this.groupBranches[i].itemKey;
				if ((key2 != null) && (key2.equals(key))) {
					return i;
				}
			}
		}
		return -1; // not found
	}

	private FormItem findBranchForItem(String screenName) {
		// Needs groupBranches to be set, which happens only once the list has loaded. The blocked
		// branch is searched whatever network is selected.
		for (int g = 0; g < this.groupBranches.length; g = g + 1) {
			if (this.groupBranches[g].findItem(screenName) != null) {
				return this.groupBranches[g];
			}
		}
		if (this.offlineBranch.findItem(screenName) != null) {
			return this.offlineBranch;
		}
		if (this.blockedBranch.findItem(screenName) != null) {
			return this.blockedBranch;
		}
		return null;
	}

	private FormItem findBranchContaining(String screenName, FormItem preferred) {
		if (preferred.findItem(screenName) != null) {
			return preferred;
		}
		if (this.offlineBranch.findItem(screenName) != null) {
			return this.offlineBranch;
		}
		if (NetworkConfig.isMsnSelected() && (this.blockedBranch.findItem(screenName) != null)) {
			return this.blockedBranch;
		}
		return null;
	}

	public final synchronized void markDirty() {
		this.needsRefresh = true;
	}

	public final void rebuildList() {
		// rebuilds the conversations list from ChatManager
		String[] names = ChatManager.getChatNames();
		// Only the first maxItems names are shown. Outside isMsnSelected() the names are sorted
		// first, so the kept ones are the newest. Under isMsnSelected() they keep getChatNames()
		// order.
		int count = names.length < this.maxItems ? names.length : this.maxItems;
		this.onlineCount = count;
		FormItem[] items = new FormItem[count];
		// This is all done to preserve the selection
		String prevSel = this.convBranch.getKeyText();
		FormItem selectedItem = null;

		// sort conversations by time, newest first
		if (NetworkConfig.isMsnSelected() == false) {
			String[] sort = new String[names.length];
			for (int j = 0; j < sort.length; j = j + 1) {
				// Subtracting from Long.MAX_VALUE turns a later timestamp into a smaller key, so
				// sorting the keys upward puts the newest conversation first. For example,
				// timestamps 1000 and 2000 give keys ending ...4807 and ...3807, and the 2000 one
				// comes first. As strings, this order matches numeric order only while all keys
				// have the same number of digits.
				sort[j] = String.valueOf(Long.MAX_VALUE - ChatManager.chatList.getTimestamp(names[j]));
			}
			int[] order = StringUtil.sortedOrder(sort, true);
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
			if (this.controller.session.contactList != null) {
				displayName = this.controller.session.contactList.getDisplayName(name);
			}
			
			if (this.controller.session.contactList != null) {
				items[i] = FormItem.create(screen, displayName, ChatManager.chatType(key),
						NetworkConfig.isMsnSelected() ? this.controller.session.contactList.getDisplayName(key) : String.valueOf(i));
				items[i].itemKey = key;
				if (key.equals(prevSel)) {
					selectedItem = items[i];
				}
			}
		}
		this.convBranch.clearSelection();
		this.convBranch.appendItems(items);
		if (selectedItem != null) {
			this.convBranch.selectItem(selectedItem);
		}
		this.convBranch.setLabel(MessageResources.getMessage(1034, new String[]{ Integer.toString(count)}));
			
		screen.refresh();
	}

	public final void refresh() {
		java.lang.System.gc();
		// apply any pending list change before repainting
		if (this.needsRefresh) {
			// markDirty() locks the same object, so a request arriving during the rebuild waits.
			// It then sets the flag again after it is cleared here, so it is not lost.
			synchronized (this) {
				this.rebuildList();
				this.needsRefresh = false;
			}
		}

		this.displayed = screen;
		MobileClient.updateDisplay();
	}

	private String statusKeyFor(String userId, String name) {
		// sort key so online sorts above offline/blocked statuses
		return buildStatusKey(userId, name,
				this.controller.session.contactList.hasPermission(userId));
	}

	/**
	 * The sort key is a digit (0 for available, 1 for unavailable, 2 for blocked, which overrides
	 * availability), then the name, then the user id. Available "Bob" with id "bob1" gives
	 * "0Bobbob1", which callers lower-case to "0bobbob1".
	 */
	private String buildStatusKey(String userId, String name, boolean available) {
		boolean blocked = this.controller.session.contactList.isBlocked(userId);
		int sortValue = available ? 0 : 1;
		if (blocked) {
			sortValue = 2;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(sortValue);
		buf.append(name).append(userId);
		return buf.toString();
	}

	public final void loadGroup(String key) {
		int index = this.indexOfGroup(key);
		// Unknown keys are logged and ignored.
		if (index < 0) {
			Log.write(new StringBuffer().append("List: ").append(key).append(" NOT FOUND ! ! !").toString());
			return;
		}
		FormItem branch = this.groupBranches[index];
		Vector indexes = new Vector();
		this.controller.session.contactList.fillGroupIndexes(key, indexes);
		FormItem[] items = new FormItem[indexes.size()];
		for (int i = 0; i != indexes.size(); i = i + 1) {
			int idx = ((Integer) indexes.elementAt(i)).intValue();
			String screenName = this.controller.session.contactList.getContactId(idx);
			String name = this.controller.session.contactList.getDisplayNameAt(idx);
			if (StringUtil.isBlank(name) == true) {
				name = screenName;
			}
			items[i] = FormItem.create(screen, name, this.controller.session.contactList.getIconCode(screenName),
					statusKeyFor(screenName, name).toLowerCase());
			items[i].itemKey = screenName;
		}
		// The count grows by the number appendItems reports as added.
		int added = branch.appendItems(items);
		this.groupCounts[index] = this.groupCounts[index] + added;
		String countStr = Integer.toString(this.groupCounts[index]);
		String countText = MessageResources.getMessage(1035,
				new String[]{
			countStr
				});
				
		branch.setLabel(countText);
		screen.refresh();
		branch.textMode = true;
	}

	public final void loadContacts() {
		// fills the offline branch
		Vector indexes = new Vector();
		// Fills the offline branch, then the blocked branch under isMsnSelected(). loaded is set
		// at the end even when nothing was added.
		this.controller.session.contactList.fillVisibleIndexes(indexes);
		FormItem[] items = new FormItem[indexes.size()];
		for (int i = 0; i != indexes.size(); i = i + 1) {
			int idx = ((Integer)indexes.elementAt(i)).intValue();
			String screenName = this.controller.session.contactList.getContactId(idx);
			String name = this.controller.session.contactList.getDisplayNameAt(idx);
			if(StringUtil.isBlank(name) == true) {
				name = screenName;
			}
			items[i] = FormItem.create(screen, name, this.controller.session.contactList.getIconCode(screenName), statusKeyFor(screenName, name).toLowerCase());
			items[i].itemKey = screenName;
		}

		int added = this.offlineBranch.appendItems(items);
		this.offlineCount = this.offlineCount + added;

		String scnCountStr = Integer.toString(this.offlineCount);
		String scnCountTxt = MessageResources.getMessage(1036, new String[]{scnCountStr});

		this.offlineBranch.setLabel(scnCountTxt);
		screen.refresh();
		this.offlineBranch.textMode = true;
		if (NetworkConfig.isMsnSelected()) {
			this.loadBlocked();
		}
		if (this.loaded == false) {
			this.loaded = true;
		}
	}

	private void loadBlocked() {
		Vector indexes = new Vector();
		this.controller.session.contactList.fillBlockedIndexes(indexes);
		FormItem[] items = new FormItem[indexes.size()];
		for (int i = 0; i != indexes.size(); i = i + 1) {
			int idx = ((Integer) indexes.elementAt(i)).intValue();
			String screenName = this.controller.session.contactList.getContactId(idx);
			String name = this.controller.session.contactList.getDisplayNameAt(idx);
			if (StringUtil.isBlank(name) == true) {
				name = screenName;
			}
			items[i] = FormItem.create(screen, name, this.controller.session.contactList.getIconCode(screenName), statusKeyFor(screenName, name).toLowerCase());
			items[i].itemKey = screenName;
		}
		int added = this.blockedBranch.appendItems(items);
		this.blockedCount = this.blockedCount + added;
		String scnCountStr = Integer.toString(this.blockedCount);
		String scnCountTxt = MessageResources.getMessage(1037, new String[]{scnCountStr});

		this.blockedBranch.setLabel(scnCountTxt);
		screen.refresh();
		this.blockedBranch.textMode = true;
	}

	public static short lookupIcon(int protocol) {
		short[] codes = ContactList.getOptionCodes();
		int[] languageCodes = NetworkConfig.getTransportOptions();
		int value = ImController.getLanguageCode(languageCodes, protocol);	
		// The index returned by getLanguageCode must fall within the option code array.
		return codes[value];
	}

	public final void updateHeader() {
		int oLabel = 0;
		int protocol = NetworkConfig.getIntSetting((short) 154);
		short headerCode = lookupIcon(protocol);
		Image icon = StringUtil.loadIcon(headerCode);
		if (icon != null) {
			oLabel = icon.getWidth();
		} else {
			// Without an icon, the title reserves 32 pixels, whereas the constructor reserves
			// none.
			oLabel = 32;
		}
		this.header.iconId = headerCode;
		String title = buildTitle(oLabel, protocol);
		boolean mode = NetworkConfig.isAimSelected();
		this.header.setText(title, mode);
	}

	public final Command[] buildCommands(Item item, ChatScreen2 form) {
		Vector protocol = new Vector();
		// busy means the history number list is showing, so no item commands are offered then.
		// Null is also returned for the header.
		if (busy == true) {
			return null;
		}
		if (item == this.header) {
			return null;
		}
		String screenName = ((FormItem) item).getKeyText();
		if (this.loaded) {
			int value = NetworkConfig.getIntSetting((short) 106);
			Command appCommand = this.sendMsgCmd;
			// Blocked contacts get callCmd in place of sendMsgCmd.
			if (screenName.length() > 0 && this.controller.session.contactList.isBlocked(screenName)) {
				appCommand = this.callCmd;
			}
			if (item == this.convBranch) {
				if (screenName.length() > 0) {
					protocol.addElement(this.chatCmd);
					if (ChatManager.isPrivateQuery(screenName) == false) {
						protocol.addElement(this.moveCmd);
						protocol.addElement(this.deleteCmd);
						if (NetworkConfig.isAimSelected() && ChatManager.countAllUnread() > 1) {
							protocol.addElement(this.addAllCmd);
						}
					}
					protocol.addElement(this.infoCmd);
					// The message or call command is left out only when setting 106 equals 2 and
					// the name is a known contact.
					if ((2 != value || this.controller.session.contactList.isContact(screenName) == false)) {
	                    protocol.addElement(appCommand);
	                }
				} else if (NetworkConfig.isAimSelected() && ChatManager.countAllUnread() > 1) {
					protocol.addElement(this.addAllCmd);
				}
			} else if(screenName.length() > 0){
				if(NetworkConfig.isMsnSelected() == false
					|| (item != this.offlineBranch
					&& screenName.compareTo(NetworkConfig.getStringSetting((short) 101)) != 0
					&& this.controller.session.contactList.isBlocked(screenName) == false)) {
						protocol.addElement(this.viewCmd);
				}
				protocol.addElement(this.infoCmd);
				protocol.addElement(this.settingsCmd);
				if(2 != value || this.controller.session.contactList.isContact(screenName) == false) {
						protocol.addElement(appCommand);
				}

				if (NetworkConfig.getFlag((short) 118) == false) {
					protocol.addElement(this.smsCmd);
				}

				new PhoneBookLinkScreen(this.controller, this, screenName);
				protocol.addElement(this.historyCmd);
				Command[] temp = new Command[protocol.size()];

				protocol.copyInto(temp);
			}
		}
		// Before the list has loaded, this returns an empty array.
		Command[] cmds = new Command[protocol.size()];
		protocol.copyInto(cmds);
		return cmds;
	}

	public final void commandAction(Command command, Item item, ChatScreen2 form) {
		try {
			if (command == ChatScreen2.cancelCmd) {
				// cancel the login attempt or return to the session
				if (this.loaded == false) {
					this.controller.session.cancelLogin();
					return;
				}
				else {
					this.logoutPending = false;
					MainWindow.busy = false;
					this.idle = true;
					goBack();
					return;
				}
			}

			if ((command == ChatScreen2.confirmCmd) || (command == backCmd)) {
				MobileClient.instance.dispatch(MobileClient.newShortArrayMessage((short) 0x0E,
								MobileClient.newMessageU()));
				return;
			}

			if (command == this.logoutCmd) {
				// Under isMsnSelected() with no chats, logout proceeds without a confirmation
				// prompt.
				if (hasNoAccounts()) {
					Log.write("OZC_MainWindow - logging out w/o confirmation");
					MobileClient.instance.dispatch(
							MobileClient.instance.queryAccount(false, "", ""));
					return;
				}
					
				Prompt prompt = new Prompt(this.controller, this);
				String[] chatList = ChatManager.getChatNames();
				
				String statusStr = (NetworkConfig.getIntSetting((short) 171) !=0)
							? MessageResources.getMessage(1022)
							: MessageResources.getMessage(1021);
				
				
				// A plain prompt is used when setting 171 is 0 or there are no chats; otherwise
				// the prompt has the extra entry. Both answer with context 668, handled in
				// handleResult.
				if(NetworkConfig.getIntSetting((short) 171) == 0
						|| chatList.length <= 0){
					prompt.initList(null,
							statusStr, false,
							MessageResources.getMessage(27), 668, false);
				} else {
					prompt.initEntryFull(null, statusStr, false, 
							MessageResources.getMessage(27),  668, false,
									MessageResources.getMessage(0), true, true);
				}
				prompt.goBack();
				return;
			}

			if (command == ChatScreen2.backCommand) {
				goBack();
				return;
			}

			if (command == this.addCmd) {
				Prompt addPrompt = new Prompt(this.controller, this);
				addPrompt.initEntry(0, MessageResources.getMessage(1033), "");
				addPrompt.goBack();
				return;
			}
			
			if(command == this.addAllCmd) {
				Prompt addAllPrompt = new Prompt(this.controller, this);
				addAllPrompt.initList(null, MessageResources.getMessage(109), false, 
						MessageResources.getMessage(27), 674, false);
				addAllPrompt.goBack();
				return;
			}
			
			if(command == this.exitCmd) {
				MobileClient.instance.dispatch(MobileClient.newShortMessage((short) 0x0C, MobileClient.newMessageU()));
				return;
			}

			String prompt = NetworkConfig.getStringSetting((short) 108);
			DisplayableSource ozStack = null;
			if (command == this.profileCmd) {
				ozStack = openFromArgs(MobileClient.newScreenMessage(this));
				
			} else if (command == this.searchCmd) {
				ozStack = openSearch();
				
			} else if (command == this.closeCmd) {
				MobileClient.instance.dispatch(
					MobileClient.newMessageB(MobileClient.newMessageU()));
				return;
				
			} else if (command == this.detailsCmd) {
				String key = "";
				if (this.screen.currentItem == this.convBranch) {
					key = ((FormItem) this.screen.currentItem).getKeyText();
					// Drops the leading '?' marker. A name already in the contact list is cleared
					// so the dialog starts empty.
					if (key.startsWith("?")) {
						key = key.substring(key.indexOf("?") + 1);
					}
					if (this.controller.session.contactList.findContact(key) != -1) {
						key = "";
					}
				}
					
				String formatKey = StringUtil.normalizeText(key);
	
				this.currentDialog = new BlockUserScreen(this.controller, this, (short) 4, formatKey, formatKey, prompt);
				ozStack = this.currentDialog;
				
			} else if (command == this.refreshCmd) {
				// Setting idle to false makes the presence callback for context 670 show a
				// completion alert once.
				this.idle = false;
				this.refreshMode = 1;
				this.controller.session.requestPresence(null, 670);
				goBack();
				Prompt prompt2 = new Prompt(this.controller, this);
				prompt2.initFrame(null, MessageResources.getMessage(1026),
					ChatScreen2.backCommand, this.refreshMode, false);
				prompt2.goBack();
				return;
				
			} else if (command == this.confirmCmd || (command == this.cancelCmd && isHeaderSelected() == false)) {
				Item currentSelect = this.screen.currentItem;
				String key = ((FormItem) currentSelect).getKeyText();
				if ((currentSelect != null) && (key.length() > 0)) {
					key = ChatManager.stripPrefix(key);
					// pendingName is read back by onCallback for contexts 675 and 676. confirmCmd
					// sends 675 and cancelCmd sends 676.
					this.pendingName = key;
					ChatScreen2 temp = Prompt.createForm(null, MessageResources.getMessage(1026),
							ChatScreen2.backCommand, this);
					MobileClient.instance.showScreen(temp);
					this.controller.session.sendVisibility(key, command == this.confirmCmd, command == this.confirmCmd ? 675 : 676);
					return;
				}
			} else {
				// While busy, selecting a history row calls the number stored in that row's
				// itemKey, then clears busy.
				if (((command == ChatScreen2.okCmd)
					|| (command == ChatScreen2.selectCommand)
					|| (command == List.SELECT_COMMAND)
					|| (command == this.historyCmd)) && busy) {
					String screenName = ((FormItem) this.screen.currentItem).getKeyText();
					String selected = item.itemKey;
					PhoneBookLinkScreen pbmConn = new PhoneBookLinkScreen(this.controller, this, screenName);
					pbmConn.callNumber(selected);
					busy = false;
					return;
				}

				if (form == this.screen) {
					if (isHeaderSelected() == true) {
						if ((command == ChatScreen2.okCmd)
							|| (command == ChatScreen2.selectCommand)
							|| (command == List.SELECT_COMMAND)) {
							ozStack = openFromArgs(MobileClient.newScreenMessage(this));
						}
					} else {
						Log.write("OZC_MainWindow:: ozCommandAction - retrieve current branch");
						Item currentSelect = this.screen.currentItem;
						String screenName;
						if (currentSelect != null && (currentSelect instanceof FormItem)
							&& (screenName = ((FormItem) currentSelect).getKeyText()).length() > 0) {
							Log.write(new StringBuffer().append("OZC_MainWindow:: ozCommandAction - retrieve current branch - ").append(screenName).toString());
							// A false result means no screen was opened, so this window is shown
							// again. moveCmd is excluded because it has already shown an alert or
							// a chat.
							if (!handleItemCommand(command, screenName, prompt) && command != this.moveCmd) {
								goBack();
							}
							return;
						}
					}
				}
			}

			if (ozStack != null) {
				ozStack.goBack();
				return;
			}
			goBack();
			return;
			
		} catch (Exception exc) {
			Log.write("OZC_MainWindow::commandAction", exc);
		}
		return;
	}


	public final void toggleLogout() {
		if (this.logoutPending == true) {
			this.logoutPending = false;
			ImController.ensureTimer();
			return;
		}
		this.logoutPending = true;
		ChatScreen2 temp = Prompt.buildPanel(MessageResources
				.getMessage(14), MessageResources
				.getMessage(1090),
				ChatScreen2.confirmCmd,
				ChatScreen2.cancelCmd,
				this);
		MobileClient.instance.showScreen(temp);
		return;
	}

	public final DisplayableSource openWithArgs(Object[] args) {
		String prompt = NetworkConfig.getStringSetting((short) 108);
		// args[1] is the screen name and args[2] is the user id. Under isMsnSelected(), only the
		// user part of the name is kept.
		String screenName = (String) args[1];
		String userId = (String) args[2];
		if (NetworkConfig.isMsnSelected()) {
			screenName = NetworkConfig.getUserPart(screenName);
		}
		this.currentDialog = new BlockUserScreen(this.controller, this, (short) 4, screenName, userId, prompt, args);
		this.currentDialog.goBack();
		return this.currentDialog;
		
	}

	/**
	 * True only under isMsnSelected() with no chats.
	 */
	private static boolean hasNoAccounts() {
		String[] names = ChatManager.getChatNames();
		if (NetworkConfig.isMsnSelected() && ((names == null) || (names.length <= 0))) {
			return true;
		}
		return false;
	}

	/**
	 * The arguments are held until the next goBack.
	 */
	public final DisplayableSource openFromArgs(Object[] args) {
		this.pendingArgs = args;
		DisplayableSource prompt = null;
		return prompt = ImController.instance2.createContactList(this,
				NetworkConfig.getIntSetting(
				(short) 154), 666, true, true);
	}

	private DisplayableSource openSearch() {
		StatusScreen statusScreen = new StatusScreen(ImController.instance2, this);
		statusScreen.goBack();
		return statusScreen;
	}

	private boolean handleItemCommand(Command command, String screenName, String prompt) {
		DisplayableSource screen = null;
		String key = screenName;
		String userId = ChatManager.stripPrefix(screenName);
		String name = this.controller.session.contactList.getDisplayName(userId);
		String[] groups;
		// When setting 108 is blank, the contact's first group is used instead.
		if (StringUtil.isBlank(prompt) && (groups = this.controller.session.contactList.getGroupMembers(userId)) != null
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
			|| (command == ChatScreen2.selectCommand)) {

				if(ChatManager.isPrivateQuery(key)) {
					// The accept and decline commands are made once and then reused.
					if(this.confirmCmd == null) {
						this.confirmCmd = this.screen.createMenuCommand(35);
						this.cancelCmd = this.screen.createCommand(34);
					}
					Font font = StringUtil.getLargeFont();
					String userStr = userId;
					// Names wider than the canvas less 12 pixels are wrapped before going into the
					// panel.
					if (font.stringWidth(userStr) > (UiWindowManager.getCanvasWidth()-12)) {
						userStr = ChatScreen2.wrapText(font, userStr, UiWindowManager.getCanvasWidth() - 12);
					}
					ChatScreen2 temp = Prompt.buildPanel(MessageResources.getMessage(16),
							MessageResources.getMessage(1039,
							new String[] {userStr}),
							this.confirmCmd,
							this.cancelCmd,
							this);
					MobileClient.instance.showScreen(temp);
					return true;
				} else {
					Log.write(new StringBuffer().append("OZC_MainWindow:: CommandActionItem - ").append(ChatScreen2.selectCommand).toString());
					Item item = this.screen.currentItem;
					boolean block = this.controller.session.contactList.hasPermission(userId) == false
											&& this.controller.session.contactList.isContact(userId) == true;
					boolean blocked = this.controller.session.contactList.isBlocked(userId) == true;

					// Under isMsnSelected(), chatting with a blocked or unaccepted contact goes
					// through a login message. Its fourth argument is true only when the contact
					// is unaccepted and not blocked.
					if (NetworkConfig.isMsnSelected() &&
							(item == this.convBranch || command == this.chatCmd)
							&& (blocked || block)) {
						MobileClient.instance.dispatch(
							MobileClient.newLoginMessage(userId, name,
									false, (blocked == false && block == true)?true:false , false,
											MobileClient.newMessageU()));
						return true;
					}
					if(NetworkConfig.isMsnSelected()
									&& ((item == this.offlineBranch || this.controller.session.contactList.isBlocked(userId))
									|| ((FormItem)item).getKeyText().equals(NetworkConfig.getStringSetting((short) 101)))) {
						Screen infoScreen = buildInfoScreen(userId);
						MobileClient.instance.showScreen(infoScreen);
						return true;
					}
					if((NetworkConfig.isMsnSelected() == false
							|| (item != this.offlineBranch
								&& ((FormItem)item).getKeyText().compareTo(NetworkConfig.getStringSetting((short) 101)) != 0
								&& (item != this.offlineBranch
									|| this.controller.session.contactList.isBlocked(userId) == false)))
							&& item != this.blockedBranch) {
						Log.write("OZC_MainWindow:: CommandActionItem - OZI_AppControllerIntf.mControllerInstance.setState");
						MobileClient.instance.dispatch(
							MobileClient.newLoginMessage(userId, name,
								false, false,
								false, MobileClient.newMessageU()));
						return true;
					}
				}
		} else if (command == this.moveCmd) {
			// Moving needs more entries in linkStore than this chat has messages, and at least one
			// stored message. Otherwise an error alert is shown and the caller does not go back.
			boolean hasUserData = UserLinkListScreen.linkStore.size() > ChatManager.chatList.getMessageCount(userId);
			if(hasUserData == false) {
				Prompt.showAlert(null, MessageResources.getMessage(1086), AlertType.ERROR, -2, this);
				
			} else if(ChatManager.loadMessages(userId).length < 1) {
				Prompt.showAlert(null, MessageResources.getMessage(12), AlertType.ERROR, -2, this);

			} else {
				name = this.controller.session.contactList.getDisplayName(userId);
				ChatForm.startChat(this.controller, this, userId, name, 699);
			}

		} else if(command == this.deleteCmd) {

				Prompt prompt1 = new Prompt(this.controller, this);
				prompt1.initList(null, MessageResources.getMessage(1082),
						false, MessageResources.getMessage(27), 667, false);
				// The name is kept until the prompt answers with context 667, where handleResult
				// passes it to addContact.
				pendingAddName = userId;
				prompt1.goBack();

				return true;
		} else if(command == this.infoCmd) {
				Screen infoScreen = buildInfoScreen(userId);
				MobileClient.instance.showScreen(infoScreen);
				return true;

		} else if(command == this.sendMsgCmd) {
			this.currentDialog = new BlockUserScreen(this.controller, this, (short) 1, userId, name, prompt);
			screen = this.currentDialog;

		} else if(command == this.callCmd) {
			this.currentDialog = new BlockUserScreen(this.controller, this, (short) 2, userId, name, prompt);
			screen = this.currentDialog;

		} else if(command == this.settingsCmd) {
			short evCode = (short) 0;
				// Settings use dialog type 6 for an unblocked contact under isMsnSelected(), and
				// type 3 otherwise.
				if(NetworkConfig.isMsnSelected()
					&& this.controller.session.contactList.isBlocked(userId) == false) {
						evCode = (short) 6;
				} else {
						evCode = (short) 3;
				}
			this.currentDialog = new BlockUserScreen(this.controller, this, evCode, userId, name, prompt);
			screen = this.currentDialog;

		} else if(command == this.smsCmd) {
			this.currentDialog = new BlockUserScreen(this.controller, this, (short) 5, userId, name, prompt);
			screen = this.currentDialog;

		} else {
				if((command == this.confirmCmd)
					|| (command == this.cancelCmd)) {
					String chatName = ChatManager.stripPrefix(userId);
					boolean grant = (command == this.confirmCmd)?true:false;
					this.controller.session.sendVisibility(chatName, grant, this.refreshMode);
					ChatManager.openChat(userId);
					ChatManager.updateUnreadIndicator(ChatManager.hasUnread(null)
									|| ChatManager.countUnreadChats() > 0);
					markDirty();
					// Under isAimSelected(), accepting someone not yet in the list goes on to the
					// add dialog.
					if ((NetworkConfig.isAimSelected())
						&& (command == this.confirmCmd)
						&& (this.controller.session.contactList.isContact(chatName) == false)) {
						this.currentDialog = new BlockUserScreen(this.controller, this, (short) 4, chatName, chatName, prompt);
						screen = this.currentDialog;
					} else {
						goBack();
						return true;
					}
				}
		}

		if (screen != null) {
			screen.goBack();
			return true;
		} else {
			return false;
		}
	}

	private void showHistory(String screenName) {
		PhoneBookLinkScreen contactHistory = new PhoneBookLinkScreen(this.controller, this, screenName);
		if(contactHistory.callUser() == false) {
			// busy stays set until a row is chosen or cancel is pressed. It is static, so it is
			// shared by every instance.
			busy = true;
			String[][] details = contactHistory.getContactDetails(screenName);
			ChatScreen2 screen = new ChatScreen2(this);
			screen.setTitleVisible(false);
			screen.append(FormItem.createTitle(screen, MessageResources.getMessage(102)));
			// Starts at 1, skipping the first entry of details. Each row's itemKey holds the value
			// later passed to callNumber.
			for (int j = 1; j < details.length; j = j + 1) {
				screen.append(FormItem.create(screen,
						details[j][0], false, true, ChatScreen2.DEFAULT_STYLE, true, false));
				FormItem lItem = FormItem.createLabel(screen, details[j][1]);
				lItem.itemKey = details[j][1];
				screen.append(lItem);
			}
			screen.setDefaultCommand(ChatScreen2.cancelCmd);
			screen.addCommand(this.historyCmd);
			MobileClient.instance.showScreen(screen);
		}
	}

	public final void refreshSelected() {
		FormItem current = (FormItem) this.screen.currentItem;
		String key = current.getKeyText();
		int uknKey = -1;
		uknKey = this.controller.session.contactList.findContact(key);
		// Only names found in the contact list get a history screen.
		if (uknKey != -1) {
			this.showHistory(key);
		}
	}

	private Screen buildInfoScreen(String screenName) {
		String key = ChatManager.stripPrefix(screenName);
		int index = this.controller.session.contactList.findContact(key);
		ChatScreen2 display = Prompt.buildDialog(MessageResources
				.getMessage(1030),
					null,
					ChatScreen2.okCmd,
					this);
		display.selectedIndex = -1;
		display.setTitleVisible(false);
		// The display name row is left out under isYahooSelected(). Status and detail rows appear
		// only for names in the contact list.
		if (!NetworkConfig.isYahooSelected())
			addInfoField(display, MessageResources
				.getMessage(1025),
					this.controller.session.contactList.getDisplayName(key));
		String infoStr = NetworkConfig.isMsnSelected() ? MessageResources
				.getMessage(54) : MessageResources
				.getMessage(1024);
		addInfoField(display, infoStr, key);
		if (index != -1) {
			String status = ContactList.describeStatus(
					this.controller.session.contactList.hasPermission(key),
					this.controller.session.contactList.getStatus(key));
			short iconCode = this.controller.session.contactList.getIconCode(key);
			addInfoFieldAt(display, MessageResources.getMessage(18), status, iconCode);
			String detail = this.controller.session.contactList.getDetailAt(index);
			String detailStr = ContactList.getPresenceLabel(detail, this.controller.session.contactList.hasPermission(key));
			addInfoField(display, MessageResources.getMessage(15), detailStr);
		}
		PhoneBookLinkScreen contactDetails = new PhoneBookLinkScreen(this.controller, this, key);
		String[][] details = contactDetails.getContactDetails(key);
		for (int i = 0; i < details.length; i = i + 1) {
			addInfoField(display, details[i][0], details[i][1]);
		}

		return display;
	}

	private void addInfoField(ChatScreen2 screen, String label, String value) {
		addInfoFieldAt(screen, label, value, -1);
	}

	private static void addInfoFieldAt(ChatScreen2 screen, String label, String value, int iconIndex) {
		screen.append(FormItem.create(screen, label, false, true, -1, true, false));
		screen.labelVisible = true;
		// An icon index of -1 means no icon row.
		if (iconIndex != -1) {
			screen.append(FormItem
					.create(screen, " ", false, false, -1, false, true));
			screen.append(FormItem
					.create(
					screen, iconIndex, null, 0, 1, false,
					false, true));
		}
		screen.addItem(FormItem.create(screen, value, StringUtil
			.getLargeFont(),
			false, 255, true, false, true,
			screen.getLayoutWidth(), false), true);
	}

	public final void addContact(String screenName) {
		ChatManager.openChat(screenName);
		removeContactItem(screenName, false);
	}

	private String pendingAddName;
	private void removeContactItem(String screenName,boolean removeFirst) {
		// removes a contact from the conversations list
		FormItem branch = null;
		// removeFirst looks for the row whose key has a '?' prefix.
		if(removeFirst == true) {
			branch = this.convBranch.findItem("?" + screenName);
		} else {
			branch = this.convBranch.findItem(screenName);
		}
		
		if (branch != null) {
			this.onlineCount = this.onlineCount - 1;
			String countStr = Integer.toString(this.onlineCount);
			this.convBranch.removeSubItem(branch);
			String label = MessageResources.getMessage(1034,
					new String[]{countStr});
					
			this.convBranch.setLabel(label);
		}
		// The list is marked dirty even when no row matched, so the next refresh rebuilds it.
		markDirty();
		screen.refresh();
	}

	public final void handleResult(String value, int prompt, int msgCode, boolean value2) {
		if (msgCode == 0) {
			if (value2) {
				String dispScreenName = value;
				int protocolIndex = prompt;
				// Under isMsnSelected(), the provider label for the chosen index is appended.
				// Under isAimSelected() or isYahooSelected(), an id whose domain starts with one
				// of the listed prefixes is cut to the part before '@'.
				String id = StringUtil.normalizeText(NetworkConfig.normalizeUser(dispScreenName));
				if (NetworkConfig.isMsnSelected()) {
					id = new StringBuffer().append(id).append(NetworkConfig.getProviderLabel(protocolIndex)).toString();
				}
				if(NetworkConfig.isAimSelected()) {
					String sfx = NetworkConfig.getDomain(id);
					if(sfx.startsWith("yahoo.")) {
					id = NetworkConfig.getNameBeforeAt(id);
					}
				} else if(NetworkConfig.isYahooSelected()) {
					String sfx = NetworkConfig.getDomain(id);
					if(sfx.startsWith("aol.com") || sfx.startsWith("aim.com")) {
					id = NetworkConfig.getNameBeforeAt(id);
					}
				}
				// Under isMsnSelected(), adding yourself, or an existing unblocked contact who has
				// not granted permission, shows an error dialog instead of sending.
				if (NetworkConfig.isMsnSelected()
							&& (id.compareTo(NetworkConfig.getStringSetting(
									(short) 101)) == 0)) {
							ChatScreen2 dialog = Prompt.buildDialog(MessageResources
								.getMessage(73),
										MessageResources
										.getMessage(74),
										ChatScreen2.okCmd,
										this);
								MobileClient.instance.showScreen(dialog);
								return;
				} else if ((NetworkConfig.isMsnSelected())
							&& (this.controller.session.contactList.isContact(id) == true)
							&& (this.controller.session.contactList.isBlocked(id) == false)
							&& (this.controller.session.contactList.hasPermission(id) == false)) {
							ChatScreen2 dialog = Prompt.buildDialog(MessageResources
								.getMessage(73),
									MessageResources
									.getMessage(50),
									ChatScreen2.okCmd,
									this);
							MobileClient.instance.showScreen(dialog);
							return;
				} else {
						MobileClient.instance.dispatch(MobileClient.newLoginMessage(id, id,
								false, false, false, MobileClient.newMessageU()));
						return;
				}
			} else {
				goBack();
				return;
			}
		} else if (msgCode == 666) {
			if ((value2) && (value != null)) {
				int state = prompt;
				ImController.instance2.sendPresence(state,null, true, 0, false);
				updateHeader();
				return;
			}
		} else if (msgCode == 699) {
			String screenName = ((FormItem) this.screen.currentItem).getKeyText();
			if (value2 && (value != null)) {
				ChatManager.addEntry(screenName, value, this, UserLinkListScreen.linkStore);
				return;
			} else {
				goBack();
				return;
			}
		} else if ((value2 == true) && (msgCode == 667)) {
			addContact(pendingAddName);
			Prompt.alert(MessageResources.getMessage(2), AlertType.CONFIRMATION, this);
			return;
		} else if ((value2 == true) && (msgCode == 674)) {
			String[] names = ChatManager.getChatNames();
			if (names != null) {
				for (int cIdx = 0; cIdx < names.length; cIdx = cIdx + 1) {
					addContact(ChatManager.stripPrefix(names[cIdx]));
				}
			}
			Prompt.alert(MessageResources.getMessage(108), AlertType.CONFIRMATION, this);
			return;
		} else if ((value2 == true) && (msgCode == 668)) {
			Log.write("OZC_MainWindow:: CommitData - mConfirmLogoutContext");
			// Applies only when setting 171 is already nonzero and a choice was made: choice 1
			// stores 2, and any other choice stores 3.
			if ((prompt != -1) && (NetworkConfig.getIntSetting((short) 171) != 0)) {
				NetworkConfig.setIntSetting((short) 171,
						prompt == 1 ? 2 : 3);
			}
			MobileClient.instance.dispatch(MobileClient.instance.queryAccount(false, "", ""));
			return;
			
		} else {
			if (msgCode == 1) {
				if (value.equals(ChatScreen2.cancelCmd.getLabel())) {
					this.idle = true;
				}
			}
			goBack();
			return;
		}
	}

	public final void onCallback(int errorCode, RequestHandle handle, Object reason) {
		// reason must be an Integer context, and handle must be a WvMessage.
		int ctx = ((Integer)reason).intValue();
		WvMessage msg = (WvMessage)handle;
		if (errorCode == 0) {
			if (ctx == 670) {
				String code = msg.getCode();
				if (NetworkConfig.isHttpSuccess(code)) {
					ImController.instance2.session.handlePresenceNotification(msg);
					if ((this.idle == false)
							&& (NetworkConfig.getFlag((short) 155) == false)) {
							Prompt.alert(MessageResources.getMessage(1005),
									AlertType.INFO, this);
							this.idle = true;
					}
					return;
				}

				Log.write(new StringBuffer().append("error code received while updating list ").append(code).toString());
				// Error codes beginning with "6" go back to the account query along with the code
				// and message.
				if (code.startsWith("6")) {
					Log.write("code starts with 6");
					MobileClient.instance.dispatch(MobileClient.instance.queryAccount(true,
							code, msg.getMessage()));
					return;
				}
			} else if (ctx == 800) {
				if ((errorCode == 0) && NetworkConfig.isHttpSuccess(msg.getCode())) {
					Log.write(new StringBuffer().append("ProfileScreen.WvCallback - code: ").append(msg.getCode()).toString());
					// Setting 136 is the name buildTitle shows under isMsnSelected(), so the
					// header is rebuilt right after.
					NetworkConfig.setStringSetting((short) 136, StatusScreen.getSelectedStatus());
					StatusScreen.clearSelectedStatus();
					updateHeader();
					Prompt.alert(MessageResources.getMessage(1103),
							AlertType.CONFIRMATION, this);
					return;
				}
					Prompt.alert(MessageResources.getMessage(1105),
							AlertType.ERROR, this);
					return;
			} else if(ctx == 675 || ctx == 676) {
				if(handle != null) {
					String code = msg.getCode();
					if((code == null && !NetworkConfig.isHttpSuccess(code)) || StringUtil.isBlank(pendingName)) {
						ImController.showAlert(MessageResources.getMessage(11), AlertType.ERROR);
					} else {
						ChatManager.openChat("?" + pendingName);
						removeContactItem(pendingName, true);
						ChatManager.updateUnreadIndicator(ChatManager.hasUnread(null)
								|| ChatManager.countUnreadChats() > 0);
						// Context 676 comes from cancelCmd, and 675 from confirmCmd.
						if(ctx != 675) {
							if(NetworkConfig.isAimSelected()) {
								if(this.controller.session.contactList.isContact(pendingName) == false) {
									String prompt = NetworkConfig.getStringSetting((short) 108);
									this.currentDialog = new BlockUserScreen(this.controller, this.controller.mainWindow, (short) 1, pendingName, pendingName, prompt, true);
									this.currentDialog.goBack();
									return;
								}
								ImController.showAlert(MessageResources.getMessage(1107,
									new String[] {pendingName}), AlertType.CONFIRMATION);
								return;
							}
							this.controller.mainWindow.goBack();
							return;
						}
						if(NetworkConfig.isMsnSelected() && this.controller.session.contactList.isContact(pendingName) == false) {
							String prompt = NetworkConfig.getStringSetting((short) 108);
							this.currentDialog = new BlockUserScreen(this.controller, this.controller.mainWindow, (short) 9, pendingName, pendingName, prompt);
							this.currentDialog.goBack();
							return;
						}
						if(NetworkConfig.isAimSelected()) {
							if(this.controller.session.contactList.isContact(pendingName) == false) {
								String prompt = NetworkConfig.getStringSetting((short) 108);
								this.currentDialog = new BlockUserScreen(this.controller, this.controller.mainWindow, (short) 4, pendingName, "", prompt);
								this.currentDialog.goBack();
								return;
							}
							ImController.showAlert(MessageResources.getMessage(1051,
								new String[] {pendingName}), AlertType.CONFIRMATION);
							return;
						}
					}
				}
				return;
			} else {
				Log.write(new StringBuffer().append("error code received while in main window ").append(((WvMessage) handle).getCode()).toString());
				return;
			}
		}
		// Reached for a nonzero errorCode, or for a failed context 670 response whose code does
		// not start with "6".
		finishCallback();
	}

	private boolean isHeaderSelected() {
		if (this.screen.currentItem == this.header) {
			return true;
		}
		return false;
	}

	public final void goBack() {
		// Arguments stored by openFromArgs are dispatched once in place of the normal back step.
		// Clearing them first keeps a second call from repeating the dispatch.
		if (this.pendingArgs != null) {
			Object[] args;
			args = this.pendingArgs;
			this.pendingArgs = null;
			MobileClient.instance.dispatch(args);
			return;
		}
		super.goBack();
	}
	
	public static boolean isBusy() {
		return busy;
	}
	
	public final boolean processPending() {
		try {
			// Returns false only for an empty queue. Once work is attempted it returns true, even
			// if an update throws, and the finally block always clears draining.
			if (this.queue.size() == 0) {
				return false;
			}
			screen.draining = true;
			synchronized(this.queue) {
				synchronized(screen.drainLock) {
					int limit = 4;
					int count = 0;
					
					// Drains from the newest entry backwards and stops after five names, because
					// count passes the limit of 4 on the fifth. A queue of 12 therefore takes
					// three calls: 5, 5 and 2. This locks queue, then screen.drainLock, so other
					// code taking both must use the same order.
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
			screen.draining = false;
		}
	}

	public final void enqueue(String item) {
		// Callers add names here under the queue lock, and processPending removes them under the
		// same lock.
		synchronized(this.queue) {
			queue.addElement(item);
		}
	}

	public final void parseConfig() {

		// Setting 169 is parsed as three flag digits for the conversation, blocked and offline
		// branches, then one digit per group, then '#', the focus branch key, '#', the focus
		// value, '*', the command name, '*', the command value. For example, "101#G1#x*T*v" gives
		// conversations on, blocked off, offline on, focus "G1"/"x" and command "T"/"v".
		StringBuffer config = new StringBuffer(NetworkConfig.getStringSetting(
				(short) 169));
		// A value shorter than three characters leaves every field at its default, including a
		// null focusName.
		if (config.length() < 3) {
			return;
		}
		int cutOff = config.toString().indexOf("#");
		String flags = null;
		// With no '#', or a '#' at the very start, all three branches are switched off and the
		// focus is cleared.
		if (cutOff > 0) {
			String itemFlags = null;
			flags = config.toString().substring(0, cutOff);
			if (cutOff + 1 < config.length()) {
				itemFlags = config.toString().substring(cutOff + 1);
				if (itemFlags.indexOf("#") > 0) {
					this.focusName = itemFlags.substring(0, itemFlags
							.indexOf("#"));
					if (itemFlags.indexOf("#") + 1 < itemFlags.length()) {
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
		while ((i < flags.length()) && (i < 3)) {
			switch (i) {
			case 0:
				// 49 is the character '1'; any other character means off.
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
		// Digits after the first three become itemFlags, one per group in filteredGroups order, so
		// "10110" gives [true, false]. With fewer than three digits, itemFlags stays null.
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

	public final FormItem findBranchByKey(String key) {
		// The reserved keys "CONV", "BLK" and "OFFLN" name the fixed branches. Any other key must
		// match a group key, or null is returned.
		if (StringUtil.isBlank(key)) {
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
			if (key.equals(this.groupBranches[i].itemKey)) {
				return this.groupBranches[i];
			}
		}
		return null;
	}

	public final void applyFocus() {
		// Nothing happens without a focus key, and an unmatched key passes null to focusItem.
		if (StringUtil.isBlank(this.focusName)) {
			return;
		}
		FormItem branch = findBranchByKey(this.focusName);
		this.screen.focusItem(branch, this.focusValue);
		this.screen.setTitle(this.commandName, this.commandValue);
	}
}
