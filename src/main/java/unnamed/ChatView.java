/*
 * Builds and maintains the main list screen of a messaging client: a header row for the selected
 * server, a group of stored chats, one group of buddy rows per account, an unread group and, when
 * Config.hasBlockedGroup() holds, a blocked group. Buddy rows are placed by updateChat from
 * buddy-list state, and each group header shows a count held in groupCounts, unreadCount,
 * blockedCount or visibleCount, which must change together with that group's children. Callers
 * queue names with queueLine for beginRun to refresh in batches, or call markDirty so the next
 * prepareScene rebuilds the chat group. Commands arrive through onCommand, which routes row
 * commands to handleItemCommand and opens forms or prompts whose results come back through onEvent
 * and onMessage under numeric codes such as 666, 667, 668, 670, 675, 676 and 699.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Contains the list of chats.
 */
public final class ChatView extends BaseScreen {

	/**
	 * Action code passed to sendStatus when a request is answered in handleItemCommand;
	 * prepareScene resets it to 0 and the new-chat command sets it to 1.
	 */
	private int pendingAction = 0;

	/**
	 * Set when the delete-chat prompt is shown, so the next OK or select in onCommand calls
	 * accountActions.confirmRemove instead of acting on the row. Static, so it is shared by every
	 * instance.
	 */
	private static boolean confirmDelete = false;

	/**
	 * True while the options menu from showOptions is open; getCommands then offers no row
	 * commands and onCommand treats the next OK or select as an option choice. BACK clears it.
	 */
	private static boolean menuOpen = false;

	/**
	 * Shared helper that is rebound to a screen name with bind before each use; the constructor
	 * replaces it, so the most recently built view owns it.
	 */
	private static AccountActions accountActions = null;

	/**
	 * Maximum number of chats shown, read from Config.listSizes at the index given by Config int
	 * 106.
	 */
	private final int listLimit;

	/**
	 * Set by markDirty and cleared by prepareScene after rebuildChatList; it starts true so the
	 * first prepareScene fills the chat group.
	 */
	private boolean needsRefresh = true;

	/**
	 * Set by BACK and cleared by the new-chat command; while true, a finished list update does not
	 * show its info message.
	 */
	private boolean returning;

	/** Request dispatched by the next refreshView instead of showing this view. */
	private Object[] pendingArgs = null;

	/**
	 * Screen name awaiting the delete confirmation with code 667, consumed by onEvent.
	 */
	private String pendingDelete;
	/**
	 * Screen name whose request answer (675 or 676) is in flight; onMessage uses it to remove the
	 * request entry.
	 */
	private String pendingName;
	private MenuScreen menu;
	private ListItem headerItem;
	private FormItem chatsGroup;
	private FormItem unreadGroup;
	private FormItem blockedGroup;
	/**
	 * Per-account groups in display order; groupCounts holds the matching counts at the same
	 * index, so both arrays are replaced together.
	 */
	private FormItem[] accountGroups;
	// Commands...
	private Command addCommand;

	private Command composeCommand;

	private Command extraCommand;

	private Command renameCommand;

	private Command clearCommand;

	private Command clearAlertCommand;

	private Command forwardCommand;

	private Command saveCommand;

	private Command moveCommand;

	private Command replyCommand;

	private Command deleteChatCommand;

	private Command optionsCommand;

	private Command deleteCommand;
	private Command openCommand;
	private Command exportCommand;

	private Command newChatCommand;
	private Command logoutCommand;

	private Command yesCommand;
	private Command noCommand;

	private Command connectCommand;
	private Command accountCommand;
	private Command addContactCommand;

	private Command prefsCommand;

	private Command infoCommand;

	/**
	 * Index i counts the rows of accountGroups[i] and is shown in that group's header.
	 */
	private int[] groupCounts;

	/**
	 * Counts shown in the headers of unreadGroup, blockedGroup and chatsGroup; each is decremented
	 * when a row leaves its group.
	 */
	private int unreadCount;
	private int blockedCount;
	private int visibleCount;
	/**
	 * Records that toggleMenu has already shown the exit prompt; a second toggleMenu call then
	 * exits the midlet.
	 */
	private boolean menuToggled = false;

	/**
	 * Builds the header label fitted to the screen width minus the icon width. With Yahoo, the
	 * name of selectedServer (skipped when it is -1) follows " - " and its width is also
	 * subtracted: a 240-pixel screen, a 32-pixel icon and a 60-pixel server name leave 148 pixels
	 * for string 101. Otherwise the label is string 138, 142 or 101, depending on configuration.
	 */
	private static String headerText(int iconWidth, int selectedServer) {
		String modes;
		int modesWidth = 0;
		String contactsText = "";

		Font ft = StringUtil.headerFont();
		// Fit the name into the width left beside the icon.
		if (Config.isYahoo()) {
			if (selectedServer != -1) {
				contactsText = SessionUtils.serverName(selectedServer);
				modesWidth = ft.stringWidth(contactsText);
			}
			modes = PromptScreen.fitText(
				1040, Config.getString((short) 101),
				Registry.screenWidth()
					- iconWidth
					- modesWidth
					- 0,
				ft);
			// When selectedServer is -1, the result still ends with the separator followed by an
			// empty server name.
			return modes + " - " + contactsText;
		} else {
			String name;

			if (Config.hasBlockedGroup()) {
				name = Config.getString((short) 138);
			} else if (Config.isAim()) {
				name = Config.getString((short) 142);
			} else {
				name = Config.getString((short) 101);
			}
			modes = PromptScreen.fitText(
				1040, name,
				Registry.screenWidth() - iconWidth - 0,
				ft);

			return modes;
		}
	}

	/**
	 * Takes each element's toString() as a screen name and removes its rows through markRead.
	 */
	public final void addMessages(Vector vIM) {
		Object logmsg;
		int count = vIM.size();
		for (int va = 0; va < count; va++) {
			logmsg = vIM.elementAt(va);
			markRead(logmsg.toString());
		}
	}

	/**
	 * Removes every row named item: findItem is repeated until it returns null, so a name held by
	 * several groups is removed from each. Each removal decrements that group's counter and
	 * rewrites its header.
	 */
	public final void markRead(String item) {
		String key = item;
		FormItem fiter = findItem(key);
		FormItem dost = null;
		while (fiter != null) {
			dost = fiter.findChildByName(key);
			fiter.removeChild(dost);
			if (fiter == unreadGroup) {
				unreadCount--;
				fiter.setTextAndNotify(Messages.format(1035, new String[] { Integer.toString(unreadCount) }));
			} else if (fiter == blockedGroup) {
				blockedCount--;
				fiter.setTextAndNotify(Messages.format(1036, new String[] { Integer.toString(blockedCount) }));
			} else {
				// Any other group is an account group, found by its label; its index selects the
				// counter in groupCounts.
				int test = indexOfAccount(((Widget) fiter).label);

				groupCounts[test]--;
				if (!Config.isAim() && !Config.hidesAccountNames()) {
					fiter.setTextAndNotify(Messages.format(92, new String[] { ((Widget) fiter).label, Integer.toString(groupCounts[test]) }));
				} else {
					fiter.setTextAndNotify(Messages.format(1034, new String[] { Integer.toString(groupCounts[test]) }));
				}
			}
			fiter = findItem(key);
		}
		// The menu is refreshed once, after all removals.
		menu.refresh();
	}

	/**
	 * Places one buddy's row for one account from the buddy list. Returns false when the name or
	 * account is null, the account has no group or the buddy is unknown. It finds the row's
	 * current group, updates or creates the row, then either re-sorts it in place or moves it to
	 * its target group, keeping counters and headers in step.
	 */
	private boolean updateChat(String name, String account) {
		if (account == null || name == null)
			return false;

		FormItem fgroup = null;
		FormItem gomin = null;
		FormItem ff = null;
		int idx = indexOfAccount(account);
		if (idx < 0)
			return false;

		fgroup = accountGroups[idx];
		ff = findGroup(name, fgroup);
		String desc;
		boolean fff = false;
		// hearvit is the buddy's index in the buddy list; the later lookups use it or the name.
		int hearvit = midlet.session.buddyList.indexOf(name);
		if (hearvit < 0)
			return false;
		desc = midlet.session.buddyList.displayName(hearvit);
		if (StringUtil.isEmpty(desc))
			desc = name;
		// fff decides whether the row belongs in the account group. A blocked or NOT_AVAILABLE
		// buddy keeps it only when already in a group, Yahoo or the blocked group is configured,
		// and the status is NOT_AVAILABLE; a blocked buddy with any other status ends with false.
		fff = midlet.session.buddyList.isInGroup(hearvit);
		if (midlet.session.buddyList.isBlocked(name) || midlet.session.buddyList.status(hearvit).equals("NOT_AVAILABLE")) {
			if (fff && ((Config.isYahoo() || Config.hasBlockedGroup()) && midlet.session.buddyList.status(hearvit).equals("NOT_AVAILABLE")))
				fff = true;
			else
				fff = false;
		}
		boolean blocked_user = midlet.session.buddyList.isBlocked(name);
		// Under Yahoo no row is routed to the blocked group.
		if (Config.isYahoo())
			blocked_user = false;
		// fff is passed to buildKey as its pending flag, so prefix 0 marks a row for the account
		// group, 1 one that is not, and 2 a blocked buddy: bob shown as Bob with fff true gives
		// 0bobbob.
		String fromvit = buildKey(name, desc, fff).toLowerCase();
		short icon = midlet.session.buddyList.buddyIcon(name, hearvit);
		// An existing row is reused with its icon and text refreshed; a new row gets the screen
		// name as label so findChildByName can locate it later.
		if (ff != null) {
			gomin = ff.findChildByName(name);
			gomin.setImageId(icon);
			gomin.setTextAndNotify(desc);
		} else {
			gomin = FormItem.create(menu, desc, icon, fromvit);
			((Widget) gomin).label = name;
		}
		// The row is only re-sorted under its new key when it already sits in the account group,
		// still belongs there and the clause on the blocked group also holds.
		if (ff != null && fff && ff == fgroup
				&& (!Config.hasBlockedGroup() || !blocked_user && ff == unreadGroup || blocked_user && ff == blockedGroup)) {
			ff.moveChild(gomin, fromvit);
		} else {
			// Otherwise the row leaves its old group first, and that group's counter drops by one.
			if (ff != null) {
				ff.removeChild(gomin);
				// The new key is set before the row is re-added, so it sorts by that key in the
				// target group.
				gomin.sortKey = fromvit;
				if (ff == unreadGroup)
					unreadCount--;
				else if (ff == blockedGroup)
					blockedCount--;
				else
					groupCounts[idx]--;
			}
			// Target choice: the account group when fff holds and, under blocked-group
			// configuration, the buddy is not blocked; the blocked group for a blocked buddy under
			// that configuration; the unread group otherwise.
			if (fff && (!Config.hasBlockedGroup() || !blocked_user)) {
				// Counters grow only when addChild reports that the row was added.
				if (fgroup.addChild(gomin)) {
					groupCounts[idx]++;
				}
				if (!Config.isAim() && !Config.hidesAccountNames())
					fgroup.setTextAndNotify(Messages.format(92, new String[] { account, Integer.toString(groupCounts[idx]) }));
				else
					fgroup.setTextAndNotify(Messages.format(1034, new String[] { Integer.toString(groupCounts[idx]) }));
				// All group headers are rewritten, because the row may have left any of them.
				unreadGroup.setTextAndNotify(Messages.format(1035, new String[] { Integer.toString(unreadCount) }));
				if (Config.hasBlockedGroup())
					blockedGroup.setTextAndNotify(Messages.format(1036, new String[] { Integer.toString(blockedCount) }));
			} else if (Config.hasBlockedGroup() && blocked_user) {
				if (blockedGroup.addChild(gomin)) {
					blockedCount++;
				}
				if (!Config.isAim() && !Config.hidesAccountNames())
					fgroup.setTextAndNotify(Messages.format(92, new String[] { account, Integer.toString(groupCounts[idx]) }));
				else
					fgroup.setTextAndNotify(Messages.format(1034, new String[] { Integer.toString(groupCounts[idx]) }));
				unreadGroup.setTextAndNotify(Messages.format(1035, new String[] { Integer.toString(unreadCount) }));
				blockedGroup.setTextAndNotify(Messages.format(1036, new String[] { Integer.toString(blockedCount) }));
			} else {
				if (unreadGroup.addChild(gomin)) {
					unreadCount++;
				}
				if (!Config.isAim() && !Config.hidesAccountNames())
					fgroup.setTextAndNotify(Messages.format(92, new String[] { account, Integer.toString(groupCounts[idx]) }));
				else
					fgroup.setTextAndNotify(Messages.format(1034, new String[] { Integer.toString(groupCounts[idx]) }));
				unreadGroup.setTextAndNotify(Messages.format(1035, new String[] { Integer.toString(unreadCount) }));
				if (Config.hasBlockedGroup())
					blockedGroup.setTextAndNotify(Messages.format(1036, new String[] { Integer.toString(blockedCount) }));
			}
		}
		return true;
	}

	/**
	 * With a null account the row is refreshed in every account that accountsOf lists; the result
	 * is that of the last account, not a combination.
	 */
	public final boolean refreshChat(String name, String account) {
		boolean fff = false;
		if (account == null) {
			String accounts[] = midlet.session.buddyList.accountsOf(name);
			for (int i = 0; i < accounts.length; ++i) {
				fff = updateChat(name, accounts[i]);
			}
		} else
			fff = updateChat(name, account);
		return fff;
	}

	/**
	 * Linear search by group label; -1 when no group matches.
	 */
	private int indexOfAccount(String account) {
		for (int i = 0; i < accountGroups.length; i++)
			if (((Widget) accountGroups[i]).label.equals(account))
				return i;
		return -1;
	}

	/**
	 * Returns the first group holding a row named name, searching account groups, then unread,
	 * then blocked; unlike findGroup it checks the blocked group whatever the configuration.
	 */
	private FormItem findItem(String name) {
		for (int i = 0; i < accountGroups.length; i++)
			if (accountGroups[i].findChildByName(name) != null)
				return accountGroups[i];
		if (unreadGroup.findChildByName(name) != null)
			return unreadGroup;
		else if (blockedGroup.findChildByName(name) != null)
			return blockedGroup;
		return null;
	}

	/**
	 * Like findItem, but among the account groups checks only fgroup, and checks the blocked group
	 * only when Config.hasBlockedGroup() holds.
	 */
	private FormItem findGroup(String name, FormItem fgroup) {
		if (fgroup.findChildByName(name) != null)
			return fgroup;
		else if (unreadGroup.findChildByName(name) != null)
			return unreadGroup;
		else if (Config.hasBlockedGroup())
			if (blockedGroup.findChildByName(name) != null)
				return blockedGroup;
		return null;
	}

	/**
	 * Synchronized on this, the monitor prepareScene holds while rebuilding, so a mark made during
	 * a rebuild lands after needsRefresh is reset and is not lost.
	 */
	public synchronized final void markDirty() {
		needsRefresh = true;
	}

	/**
	 * Replaces every row of chatsGroup with the first listLimit stored chats in sorted order,
	 * keeps the previous selection when that chat is still shown, and rewrites the header count.
	 */
	public final void rebuildChatList() {
		String[] records = Chat.names();
		// visibleCount is the smaller of the stored chat count and listLimit: with 12 chats and a
		// limit of 10, only the first 10 sorted chats are shown.
		int visibleCount = (records.length < listLimit) ? records.length
				: listLimit;

		this.visibleCount = visibleCount;
		FormItem[] smajlii = new FormItem[visibleCount];
		String oldScreen = chatsGroup.getText();
		FormItem oldItem = null;
		String[] pp = new String[records.length];
		String[] newRecords;

		// With the blocked group configured, chats are ordered by the display name of their screen
		// names; otherwise by their stored timestamps.
		if (Config.hasBlockedGroup()) {
			String[] omg = new String[records.length];
			for (int i = 0; i < omg.length; i++) {
				String zzz = records[i];
				String wwe = midlet.session.buddyList.displayNameOf(Chat.screenNameOf(zzz));
				omg[i] = wwe;
			}
			int[] order = StringUtil.sortIndices(omg, true);
			for (int i = 0; i < order.length; i++)
				pp[i] = records[order[i]];
			newRecords = pp;
		} else {
			String[] spk = new String[records.length];
			for (int i = 0; i < spk.length; i++)
				spk[i] = String.valueOf(Long.MAX_VALUE - Chat.store.timestampOf(records[i]));

			int[] numv = StringUtil.sortIndices(spk, true);
			for (int i = 0; i < numv.length; i++)
				pp[i] = records[numv[i]];
			newRecords = pp;
		}

		for (int dd = 0; dd < visibleCount; ++dd) {
			String guy = newRecords[dd];
			// Each row's sort key is its position in the sorted order, and its label is the stored
			// chat name, which request entries prefix with ?.
			smajlii[dd] = FormItem.create(menu,
					midlet.session.buddyList.displayNameOf(Chat.screenNameOf(guy)),
					Chat.iconOf(guy), String.valueOf(dd));
			((Widget) smajlii[dd]).label = guy;
			// oldScreen, read from the group before it is cleared, is compared with each chat name
			// to restore the selection.
			if (guy.equals(oldScreen))
				oldItem = smajlii[dd];
		}
		// The group is cleared and refilled as a whole, so its count comes only from visibleCount.
		chatsGroup.clear();
		chatsGroup.addChildren(smajlii);
		if (oldItem != null)
			chatsGroup.select(oldItem);

		chatsGroup.setTextAndNotify(Messages.format(1033, new String[] { Integer.toString(visibleCount) }));
		menu.refresh();
	}

	/**
	 * Runs before the view is shown: it resets pendingAction, rebuilds the chat group only when
	 * marked dirty, and makes the menu the current scene.
	 */
	public final void prepareScene() {
		System.gc();
		pendingAction = 0;
		if (needsRefresh) {
			synchronized (this) {
				rebuildChatList();
				needsRefresh = false;
			}
		}
		scene = menu;
		ThreadedMidletApp.refreshDisplay();
	}

	/**
	 * Sort key for a buddy row, using the buddy's pending state as the prefix flag.
	 */
	private String chatKey(String screenName, String fn) {
		return buildKey(screenName, fn, midlet.session.buddyList.isPending(screenName));
	}

	/**
	 * The key is a one-digit rank followed by display name and screen name: 2 for a blocked name,
	 * else 0 when pending is true, else 1, so blocked wins over pending. Callers lowercase it.
	 */
	private String buildKey(String screenName, String fn, boolean pending) {
		boolean fromvit = midlet.session.buddyList
				.isBlocked(screenName);
		int gardentvit = 1;
		if (pending)
			gardentvit = 0;
		if (fromvit)
			gardentvit = 2;
		StringBuffer buf = new StringBuffer();
		buf.append(gardentvit);
		buf.append(fn).append(screenName);
		return buf.toString();
	}

	/**
	 * Drops the account's group from the menu and from both parallel arrays, keeping the order of
	 * the rest. The new arrays are one shorter, so the account is expected to be present exactly
	 * once.
	 */
	public final void removeAccount(String account) {
		FormItem oldGroups[] = accountGroups;
		int oldCounts[] = groupCounts;
		FormItem newGroups[] = new FormItem[accountGroups.length - 1];
		int newCounts[] = new int[groupCounts.length - 1];
		int newIdx = 0;
		for (int i = 0; i < oldGroups.length; i++) {
			if (!((Widget) oldGroups[i]).label.equals(account)) {
				newCounts[newIdx] = oldCounts[i];
				newGroups[newIdx++] = oldGroups[i];
			} else {
				menu.remove(oldGroups[i]);
			}
		}
		groupCounts = newCounts;
		accountGroups = newGroups;
		menu.refresh();
	}

	/** Add the specified account to the chatview.
	 * It is added into the list before the first other account whose
	 * name is alphabetically later, or after all of the other
	 * accounts if its name is alphabetically greatest.
	 */
	public final void addAccount(String account) {

		// The session user's own group is matched before the alphabetical test, so an inserted
		// group never goes ahead of it.
		String guy = midlet.session.userName();
		FormItem oldGroups[] = accountGroups;
		int oldCounts[] = groupCounts;
		FormItem newGroups[] = new FormItem[accountGroups.length + 1];
		int newCounts[] = new int[groupCounts.length + 1];

		// Set once the new group has been inserted; the remaining old groups are then copied
		// unchanged.
		boolean HC_HACK = false;
		// The header shows placeholder string 91 in place of a count until buddies are loaded.
		String newline = (!Config.isAim() && !Config.hidesAccountNames()) ? Messages.format(92, new String[] { account, Messages.get(91) }) : Messages.format(1034, new String[] { Messages.get(91) });

		// Merge loop: r walks the new arrays and e the old ones, and e advances only when an old
		// group is copied. Adding c to [me, b, d] copies me and b, inserts c before d, then copies
		// d, giving [me, b, c, d].
		for (int r = 0, e = 0; r < newGroups.length; ++r) {
			// Reaching the end of the old groups means no later name was found, so the group goes
			// last, just before unreadGroup.
			if (e == oldGroups.length) {
				FormItem newGroup = FormItem.createGroup(menu, newline,
						133120, 133376, "0", true, false);
				((Widget) newGroup).label = account;
				menu.insertBefore(newGroup, unreadGroup);
				newGroups[r] = newGroup;
				newCounts[r] = 0;
			} else if (!HC_HACK &&
					((Widget) oldGroups[e]).label
							.equals(guy)) {
				newCounts[r] = oldCounts[e];
				newGroups[r] = oldGroups[e++];
			} else if (!HC_HACK
					&& ((Widget) oldGroups[e]).label
							.toLowerCase().compareTo(
									account.toLowerCase()) > 0) {
				FormItem newGroup = FormItem.createGroup(menu, newline,
						133120, 133376, "0", true, false);
				((Widget) newGroup).label = account;
				menu.insertBefore(newGroup, oldGroups[e]);
				newGroups[r] = newGroup;
				newCounts[r] = 0;
				HC_HACK = true;
			} else {
				newCounts[r] = oldCounts[e];
				newGroups[r] = oldGroups[e++];
			}
		}
		groupCounts = newCounts;
		accountGroups = newGroups;
		menu.refresh();
	}

	/**
	 * Adds a row for each buddy index collectGroup returns for the account, keyed by chatKey, and
	 * adds to that account's counter the number of rows addChildren reports. Does nothing for an
	 * account without a group.
	 */
	public final void loadAccountBuddies(String account) {
		int index = indexOfAccount(account);
		if (index < 0)
			return;
		FormItem group = accountGroups[index];
		Vector vFriend = new Vector();
		midlet.session.buddyList.collectGroup(account,
				vFriend);
		FormItem friendItems[] = new FormItem[vFriend.size()];
		for (int i = 0; i != vFriend.size(); i++) {
			int friend = ((Integer) vFriend.elementAt(i)).intValue();
			String name = midlet.session.buddyList.screenName(friend);
			String fn = midlet.session.buddyList
					.displayName(friend);
			// The display name falls back to the screen name when empty.
			if (StringUtil.isEmpty(fn))
				fn = name;
			friendItems[i] = FormItem.create(menu, fn, midlet.session.buddyList.statusIcon(name),
					chatKey(name, fn).toLowerCase());
			((Widget) friendItems[i]).label = name;
		}
		groupCounts[index] = groupCounts[index] + group.addChildren(friendItems);
		if (!Config.isAim() && !Config.hidesAccountNames()) {
			group
			.setTextAndNotify(Messages.format(92, new String[] { account, Integer.toString(groupCounts[index]) }));
		} else {
			group.setTextAndNotify(Messages.format(1034, new String[] { Integer.toString(groupCounts[index]) }));
		}
		menu.refresh();
	}

	/**
	 * Fills the unread group of the chat list.
	 */
	private void loadUnread() {
		// Buddies from collectUngrouped become rows of unreadGroup; unreadCount grows by the
		// number addChildren reports, and the blocked group is filled in the same pass when
		// configured.
		Vector vGroups = new Vector();
		midlet.session.buddyList.collectUngrouped(vGroups);

		FormItem friendItems[] = new FormItem[vGroups.size()];
		for (int i = 0; i != vGroups.size(); i++) {
			int friend = ((Integer) vGroups.elementAt(i)).intValue();
			String name = midlet.session.buddyList.screenName(friend);
			String fn = midlet.session.buddyList.displayName(friend);
			if (StringUtil.isEmpty(fn))
				fn = name;
			friendItems[i] = FormItem.create(menu, fn, midlet.session.buddyList.statusIcon(name),
					chatKey(name, fn).toLowerCase());
			((Widget) friendItems[i]).label = name;
		}
		unreadCount += unreadGroup.addChildren(friendItems);
		unreadGroup.setTextAndNotify(Messages.format(1035, new String[] { Integer.toString(unreadCount) }));
		if (Config.hasBlockedGroup())
			loadBlocked();
		menu.refresh();
	}

	/**
	 * Fills blockedGroup from collectBlocked the same way; it is called only from loadUnread,
	 * under blocked-group configuration.
	 */
	private void loadBlocked() {
		Vector vmember = new Vector();
		midlet.session.buddyList.collectBlocked(vmember);

		FormItem blockedItems[] = new FormItem[vmember.size()];
		for (int i = 0; i != vmember.size(); i++) {
			int friend = ((Integer) vmember.elementAt(i)).intValue();
			String name = midlet.session.buddyList.screenName(friend);
			String fn = midlet.session.buddyList.displayName(friend);
			if (StringUtil.isEmpty(fn))
				fn = name;
			blockedItems[i] = FormItem.create(menu, fn, midlet.session.buddyList.statusIcon(name),
					chatKey(name, fn).toLowerCase());
			((Widget) blockedItems[i]).label = name;
		}
		blockedCount += blockedGroup.addChildren(blockedItems);
		blockedGroup.setTextAndNotify(Messages.format(1036, new String[] { Integer.toString(blockedCount) }));
	}

	/**
	 * Finds the server id's position in Config.serverIds and returns the icon at the same position
	 * in SessionUtils.serverIcons, so the two arrays must be parallel.
	 */
	public static short iconFor(int selectedServer) {
		int avit[] = Config.serverIds();
		return SessionUtils.serverIcons()[MainController.indexOf(avit, selectedServer)];
	}

	/**
	 * Reloads the header from the server id in Config int 7: the icon's width, or 32 when the icon
	 * cannot be loaded, sets the room left for the text, and the server settings are applied last.
	 */
	public final void updateHeader() {
		int selectedServer;
		short icon;
		Image image;
		int width;
		if ((image = StringUtil.loadIcon(icon = iconFor(selectedServer = Config.getInt((short) 7)))) != null) {
			width = image.getWidth();
		} else {
			width = 32;
		}
		headerItem.iconId = icon;
		String text = headerText(width, selectedServer);
		boolean yahoo = Config.isYahoo();
		headerItem.setText(text, yahoo);
		Config.applyServer(selectedServer);
	}

	/**
	 * Stores args so the next refreshView dispatches them instead of showing this view, then opens
	 * server navigation, whose result returns to onEvent with code 666.
	 */
	public final AppCallback buildConnectForm(Object[] args) {
		pendingArgs = args;
		return MainController.instance.navigate(this, Config.getInt((short) 7), 666, true, true);
	}

	/**
	 * Runs a command on the row named screenName and returns true when it has shown or started
	 * another screen; false makes onCommand refresh this view. The raw name is kept for
	 * Chat.isRequest while the rest uses the name from Chat.screenNameOf, and an empty account
	 * falls back to the first account listing the buddy.
	 */
	private boolean handleItemCommand(Command cmd, String screenName, String do_they_owe_me_money) {
		AppCallback sce = null;
		String fn = "";
		String mousaka = screenName;
		screenName = Chat.screenNameOf(screenName);
		fn = midlet.session.buddyList.displayNameOf(screenName);
		String tursas[];
		if (StringUtil.isEmpty(do_they_owe_me_money)
				&& (tursas = midlet.session.buddyList.accountsOf(screenName)) != null && tursas.length > 0)
			do_they_owe_me_money = tursas[0];

		if (cmd == clearAlertCommand) {
			accountActions.bind(midlet, this,
					screenName);
			accountActions.refreshView();
			return true;
		} else if (cmd == deleteChatCommand) {
			// confirmDelete makes the OK of this prompt reach confirmRemove in onCommand.
			confirmDelete = true;
			accountActions.bind(midlet, this,
					screenName);

			String msg = Messages.format(107, new String[] { screenName, accountActions.describe(screenName) });
			MenuScreen screen = PromptScreen.buildPrompt(Messages.get(106), msg, MenuScreen.OK, MenuScreen.BACK, this);
			ThreadedMidletApp.instance.showScreen((Screen_) screen);
			return true;
		} else if (cmd == optionsCommand) {
			showOptions(screenName);
			return true;
		} else if (cmd == clearCommand || cmd == openCommand || cmd == List.SELECT_COMMAND || cmd == MenuScreen.SELECT) {
			// A pending request opens a yes/no prompt instead of a chat; the two commands are
			// created on first use and then reused.
			if (Chat.isRequest(mousaka)) {
				if (yesCommand == null) {
					yesCommand = menu.createPrimaryCommand(41);
					noCommand = menu.createCommand(40);
				}
				Font fff = StringUtil.defaultFont();
				String l = screenName;
				// The name is truncated when wider than the screen width minus 12 pixels.
				if (fff.stringWidth(l) > Registry.screenWidth() - 12)
					l = MenuScreen.truncate(fff, l, Registry.screenWidth() - 12);
				ThreadedMidletApp.instance.showScreen((Screen_) PromptScreen.buildPrompt(Messages.get(22),
						Messages.format(1038, new String[] { l }), yesCommand, noCommand,
						this));
				return true;
			}

			Widget focused = menu.focusedItem;
			boolean listed = !midlet.session.buddyList.isPending(screenName)
					&& midlet.session.buddyList.contains(screenName);

			boolean fromvit = midlet.session.buddyList
					.isBlocked(screenName);

			boolean threadvit = false;
			// With the blocked group configured, opening from the chat group or with openCommand
			// shows a chat for a listed or blocked buddy; the flag passed is true only for a
			// listed buddy who is not blocked.
			if (Config.hasBlockedGroup()
					&& (focused == chatsGroup || cmd == openCommand)
					&& (fromvit || listed)) {
				ThreadedMidletApp.instance.showScreen(
						ThreadedMidletApp.packLink(screenName, fn, threadvit, !fromvit && listed, ThreadedMidletApp.packPing()));
				return true;
			}
			// Otherwise a chat opens unless focus is on blockedGroup or, under blocked-group
			// configuration, on unreadGroup or a row whose text equals Config string 101; when
			// nothing opens, the method returns false.
			if ((!Config.hasBlockedGroup()
					|| focused != unreadGroup
							&& ((FormItem) focused).getText().compareTo(Config.getString((short) 101)) != 0
							&& (focused != unreadGroup || !midlet.session.buddyList.isBlocked(screenName)))
					&& focused != blockedGroup) {
				ThreadedMidletApp.instance
						.showScreen(
								ThreadedMidletApp.packLink(screenName, fn, threadvit, false, ThreadedMidletApp.packPing()));
				return true;
			}
		} else if (cmd == exportCommand) {
			// Export needs more free space than the stored chat takes; an empty chat shows an
			// error, otherwise the attach dialog returns to onEvent with code 699. This branch
			// returns false, and onCommand skips its refresh for exportCommand so the alert or
			// dialog stays shown.
			boolean freq = FileStore.current.freeSpace() > Chat.store.sizeOf(screenName);
			if (!freq) {
				PromptScreen.showTimedAlert(null, Messages.get(1087),
						AlertType.ERROR, -2, this);
			} else {
				if (Chat.messages(screenName).length < 1) {
					PromptScreen.showTimedAlert(null, Messages.get(10),
							AlertType.ERROR, -2, this);
				} else {
					fn = midlet.session.buddyList.displayNameOf(screenName);
					MessageScreen.showAttachDialog(midlet, this, screenName,
							fn, 699);
				}
			}
		} else if (cmd == deleteCommand) {
			// The confirm form returns code 667 to onEvent, which deletes pendingDelete.
			PromptScreen form = new PromptScreen(midlet, this);
			form.showConfirm(null, Messages.get(1083), false, Messages.get(33),
					667, false);
			pendingDelete = screenName;
			form.refreshView();
			return true;
		} else if (cmd == infoCommand) {
			Screen_ sc = buildDetails(screenName);
			ThreadedMidletApp.instance.showScreen(sc);
			return true;
		} else if (cmd == replyCommand) {
			// Reply, forward, move and save each build a ConnectForm, shown by the common step
			// after the chain.
			sce = new ConnectForm(midlet, this, (short) 1, screenName, fn,
					do_they_owe_me_money);
		} else if (cmd == forwardCommand) {
			sce = new ConnectForm(midlet, this, (short) 2, screenName, fn,
					do_they_owe_me_money);
		} else if (cmd == moveCommand) {
			// Move uses mode 6 for an unblocked buddy under blocked-group configuration, else mode
			// 3.
			sce = new ConnectForm(midlet, this, Config.hasBlockedGroup()
					&& !midlet.session.buddyList.isBlocked(screenName) ? (short) 6
							: (short) 3, screenName, fn,
					do_they_owe_me_money);
		} else if (cmd == saveCommand) {
			sce = new ConnectForm(midlet, this, (short) 5, screenName, fn,
					do_they_owe_me_money);
		} else if (cmd == yesCommand || cmd == noCommand) {
			// Answering a request sends the status with pendingAction, deletes the request chat,
			// recomputes the alert flag and marks the list dirty; only an accepted Yahoo request
			// from someone not yet listed goes on to a ConnectForm in mode 4.
			String nik = Chat.screenNameOf(screenName);
			midlet.session.sendStatus(nik, cmd == yesCommand, null, pendingAction, false);
			Chat.remove(screenName);
			Chat.setAlert(Chat.hasUnread(null) || Chat.pendingCount() > 0);
			markDirty();
			if (!Config.isYahoo() || cmd != yesCommand || midlet.session.buddyList.contains(nik)) {
				refreshView();
				return true;
			}
			sce = new ConnectForm(midlet, this, (short) 4, nik, nik, do_they_owe_me_money);
		}
		if (sce != null) {
			sce.refreshView();
			return true;
		}
		return false;
	}

	/**
	 * Shows the helper's option rows for screenName in a new non-cyclic menu, if there are any.
	 * Row 0 of the options is skipped here, while buildDetails shows every row; each option item's
	 * label is its value, which onCommand passes to accountActions.select.
	 */
	private void showOptions(String screenName) {
		accountActions.bind(midlet, this, screenName);
		if (!accountActions.isEmpty()) {
			menuOpen = true;
			String[][] groups = accountActions.options(screenName);
			MenuScreen optionsMenu = new MenuScreen(this);
			optionsMenu.setCyclic(false);
			optionsMenu.append(FormItem.createHeader(optionsMenu, Messages.get(103)));
			for (int i = 1; i < groups.length; ++i) {
				optionsMenu.append(FormItem.createLabel(optionsMenu, groups[i][0], false, true,
						MenuScreen.HIGHLIGHT, true, false));
				FormItem option = FormItem
						.createOption(optionsMenu, groups[i][1]);
				((Widget) option).label = groups[i][1];
				optionsMenu.append(option);
			}
			optionsMenu.setLeftCommand(MenuScreen.BACK);
			optionsMenu.addCommand(optionsCommand);
			ThreadedMidletApp.instance.showScreen((Screen_) optionsMenu);
		}
	}

	/**
	 * Opens the options only when the focused row's text is a known buddy.
	 */
	public final void showSelectedOptions() {
		String selected = ((FormItem) menu.focusedItem).getText();
		int selectedIdx;
		if ((selectedIdx = midlet.session.buddyList.indexOf(selected)) != -1)
			showOptions(selected);
	}

	/**
	 * Builds a notice listing the display name (except with AIM), the screen name and, for a known
	 * buddy, status with icon and status message, followed by every option row from the helper.
	 */
	private Screen_ buildDetails(String screenName) {
		String guy = Chat.screenNameOf(screenName);
		int friend = midlet.session.buddyList
				.indexOf(guy);
		MenuScreen details = PromptScreen.buildNotice(Messages.get(1029), null,
				MenuScreen.OK, this);
		details.focusIndex = -1;
		details.setCyclic(false);
		if (!Config.isAim())
			addDetailRow(details, Messages.get(1024), midlet.session.buddyList
					.displayNameOf(guy));
		addDetailRow(details, Config.hasBlockedGroup()
				? Messages.get(58) : Messages.get(1023), guy);
		if (friend != -1) {
			String idle = SessionUtils.statusText(midlet.session.buddyList
					.isPending(guy), midlet.session.buddyList
					.idleTime(guy));
			short icon = midlet.session.buddyList
					.statusIcon(guy);
			addDetailRow(details, Messages.get(24), idle, icon);
			String is = Messages.get(13);
			String state = midlet.session.buddyList.statusMessage(friend);
			state = SessionUtils.describeStatus(state, midlet.session.buddyList
					.isPending(guy));
			addDetailRow(details, is, state);
		}
		accountActions.bind(midlet, this, guy);
		String groups[][] = accountActions.options(guy);
		for (int i = 0; i < groups.length; ++i)
			addDetailRow(details, groups[i][0], groups[i][1]);
		return details;
	}

	/**
	 * Adds a detail row without an icon.
	 */
	private void addDetailRow(MenuScreen menu1, String label,
			String value) {
		addDetailRow(menu1, label, value, -1);
	}

	/**
	 * Appends a label item, then an optional spacer and icon, then the wrapped value; the value
	 * width is the content width minus 12 pixels, and the flag passed to createText is cleared
	 * when an icon precedes the value.
	 */
	private static void addDetailRow(MenuScreen menu1, String label,
			String value, int iconVit) {
		boolean dontknow = true;
		FormItem groupItem = FormItem
				.createLabel(menu1, label, false, true, -1, true, false);
		menu1.append(groupItem);
		FormItem valueItem;
		if (iconVit != -1) {
			FormItem space = FormItem.createLabel(menu1, " ", false, false,
					-1, false, true);
			menu1.append(space);
			FormItem iconItem = FormItem.createIcon(menu1, iconVit, null, 0, 1,
					false, false, true);
			menu1.append(iconItem);
			dontknow = false;
		}

		valueItem = FormItem.createText(menu1, value, StringUtil.defaultFont(),
				false, 0xFF, true, false, dontknow,
				menu1.contentWidth() - 4 - 8, false);
		menu1.appendWrapped(valueItem, true);
	}

	/**
	 * Deletes the stored chat, then its row.
	 */
	private void markAndRefresh(String screenName) {
		Chat.remove(screenName);
		removeEntry(screenName, false);
	}

	/**
	 * Removes a chat row by name; isNew looks for the ?-prefixed request row instead. The count
	 * drops only when a row was found, but the list is always marked dirty, so the next
	 * prepareScene rebuilds it from storage.
	 */
	public final void removeEntry(String screenName, boolean isNew) {
		FormItem chatItem = null;
		if (isNew)
			chatItem = chatsGroup.findChildByName("?"
					+ screenName);
		else
			chatItem = chatsGroup.findChildByName(screenName);
		if (chatItem != null) {
			visibleCount--;
			String text = Integer.toString(visibleCount);
			chatsGroup.removeChild(chatItem);
			chatsGroup.setTextAndNotify(Messages.format(1033, new String[] { text }));
		}
		markDirty();
		menu.refresh();
	}

	/**
	 * Receives results of forms and prompts, told apart by changeCode: 0 a name to open a chat
	 * with, 666 server selection, 699 export target, 667 delete confirmation, 668 add
	 * confirmation. Any other code, or a failed 667 or 668, just refreshes this view.
	 */
	public final void onEvent(String account, int type, int changeCode,
			boolean success) {
		if (changeCode == 0) {
			if (success) {
				// The entered name is parsed and normalized; under blocked-group configuration the
				// domain suffix for type is appended, and the Yahoo or AIM domains tested below
				// are stripped again.
				String threadFn = Config.parseName(account);
				boolean modal = false;
				String trimmed = StringUtil.normalize(threadFn);
				if (Config.hasBlockedGroup()) {
					trimmed += Config.domainSuffix(type);
				}
				String smek;
				if (Config.isYahoo()) {
					smek = Config.domainOf(trimmed);
					if (smek.startsWith("yahoo."))
						trimmed = Config.stripDomain(trimmed);
				} else if (Config.isAim()) {
					smek = Config.domainOf(trimmed);
					if (smek.startsWith("aol.com") || smek.startsWith("aim.com"))
						trimmed = Config.stripDomain(trimmed);
				}
				// A name equal to Config string 101 is refused with notice 76.
				if (Config.hasBlockedGroup() && trimmed.compareTo(Config.getString((short) 101)) == 0) {
					MenuScreen suhuke = PromptScreen
							.buildNotice(Messages.get(75), Messages.get(76), MenuScreen.OK, this);
					ThreadedMidletApp.instance.showScreen((Screen_) suhuke);
					return;
				}
				// A listed buddy who is neither blocked nor pending is refused with notice 55
				// instead of opening a chat.
				if (Config.hasBlockedGroup()
						&& midlet.session.buddyList.contains(trimmed)
						&& !midlet.session.buddyList.isBlocked(trimmed)
						&& !midlet.session.buddyList.isPending(trimmed)) {
					MenuScreen suhuke = PromptScreen
							.buildNotice(Messages.get(75), Messages.get(55), MenuScreen.OK, this);
					ThreadedMidletApp.instance.showScreen((Screen_) suhuke);
					return;
				}

				ThreadedMidletApp.instance.showScreen(
						ThreadedMidletApp.packLink(trimmed, trimmed, modal, false, ThreadedMidletApp.packPing()));
			} else
				refreshView();
		} else if (changeCode == 666) {
			// A successful selection switches the server and rebuilds the header text and icon.
			if (success && account != null) {
				MainController.instance.selectServer(type, null, true,
						null, 0);
				updateHeader();
			}
		} else if (changeCode == 699) {
			// The export takes the focused row's text as the chat and account as the destination.
			String selected = ((FormItem) menu.focusedItem)
					.getText();
			if (success && account != null)
				Chat.export(selected, account, this, FileStore.current);
			else
				refreshView();
		} else if (success && changeCode == 667) {
			markAndRefresh(pendingDelete);
			PromptScreen.showMessage(Messages
					.get(0), AlertType.CONFIRMATION, this);
		} else if (success && changeCode == 668) {
			ThreadedMidletApp.instance.showDisplayable(ThreadedMidletApp.instance.buildRequest(false, "", ""));
		} else
			refreshView();
	}

	/**
	 * Handles network replies, with the request code carried in context. With responseType 0, 670
	 * replies come from the list update started by the new-chat command, and 675 or 676 from
	 * answering a request in onCommand. Other response types, and failed 670 replies whose error
	 * does not start with 6, end in showError.
	 */
	public final void onMessage(int responseType, String url,
			DataRecord response, Object context) {
		int command = ((Integer) context).intValue();
		Record guy = (Record) response;
		if (responseType == 0) {
			// Codes other than 670, 675 and 676 return without showing anything.
			if (command != 670) {
				if (command != 675 && command != 676) {
					new StringBuffer().append("error code received while in main window ").append(((Record) response).errorCode()).toString();
					return;
				}
				// A null reply to a request answer is ignored; a failed one, or a missing
				// pendingName, shows error 9.
				if (response != null) {
					String oldid;
					if (!Config.isSuccess(oldid = guy.errorCode()) || StringUtil.isEmpty(pendingName)) {
						MainController.showAlert(Messages.get(9), AlertType.ERROR);
					} else {
						// On success the request chat and its row are removed and the alert flag
						// is recomputed.
						Chat.remove("?" + pendingName);
						removeEntry(pendingName, true);
						Chat.setAlert(Chat.hasUnread(null) || Chat.pendingCount() > 0);
						// 676, sent for noCommand: on Yahoo, someone not yet listed gets a
						// ConnectForm in mode 1, a listed one alert 1114; other services refresh
						// the home screen.
						if (command != 675) {
							if (Config.isYahoo()) {
								if (!midlet.session.buddyList.contains(pendingName)) {
									String ident = Config.getString((short) 109);
									ConnectForm yform = new ConnectForm(midlet, midlet.homeScreen, (short) 1, pendingName, pendingName, ident, true);
									yform.refreshView();
									return;
								}
								MainController.showAlert(Messages.format(1114,
										new String[] { pendingName }), AlertType.CONFIRMATION);
								return;
							}
							midlet.homeScreen.refreshView();
							return;
						}
						// 675, sent for yesCommand: a name not yet listed opens a ConnectForm,
						// mode 9 under blocked-group configuration or mode 4 on Yahoo; a listed
						// Yahoo name shows alert 1050; otherwise the home screen refreshes.
						if (Config.hasBlockedGroup()
								&& !midlet.session.buddyList.contains(pendingName)) {
							String ident = Config.getString((short) 109);
							ConnectForm yform = new ConnectForm(midlet, midlet.homeScreen, (short) 9, pendingName, pendingName, ident);
							yform.refreshView();
							return;
						}
						if (Config.isYahoo()) {
							if (!midlet.session.buddyList.contains(pendingName)) {
								String ident = Config.getString((short) 109);
								ConnectForm yform = new ConnectForm(midlet, midlet.homeScreen, (short) 4, pendingName, "", ident);
								yform.refreshView();
								return;
							}
							MainController.showAlert(Messages.format(1050,
									new String[] { pendingName }), AlertType.CONFIRMATION);
							return;
						}
						midlet.homeScreen.refreshView();
					}
				}
				return;
			}
			String error;
			if (Config.isSuccess(error = ((Record) response).errorCode())) {
				// The info message appears after the last outstanding update, or after each one
				// when Config flag 14 is off, and never while returning is set.
				MainController.instance.session.applyUpdate((Record) response);
				pendingUpdates--;
				if (!returning && (pendingUpdates == 0 || !Config.getFlag((short) 14)))
					PromptScreen.showMessage(Messages.get(1005),
							AlertType.INFO, this);
				return;
			}
			new StringBuffer().append("error code received while updating list ").append(error).toString();
			// An error code starting with 6 opens a request screen carrying the code and the
			// reply's details.
			if (error.startsWith("6")) {
				ThreadedMidletApp.instance
						.showDisplayable(ThreadedMidletApp.instance.buildRequest(true, error, guy.details()));
				return;
			}
		}
		showError();
	}

	/**
	 * Incremented when the new-chat command requests an update and decremented by each successful
	 * 670 reply.
	 */
	private int pendingUpdates = 0;

	private boolean isHeaderFocused() {
		if (menu.focusedItem == headerItem)
			return true;
		return false;
	}

	/**
	 * pendingArgs is consumed once: it is cleared before dispatch, so a later refreshView shows
	 * this view normally.
	 */
	public final void refreshView() {
		if (pendingArgs != null) {
			Object[] goaway = pendingArgs;
			pendingArgs = null;
			ThreadedMidletApp.instance.dispatch(goaway);
			return;
		}
		super.refreshView();
	}

	public static boolean isMenuOpen() {
		return menuOpen;
	}

	/**
	 * Builds the row commands for the focused item, or null while the options menu is open or the
	 * header is focused. The chat group gets open, export and delete (not for requests), info and
	 * reply; other groups with non-empty text get the buddy commands; a group with empty text may
	 * get add-contact.
	 */
	public final Command[] getCommands(Widget foc, MenuScreen menu1) {
		Vector vCommands = new Vector();
		if (menuOpen)
			return null;
		if (foc == headerItem) {
			return null;
		}

		String screenName = ((FormItem) foc).getText();
		int mode = Config.getInt((short) 106);
		// Reply becomes forward for a blocked name.
		Command replyVit = replyCommand;
		if (screenName.length() > 0 && midlet.session.buddyList.isBlocked(screenName)) {
			replyVit = forwardCommand;
		}
		if (foc == chatsGroup) {
			if (screenName.length() > 0) {
				vCommands.addElement(openCommand);
				if (!Chat.isRequest(screenName)) {
					vCommands.addElement(exportCommand);
					vCommands.addElement(deleteCommand);
				}
				vCommands.addElement(infoCommand);
				// When Config int 106 is 3, reply is left out for names already in the buddy list.
				if (3 != mode || !midlet.session.buddyList.contains(screenName))
					vCommands.addElement(replyVit);
			}
		} else if (screenName.length() > 0) {
			if (!Config.hasBlockedGroup()
					|| foc != unreadGroup && screenName.compareTo(Config.getString((short) 101)) != 0
							&& !midlet.session.buddyList.isBlocked(screenName))
				vCommands.addElement(clearCommand);
			vCommands.addElement(infoCommand);
			if (!Config.getFlag((short) 119))
				vCommands.addElement(saveCommand);
			vCommands.addElement(moveCommand);
			if (3 != mode || !midlet.session.buddyList.contains(screenName))
				vCommands.addElement(replyVit);

			accountActions.bind(midlet, this,
					screenName);
			// The helper's state for the name chooses between deleteChatCommand and
			// clearAlertCommand.
			if (accountActions.isActive(screenName))
				vCommands.addElement(deleteChatCommand);
			else
				vCommands.addElement(clearAlertCommand);
			vCommands.addElement(optionsCommand);

			vCommands.copyInto(new Command[vCommands.size()]);
		} else if (midlet.session.accountCount > 1
				&& !Config.hasBlockedGroup()
				&& (!Config.isYahoo() || !midlet.session.userName().equals(foc.label))
				&& foc != unreadGroup
				&& !Config.isAim() && !Config.hidesAccountNames() && !Config.isYahoo()) {
			vCommands.addElement(addContactCommand);
		}
		Command commandArray[] = new Command[vCommands.size()];
		vCommands.copyInto(commandArray);
		return commandArray;
	}

	/**
	 * Dispatches in a fixed order: commands that act at once, then commands that build a scene,
	 * then request answers, then OK or select, which first serve a pending delete confirmation or
	 * an open options menu before reaching the focused row. A scene built here is shown, otherwise
	 * this view is refreshed; any exception is swallowed.
	 */
	public final void onCommand(Command cmd, Widget item, MenuScreen source) {
		try {
			AppCallback scene = null;
			if (cmd == MenuScreen.BACK) {
				// BACK clears the exit toggle, options menu and delete confirmation before this
				// view returns.
				menuToggled = false;
				menuOpen = false;
				confirmDelete = false;
				returning = true;
				refreshView();
				return;
			}
			if (cmd == MenuScreen.EXIT) {
				ThreadedMidletApp.instance.showDisplayable(
						ThreadedMidletApp.packTyped((short) 14, ThreadedMidletApp.packPing()));
				return;
			}
			if (cmd == addCommand) {
				// With no stored chats under blocked-group configuration the request screen opens
				// directly; otherwise a confirm with code 668 comes first, handled in onEvent.
				if (noChats()) {
					ThreadedMidletApp.instance.showDisplayable(ThreadedMidletApp.instance.buildRequest(false, "", ""));
					return;
				}
				PromptScreen form = new PromptScreen(midlet, this);
				form.showConfirm(null, Messages.get(1021), false,
						Messages.get(33), 668, false);
				form.refreshView();
				return;
			}
			if (cmd == MenuScreen.CANCEL) {
				refreshView();
				return;
			}
			if (cmd == prefsCommand) {
				PromptScreen form = new PromptScreen(midlet, this);
				form.showInfo(0, Messages.get(1032), "");
				form.refreshView();
				return;
			}
			if (cmd == accountCommand) {
				ThreadedMidletApp.instance
						.showDisplayable(ThreadedMidletApp.packCommand((short) 12, ThreadedMidletApp.packPing()));
				return;
			}
			String name = "";
			if (item != null) {
				// The item's label is an account name for an account group and a screen name for a
				// row; add-contact and rename use it as the account.
				name = item.label;
			}
			if (cmd == connectCommand) {
				scene = new ConnectForm(midlet, this, (short) 8, "", "", "");
			} else if (cmd == addContactCommand)
				scene = new ConnectForm(midlet, this, (short) 7, "", "", name);
			else if (cmd == composeCommand)
				scene = buildConnectForm(ThreadedMidletApp.packSignal(this));
			else if (cmd == extraCommand)
				scene = buildServerList();
			else if (cmd == logoutCommand) {
				ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packBatch(ThreadedMidletApp.packPing()));
				return;
			} else if (cmd == renameCommand) {
				String jcommand = "";
				// Rename is prefilled with the focused chat name without its ? prefix, but only
				// when that name is not already a buddy; otherwise the form starts empty.
				if (menu.focusedItem == chatsGroup) {
					jcommand = ((FormItem) menu.focusedItem)
							.getText();
					if (jcommand.startsWith("?"))
						jcommand = jcommand.substring(jcommand.indexOf("?") + 1);
					if (midlet.session.buddyList.indexOf(jcommand) != -1)
						jcommand = "";
				}
				String c = StringUtil.normalize(jcommand);
				scene = new ConnectForm(midlet, this, (short) 4, c, c, name);
			} else if (cmd == newChatCommand) {
				// Records action 1, counts one more outstanding update and requests a list update
				// answered in onMessage with 670, then shows wait message 1025.
				pendingAction = 1;
				returning = false;
				pendingUpdates++;
				midlet.session.requestUpdate(null, this, 670);
				refreshView();
				MenuScreen sce = PromptScreen.buildMessage(null, Messages.get(1025), null, this);
				ThreadedMidletApp.instance.showScreen((Screen_) sce);
				return;
			} else if (cmd == yesCommand || cmd == noCommand && !isHeaderFocused()) {
				String newid;
				Widget focused = menu.focusedItem;
				newid = ((FormItem) focused).getText();
				if (focused != null && newid.length() > 0) {
					newid = Chat.screenNameOf(newid);
					pendingName = newid;
					MenuScreen sce = PromptScreen.buildMessage(null, Messages.get(1025), null, this);
					ThreadedMidletApp.instance.showScreen((Screen_) sce);

					midlet.session.sendStatus(newid, cmd == yesCommand, this, cmd == yesCommand ? 675 : 676, false);
					return;
				}
			} else {
				if (cmd == MenuScreen.OK || cmd == MenuScreen.SELECT
						|| cmd == List.SELECT_COMMAND || cmd == optionsCommand) {

					// A pending delete confirmation takes precedence over the options menu and the
					// focused row.
					if (confirmDelete) {
						confirmDelete = false;
						String screenName = ((FormItem) menu.focusedItem)
								.getText();
						accountActions.bind(midlet, this, screenName);
						accountActions.confirmRemove();
						refreshView();
						return;
					}
					if (menuOpen) {
						String screenName = ((FormItem) menu.focusedItem)
								.getText();
						// item is the chosen option, whose label is the option value set in
						// showOptions.
						String mename = item.label;
						accountActions.bind(midlet, this, screenName);
						accountActions.select(mename);
						menuOpen = false;
						return;
					}
				}

				if (source == menu) {
					if (isHeaderFocused()) {
						if (cmd == MenuScreen.OK || cmd == MenuScreen.SELECT || cmd == List.SELECT_COMMAND)
							scene = buildConnectForm(ThreadedMidletApp.packSignal(this));
					} else {
						Widget focused;
						String screenName;
						if ((focused = menu.focusedItem) != null && focused instanceof FormItem
								&& (screenName = ((FormItem) focused).getText()).length() > 0) {
							// Falls back to refreshView when handleItemCommand started nothing,
							// except for export, which shows its own alert or dialog.
							if (!handleItemCommand(cmd, screenName, name) && cmd != exportCommand)
								refreshView();
							return;
						}
					}
				}
			}
			if (scene != null) {
				scene.refreshView();
				return;
			}
			refreshView();
		} catch (Exception e) {
			// fail silently
		}
	}

	/**
	 * The first call shows an exit prompt and arms menuToggled; a second call before BACK clears
	 * it exits the midlet.
	 */
	public final void toggleMenu() {
		if (menuToggled) {
			menuToggled = false;
			midlet.exit();
			return;
		}
		menuToggled = true;
		MenuScreen prompt = PromptScreen.buildPrompt(
			Messages.get(12),
			Messages.get(1090), MenuScreen.EXIT,
			MenuScreen.BACK, this
		);
		ThreadedMidletApp.instance.showScreen((Screen_) prompt);
	}

	/**
	 * Opens a ConnectForm in mode 4 from a request whose elements 1 and 2 are the name and full
	 * name, normalizing the name under blocked-group configuration, and returns the form after
	 * showing it.
	 */
	public final AppCallback openWith(Object[] request) {

		String fn = Config.getString((short) 109);
		String stripped = (String) request[1];
		String full = (String) request[2];
		ConnectForm form;
		if (Config.hasBlockedGroup())
			stripped = Config.normalizeName(stripped);
		form = new ConnectForm(midlet, this, (short) 4, stripped, full,
				fn, request);
		form.refreshView();
		return form;
	}

	/**
	 * True only under blocked-group configuration with no stored chats; false in every other case.
	 */
	private static boolean noChats() {
		String[] chatNames = Chat.names();
		if (Config.hasBlockedGroup() &&
				(chatNames == null || chatNames.length <= 0))
			return true;
		return false;
	}

	private AppCallback buildServerList() {
		ServerListScreen serverList = new ServerListScreen(
				MainController.instance, this);
		serverList.refreshView();
		return serverList;
	}

	/**
	 * Builds the menu in display order: header, chat group, one group per account, unread group
	 * and, when configured, blocked group. Account groups follow StringUtil.arrangeNames given the
	 * user name, start at count 0 and load buddies at once if the buddy list is ready. Some
	 * commands exist only under certain configurations and stay null otherwise.
	 */
	public ChatView(MainController midlet, AppCallback previous) {
		super(midlet, previous);
		menu = new MenuScreen(this);
		menu.setCyclic(false);
		menu.popupMode = true;
		int mediaklab = Config.getInt((short) 7);
		headerItem = ListItem.create(menu, "", iconFor(mediaklab),
				menu.contentWidth() + 20, false);
		// The header starts with no icon width subtracted; updateHeader later measures the icon.
		headerItem.setText(headerText(0, mediaklab), Config.isYahoo());

		chatsGroup = FormItem.createGroup(menu, Messages.get(1033),
				133120, 133376, "0", true, false);

		String c = Messages.get(91);
		unreadGroup = FormItem.createGroup(menu, Messages.format(
				1035, new String[] { c }), 133120,
				133376, "0", false, false);
		blockedGroup = FormItem.createGroup(menu, Messages.format(
				1036, new String[] { c }), 133120,
				133376, "0", false, false);
		blockedCount = 0;

		menu.append(headerItem);
		menu.append(chatsGroup);
		unreadCount = 0;
		String userName = midlet.session.userName();
		String accountNames[] = StringUtil.arrangeNames(
				midlet.session.buddyList.accounts(), userName);
		accountGroups = new FormItem[accountNames.length];
		groupCounts = new int[accountNames.length];
		for (int i = 0; i < accountNames.length; i++) {
			String newline;
			String acctName = accountNames[i];
			if (!Config.isAim() && !Config.hidesAccountNames()) {
				newline = Messages.format(92, new String[] { acctName, Messages.get(91) });
			} else
				newline = Messages.format(1034, new String[] { Messages.get(91) });
			FormItem group = FormItem.createGroup(menu, newline,
					133120, 133376, "0", true, false);
			((Widget) group).label = acctName;
			groupCounts[i] = 0;
			accountGroups[i] = group;
			menu.append(group);
			// Rows are loaded here only if the buddy list is already loaded.
			if (midlet.session.buddyList.isLoaded())
				loadAccountBuddies(acctName);
		}

		menu.append(unreadGroup);
		if (Config.hasBlockedGroup())
			menu.append(blockedGroup);

		if (midlet.session.buddyList.isLoaded())
			loadUnread();

		openCommand = menu.itemCommand(34);
		exportCommand = menu.itemCommand(35);

		clearCommand = menu.itemCommand(1018);
		infoCommand = menu.itemCommand(1029);

		deleteCommand = menu.itemCommand(1082);

		replyCommand = menu.itemCommand(1028);
		forwardCommand = menu.itemCommand(1053);

		if (!Config.getFlag((short) 119))
			saveCommand = menu.itemCommand(23);
		moveCommand = menu.itemCommand(1017);
		if (!Config.hasBlockedGroup())
			addContactCommand = menu.itemCommand(1100);

		composeCommand = menu.addCommand(menu.createCommand(1039));
		newChatCommand = menu.addCommand(menu.createCommand(1113));
		renameCommand = menu.addCommand(menu.createCommand(1000));
		if (Config.hasBlockedGroup())
			extraCommand = menu.addCommand(menu.createCommand(1109));

		prefsCommand = menu.addCommand(menu.createCommand(1032));
		if (!(Config.hasBlockedGroup() || Config.isAim() || Config.hidesAccountNames()
				|| Config.isYahoo()))
			connectCommand = menu.addCommand(menu.createCommand(1097));
		logoutCommand = menu.addCommand(menu.createCommand(84));

		deleteChatCommand = menu.itemCommand(64);
		clearAlertCommand = menu.itemCommand(63);
		optionsCommand = menu.itemCommand(61);
		if (Config.hasBlockedGroup())
			accountCommand = menu.addCommand(menu.createCommand(1088));
		addCommand = menu.createPrimaryCommand(1031);
		menu.addCommand(addCommand);

		menu.setLeftCommand(MenuScreen.EXIT);
		menu.setSelectCommand(MenuScreen.SELECT);
		// listLimit is read once, so a later change of Config int 106 applies only to a new view.
		listLimit = Config.listSizes[Config.getInt((short) 106)];
		Chat.setAlert(Chat.hasUnread(null) || Chat.pendingCount() > 0);
		SessionUtils.setChatView(this);
		menu.setDelay(1000);
		// Replaces the shared static helper, so earlier views use this one as well.
		accountActions = new AccountActions(this.midlet, this);
	}

	/** Screen names waiting to be refreshed by beginRun. */
	public Vector pendingLines = new Vector();

	/**
	 * Refreshes queued names in batches: returns false when the queue is empty and true otherwise,
	 * even after an error. Painting is paused during a batch, and the queue lock is taken before
	 * the paint lock.
	 */
	public final boolean beginRun() {
		try {
			if (pendingLines.size() == 0) {
				menu.paused = false;
				return false;
			}
			menu.paused = true;
			synchronized (pendingLines) {
				synchronized (menu.paintLock) {
					// Refresh at most five entries per run.
					int lineCount = 0;
					// Walks from the newest entry backwards and stops after five: with seven
					// queued, entries 6 to 2 are refreshed, and 0 and 1 wait for the next run.
					for (int pos = pendingLines.size() - 1; pos >= 0; pos--) {
						String line = (String) pendingLines.elementAt(pos);
						// A null account refreshes the name in every account that lists it.
						refreshChat(line, (String) null);
						pendingLines.removeElement(line);
						if (++lineCount > 4)
							break;
					}
				}
			}
		} catch (Throwable t) {
			// Any failure resumes painting and still reports work done; names not yet removed stay
			// queued.
			menu.paused = false;
			return true;
		}
		menu.paused = false;
		return true;
	}

	/**
	 * Adds a name under the same lock beginRun holds while draining.
	 */
	public final void queueLine(String line) {
		synchronized (pendingLines) {
			pendingLines.addElement(line);
		}
	}

}
