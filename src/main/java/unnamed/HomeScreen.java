/*
 * Drives the main list screen: a GroupedList of three groups, where group 0 holds recent chats
 * from MessageNotifier and groups 1 and 2 hold contacts and stored entries from EntryStore.
 * Conditional commands are registered with the shared CommandManager, and handleCommand answers
 * whether a given command applies to the current selection. commandAction handles screen-level
 * commands itself and passes item commands to commandFor. Dialogs opened here report back through
 * showMessage with a type code (0, 666, 667 or 668), and server replies come back through
 * handleResult. The state field records which confirm flow is active, and most methods are
 * synchronized on the screen, which serialises list changes made from callbacks and from command
 * handling.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main screen displaying a grouped list of contacts.
 */
public final class HomeScreen extends BaseScreen {
	/**
	 * Values of state: modeList is normal browsing, modeSelect is set while the cmdEditText
	 * request is pending, and modeEdit is set while the helpCommand confirm alert is open.
	 */
	private final int modeList = 0;
	private final int modeSelect = 1;
	private final int modeEdit = 2;

	private GroupedList list;

	/**
	 * Built by the list in the constructor; every command below is registered on it, and the code
	 * calls updateCommands after each batch of adds or removes.
	 */
	private CommandManager commands;

	private Command cmdOpen;
	private Command cmdSearch;
	private Command cmdAdd;
	private Command cmdSettings;
	private Command cmdEditText;
	private Command cmdPrimary;
	private Command cmdProperties;
	private Command cmdDelete;
	private Command cmdShowText;
	private Command cmdAssign;
	private Command cmdUnassign;
	private Command cmdAssignLeft;
	private Command cmdAssignRight;
	private Command cmdAssignOther;
	private Command cmdCancel;
	private Command cmdInfo;
	/**
	 * Created on the first confirm for a query-address item and then reused, so commandFor can
	 * recognise the answer by identity.
	 */
	private Command cmdConfirmYes;
	private Command cmdConfirmNo;

	/**
	 * commandAction reads this first, so while it is modeEdit only the two confirm answers are
	 * acted on.
	 */
	private int state = modeList;

	private Command cmdMoveUp;
	private Command cmdMoveDown;
	private ItemScreen popup;
	/**
	 * Item remembered when the properties message opens, so that showMessage type 667 knows which
	 * chat to delete.
	 */
	private String pendingName;
	private Image iconSome;
	private Image iconNone;
	private Image iconAll;
	private Image iconUnknown;

	/**
	 * Creates the home screen.
	 */
	public HomeScreen(OZCommunicator app, WvView view) {
		super(app, view);
		
		// Fixed group order: index 0 is filled by loadItems, and 1 and 2 by addEntry;
		// findListIndex and the switch in handleCommand depend on this order.
		list = new GroupedList(null);
		list.addGroup(Strings.getString(1032), false);
		list.addGroup(Strings.getString(1033), true);
		list.addGroup(Strings.getString(1034), true);
		
		commands = list.createCommands(this);
		
		// Conditional commands are registered first, then reset is called before the
		// always-present screen commands are added; cmdEditText is only created here, and
		// buildForm adds or removes it according to a config flag.
		cmdPrimary = commands.addConditionalCommand(commands.newStopCommand(63));
		cmdMoveUp = commands.addConditionalCommand(commands.newStopCommand(80));
		cmdMoveDown = commands.addConditionalCommand(commands.newStopCommand(81));
		cmdOpen = commands.addConditionalCommand(commands.newStopCommand(1037));
		cmdProperties = commands.addConditionalCommand(commands.newStopCommand(72));
		cmdDelete = commands.addConditionalCommand(commands.newStopCommand(1019));
		cmdShowText = commands.addConditionalCommand(commands.newStopCommand(1028));
		cmdAssign = commands.addConditionalCommand(commands.newStopCommand(38));
		cmdUnassign = commands.addConditionalCommand(commands.newStopCommand(34));
		cmdAssignLeft = commands.addConditionalCommand(commands.newStopCommand(1027));
		cmdAssignRight = commands.addConditionalCommand(commands.newStopCommand(1051));
		// When the flag is set, cmdAssignOther stays null and is never registered.
		if(!Config.readFlag((short) 119))
			cmdAssignOther = commands.addConditionalCommand(commands.newStopCommand(36));
		cmdCancel = commands.addConditionalCommand(commands.newStopCommand(1018));
		commands.reset();
		cmdSearch = commands.addCommand(commands.newScreenCommand(1000));
		cmdAdd = commands.addCommand(commands.newScreenCommand(1031));
		cmdSettings = commands.addCommand(commands.newScreenCommand(129));
		cmdEditText = commands.newScreenCommand(39);
		cmdInfo = commands.addCommand(commands.newScreenCommand(100));
		commands.addCommand(CommandManager.helpCommand);
		commands.setDefaultCommand(CommandManager.cancelCommand);
		commands.overrideLeft();
		commands.overrideRight();
		commands.updateCommands();
		// Icons must be loaded before reload, because reload calls refreshIcon, which reads them
		// through iconFor.
		loadIcons();
		reload();
		list.refreshView();
	}

	/**
	 * Removes a contact from the group that lists it and refreshes that group.
	 */
	public synchronized void markSelected(String name) {
		// Only groups 1 and 2 are searched, so a name listed only in group 0 is left in place.
		int from = findListIndex(name);

		if(from != -1)
			list.removeItemAndRefresh(from, name, true);
	}

	/**
	 * Adds an item to the active group.
	 */
	public synchronized void addItem(String name) {
		addItemAndRefresh(name, true);
	}

	/**
	 * Adds an item to the active group and refreshes the list.
	 */
	public synchronized void addItemAndRefresh(String name, boolean refresh) {
		// from is the group now listing the name, indexed is its position in EntryStore's index,
		// and pending tells whether EntryStore holds it as a stored entry.
		int from = findListIndex(name);
		boolean pending = EntryStore.containsEntry(name);
		int indexed = EntryStore.indexOf(name);
		
		// A name that is listed but is neither indexed nor stored is only removed.
		if(from != -1 && indexed == -1 && !pending)
			list.removeItemAndRefresh(from, name, false);

		// Indexed contacts take precedence; passing from lets addEntry move the item when its
		// group changes, or update it in place otherwise.
		if(indexed != -1)
			addFromIndex(indexed, from, true, name);
		else if(pending) {
			String detail = EntryStore.getDisplayName(name);

			// Stored entries go through addEntry with followers true, which always puts them in
			// group 2.
			addEntry(false, true, name, detail, from, true, name);
		}

		if(refresh)
			list.refreshView();
	}

	/**
	 * Loads chat list from messenger.
	 */
	public synchronized void loadItems(String testnick) {
		boolean singleItem;		
		// drawCornerIcon's result is used throughout as the group of the current selection; it is
		// saved together with the selected item so the selection can be restored after group 0
		// changes.
		int existingGroup = list.drawCornerIcon();
		String existingSel = list.getSelectedItem();
		singleItem = !Config.isEmpty(testnick);

		// When a single nick is already in group 0, it is updated and the method returns without
		// refreshing the view or restoring the selection.
		if(singleItem && list.containsItem(0, testnick)) {
			list.updateItem(0, testnick, MessageNotifier.normalizeAddress(testnick), Config.loadIcon(MessageNotifier.addressType(testnick)));
			return;
		}

		if(singleItem)
			list.addItem(0, testnick, MessageNotifier.normalizeAddress(testnick), Config.loadIcon(MessageNotifier.addressType(testnick)), false);
		else {
			String[] recent = MessageNotifier.listChats();

			for(int idx = 0; idx < recent.length; idx++) {
				String s2 = recent[idx];

				if(!list.containsItem(0, s2))
					list.addItem(0, s2, MessageNotifier.normalizeAddress(s2), Config.loadIcon(MessageNotifier.addressType(s2)), false);
			}

			// retainMatching is called with the recent list only when group 0 holds more items
			// than there are recent chats.
			if(recent.length < list.getItemCount(0))
				list.retainMatching(0, recent);
			if(recent.length == 0)
				list.refreshHeader(0);
		}

		// The selection is restored only when it was in group 0; an IndexOutOfBoundsException from
		// selectItem is swallowed.
		if(existingGroup == 0 && !Config.isEmpty(existingSel))
			//Must have been deleted since, will remain on original index
			try { list.selectItem(existingGroup, existingSel); } catch(IndexOutOfBoundsException ioobe) {}

		list.refreshView();
	}

	/**
	 * Checks if the list is being displayed.
	 */
	public synchronized boolean isShowing() {
		return list != null && list.isShown();
	}

	/**
	 * Preloads icons for the group headers.
	 */
	private void loadIcons() {
		// Each header icon is cropped to a square once here and then reused by iconFor on every
		// refreshIcon.
		iconSome = UiHelper.cropToSquare(Config.loadIcon((short) 246));
		iconNone = UiHelper.cropToSquare(Config.loadIcon((short) 241));
		iconAll = UiHelper.cropToSquare(Config.loadIcon((short) 244));
		iconUnknown = UiHelper.cropToSquare(Config.loadIcon((short) 253));
	}

	/**
	 * Searches groups 1 and 2 for an element by name and returns its group index.
	 * Returns -1 if not found.
	 */
	private synchronized int findListIndex(String name) {
		// Returns the first of group 1 then group 2 that contains the name, or -1; for example, a
		// contact listed only in group 2 gives 2.
		int i = -1;

		for(int idx = 1; idx <= 2; idx++) {
			if(list.containsItem(idx, name)) {
				i = idx;
				break;
			}
		}

		return i;
	}

	/**
	 * Builds up list layout.
	 */
	protected synchronized void buildForm() {
		// Each rebuild returns to modeList, reloads group 0 from the recent chats, and shows
		// cmdEditText only while the config flag is set.
		state = modeList;
		loadItems(null);
		if(Config.readFlag((short) 128))
			commands.addCommand(cmdEditText);
		else
			commands.removeCommand(cmdEditText);
		commands.updateCommands();
		screen = list;
		controller.transport.flush();
	}

	/**
	 * Loads items into the grouped list.
	 */
	private synchronized void reload() {
		refreshIcon();
		// The buffer is sized from a config value; sortIndexes fills it and returns how many slots
		// are valid, so only the first count entries are used.
		int[] sortedIndex = new int[Config.readInt((short) 15)];
		int count = EntryStore.sortIndexes(sortedIndex);

		for(int idx = 0; count > idx; idx++)
			addFromIndex(sortedIndex[idx], -1, false, null);

		//Add stored entries to the last group
		String[] entries = EntryStore.getEntries();

		// Stored entries may already be in group 2, so each one is removed from group 2 first and
		// then re-added through addEntry, which places followers in group 2.
		if(entries != null) for(int idx = 0; idx < entries.length; idx++) {
			list.removeItemAndRefresh(2, entries[idx], false);

			addEntry(false, true, entries[idx], EntryStore.getDisplayName(entries[idx]),
				-1, false, null);
		}
	}

	/**
	 * Adds a contact by index to the list.
	 */
	private synchronized int addFromIndex(int idx, int oldIndex, boolean refresh, String oldName) {
		// Looks up the name at the index and passes its flag, its stored-entry membership and its
		// detail to addEntry; the chosen group is returned.
		String key = EntryStore.getName(idx);

		return addEntry(EntryStore.isFlaggedAt(idx), EntryStore.containsEntry(key), key, EntryStore.getDetailAt(idx), oldIndex, refresh, oldName);
	}

	/**
	 * Adds a contact to the list.
	 */
	private synchronized int addEntry(boolean visible, boolean followers, String name, String detail, int oldIndex, boolean refresh, String oldName) {
		// A stored entry (followers) always goes to group 2 with a fixed icon; otherwise visible
		// picks group 1, else group 2, with the contact's own icon. For example, visible true and
		// followers false gives group 1.
		int bkt = 2;
		Image ic = Config.loadIcon((short) 251);

		if(!followers) {
			bkt = visible ? 1 : 2;
			ic = EntryStore.getIcon(name);
		}

		// Without refresh, or when the target group differs from oldIndex, the item is removed
		// from oldIndex (if any) under oldName and then added; with refresh and the same group it
		// is updated in place. For example, refresh true, oldIndex 1 and bkt 2 moves the item from
		// group 1 to group 2.
		if(!refresh || bkt != oldIndex) {
			if(oldIndex != -1)
				list.removeItemAndRefresh(oldIndex, oldName, false);
			list.addItem(bkt, name, detail, ic, true);
		} else
			list.updateItem(bkt, name, detail, ic);

		return bkt;
	}

	/**
	 * Gets icon based on status.
	 */
	private Image iconFor(int kind) {
		Image i = null;

		// Kinds 0, 1 and 2 map to the all, some and unknown icons; any other value gives null.
		if(kind == 0)
			i = iconAll;
		else if(kind == 1)
			i = iconSome;
		else if(kind == 2)
			i = iconUnknown;

		return i;
	}

	/**
	 * Refreshes header icon.
	 */
	public synchronized void refreshIcon() {
		// Reads the stored status kind, the same value that createPickerScreen uses as its default
		// and that showMessage writes after a choice.
		Image i = iconFor(Config.readInt((short) 7));

		list.setHeaderIcon(i);
	}

	/**
	 * Handles command actions.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		WvView next = null;
		// Every command resets the idle timer and clears the restoring flag before dispatch; any
		// exception thrown while handling it is caught and discarded.
		controller.resetIdleTimer();
		OZCommunicator.restoring = false;
		try {
			// While the helpCommand confirm alert is open, every command returns here; buildForm
			// is what sets state back to modeList.
			if(state == modeEdit) {
				if(c == CommandManager.deleteCommand)
					close();
				if(c == CommandManager.clearCommand)
					controller.transport.setEnabled(false);
				return;
			}
			if(d instanceof AlertScreen) {
				if(c == CommandManager.clearCommand) {
					close();
					return;
				}
			}
			if(c == CommandManager.cancelCommand) {
				controller.suspendGame();
				return;
			}
			if(c == CommandManager.helpCommand) {
				// Switches to modeEdit before the alert is shown, so its clear and delete answers
				// are routed by the first branch.
				state = modeEdit;
				ItemListScreen garbacc = DialogScreen.createConfirmAlert(Strings.getString(1030), Strings.getString(1022),
					null, CommandManager.clearCommand, CommandManager.deleteCommand, this);
				display.setCurrent(garbacc);
				return;
			}
			if(c == cmdOpen) {
				next = createPickerScreen();
			} else if(c == cmdSettings) {
				new ContactListScreen(controller, this).close();
			} else if(c == cmdInfo) {
				new OptionsForm(controller, this).close();
			} else if(c == cmdSearch) {
				String query = "";
				// The search query is prefilled from the selected group 0 item with its prefix
				// stripped, unless the all entry is selected or the stripped name is already an
				// indexed contact.
				if(list.drawCornerIcon() == 0 && !list.isAllSelected()) {
					query = MessageNotifier.stripPrefix(list.getSelectedItem());
					if(EntryStore.indexOf(query) != -1)
						query = "";
				}
				next = new NickEditForm(controller, this, (short) 4, query, "");
			} else if(c == cmdAdd) {
				DialogScreen input = new DialogScreen(controller, this);
				input.showValidatedInput(0, Strings.getString(1031), "");
				input.close();
			} else if(c == cmdEditText) {
				// modeSelect is both the state and the tag sent with the request; handleResult
				// only acts on a successful reply whose state argument is 1.
				state = modeSelect;
				ServerRequest editreq = ServerRequest.ofPairUpdate("", controller.transport.getSession());
				controller.transport.send(editreq, this, state, true);
				ItemListScreen garbacc = DialogScreen.createNotice("", Strings.getString(67), null, this);
				display.setCurrent(garbacc);
			} else {
				// For the remaining commands, SELECT on a header toggles the group, SELECT with no
				// selection opens the status picker, move up expands, move down collapses, and
				// anything else goes to commandFor for a non-empty, non-marker item.
				int grpidx = list.drawCornerIcon();
				if(c == List.SELECT_COMMAND && list.isHeaderSelected()) {
					if(list.isExpanded(grpidx))
						list.collapseGroup(grpidx);
					else
						list.expandGroup(grpidx);
				} else if(c == List.SELECT_COMMAND && list.isSelectionEmpty()) {
					next = createPickerScreen();
				} else if(c == cmdMoveUp) {
					list.expandGroup(grpidx);
				} else if(c == cmdMoveDown) {
					list.collapseGroup(grpidx);
				} else {
					String item = list.getSelectedItem();
					// A group index of -1 skips item commands.
					if(grpidx != -1) {
						if(item.length() > 0 && !list.isAllMarker(item))
							next = commandFor(c, item);
					}
				}
			}
			if(next != null)
				next.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Creates the status choice dialog.
	 */
	private WvView createPickerScreen() {
		DialogScreen picker = new DialogScreen(controller, this);
		// defaultIdx is the stored status kind, adjusted to the shorter choice lists. Type 2
		// offers two choices and falls back to 0 for kind 2 or more; type 1 drops the middle
		// choice, so kind 2 becomes index 1.
		int defaultIdx = Config.readInt((short) 7);
		String[] labels = EntryStore.getKindLabels();
		Image[] icons = null;
		int chattype = Config.readInt((short) 116);

		if(chattype == 2) {
			if(defaultIdx >= 2)
				defaultIdx = 0;
			icons = new Image[] {
				Config.loadIcon((short) 244),
				Config.loadIcon((short) 246),
			};
		} else if(chattype == 1) {
			if(defaultIdx >= 2)
				defaultIdx -= 1;
			icons = new Image[] {
				Config.loadIcon((short) 244),
				Config.loadIcon((short) 253),
			};
		} else
			icons = new Image[] {
				Config.loadIcon((short) 244),
				Config.loadIcon((short) 246),
				Config.loadIcon((short) 253),
			};
		// Result code 666 tags this choice, so showMessage can set the status from it.
		picker.showChoiceListWithImages(Strings.getString(1037),
			labels, icons, defaultIdx, true, 666, true,
			(short) -1);
		return picker;
	}

	/**
	 * Handles a command on the selected item.
	 */
	private WvView commandFor(Command c, String item) {
		WvView screen = null;
		// network is the item with its prefix stripped and is used for EntryStore lookups and
		// requests; item itself is used for the chat list and MessageNotifier.
		String network = MessageNotifier.stripPrefix(item);
		String alias = EntryStore.getDisplayName(network);

		// Delete, primary and SELECT share one path. Query addresses ask for confirmation with
		// cmdConfirmYes or cmdConfirmNo, and other items open a panel; both clear the excluded
		// flag, and for a panel a true result also updates the group 0 entry.
		if(c == cmdDelete || c == cmdPrimary || c == List.SELECT_COMMAND) {
			if(MessageNotifier.isQueryAddress(item)) {
				if(cmdConfirmYes == null) {
					cmdConfirmYes = commands.newScreenCommand(84);
					cmdConfirmNo = commands.newBackCommand(83);
				}
				display.setCurrent(DialogScreen.createConfirmAlert(Strings.getString(33),
					Strings.formatString(1036, new String[] { network }), null, cmdConfirmYes, cmdConfirmNo, this));
				MessageNotifier.setExcluded(item, false);
				return null;
			} else {
				screen = DialogScreen.createPanel(controller, this, item, alias);
				if(MessageNotifier.setExcluded(item, false))
					list.updateItem(0, item, MessageNotifier.normalizeAddress(item), Config.loadIcon(MessageNotifier.addressType(item)));
			}
		} else if(c == cmdProperties) {
			DialogScreen busyScr = new DialogScreen(controller, this);
			busyScr.showMessage(Strings.getString(72), Strings.getString(99), false, Strings.getString(62), 667, true);
			// Remembered for showMessage, which receives type 667 when this message is confirmed.
			pendingName = item;
			screen = busyScr;
		} else if(c == cmdShowText) {
			String desc = EntryStore.describeFull(network);
			ItemListScreen textScreen = new ItemListScreen(Strings.getString(1028), false);
			// addItem returns the text screen's CommandManager, with this class as listener, so
			// the text screen's back command reaches this class.
			CommandManager cmdMan = textScreen.addItem(this);
			cmdMan.setDefaultCommand(CommandManager.backCommand);
			cmdMan.updateCommands();
			textScreen.addText(desc);
			display.setCurrent(textScreen);
		} else if(c == cmdAssign || c == cmdUnassign) {
			// Unassign sends a pair request and assign sends a lookup request; either way the
			// change is saved in EntryStore and a confirmation alert follows, with a different
			// string for each.
			boolean isAdd = false;
			ServerRequest editreq;

			if(c == cmdUnassign)
				editreq = ServerRequest.ofPair(network, controller.transport.getSession());
			else {
				isAdd = true;
				editreq = ServerRequest.ofPairLookup(network, controller.transport.getSession());
			}
			controller.transport.send(editreq, null, 0, false);
			EntryStore.appendAndSave(network, isAdd);
			OZCommunicator.showAlert(isAdd ? Strings.formatString(1, null) : Strings.formatString(0, null), AlertType.CONFIRMATION, getView());
		} else if(c == cmdAssignLeft) {
			screen = new NickEditForm(controller, this, (short) 1, network, alias);
		} else if(c == cmdAssignRight) {
			screen = new NickEditForm(controller, this, (short) 2, network, alias);
		} else if(c == cmdCancel) {
			screen = new NickEditForm(controller, this, (short) 3, network, alias);
		} else if(c == cmdAssignOther) {
			screen = new NickEditForm(controller, this, (short) 5, network, alias);
		} else if(c == cmdConfirmYes || c == cmdConfirmNo) {
			// Either answer sends the choice to the server, deletes the chat and removes it from
			// group 0. Yes, in mode 4, for a name without a stored name, opens a nick form;
			// otherwise close is called.
			boolean brec = c == cmdConfirmYes;
			ServerRequest editreq = ServerRequest.ofStringBoolean(network, brec);

			controller.transport.send(editreq, null, state, false);
			
			MessageNotifier.deleteChat(item);
			list.removeItem(0, item);
			if (Config.isMode4() && brec && !EntryStore.hasName(network))
				screen = new NickEditForm(controller, this, (short) 4, network, network);
			else close();
		} else if(c == CommandManager.backCommand) {
			close();
		}
		return screen;
	}

	/**
	 * Deletes a chat from the list and shows a notice.
	 */
	private synchronized void showConfirm(String testnick) {
		// Deletes the chat, removes it from group 0 and clears its excluded flag before showing
		// the info alert.
		String title = null;
		MessageNotifier.deleteChat(testnick);
		list.removeItem(0, testnick);
		MessageNotifier.setExcluded(testnick, false);
		title = Strings.getString(2);
		display.setCurrent(DialogScreen.createInfoAlert(title, title, null, CommandManager.clearCommand, this, false));
	}

	/**
	 * Handles the result of a dialog.
	 */
	public synchronized void showMessage(String testnick, int testival, int type, boolean testbool) {
		// Type 0 is the code given to the cmdAdd input dialog: a positive result normalizes the
		// address and opens a panel for it, and otherwise the screen closes.
		if(type == 0) {
			if(testbool) {
				String address = Config.normalizeAddress(testnick);
				DialogScreen.createPanel(controller, this, address, EntryStore.getDisplayName(address)).close();
			} else
				close();
			return;
		}

		// Type 666 is the status picker: the chosen index selects a code from imMirror, and with
		// chat type 1 index 1 becomes 2 because that list has no middle entry. For example, type 1
		// with choice 1 sends "NA" and stores 2. A negative 666 result does nothing.
		if(type == 666) {
			if(testbool && testnick != null) {
				int chattype = Config.readInt((short) 116);
				String[] imMirror = { "AV", "DI", "NA" };
				if(chattype != 2 && chattype == 1 && testival == 1)
					testival = 2;
				String statusStr = imMirror[testival];

				ServerRequest modereq = ServerRequest.ofStringsAndFlags("", statusStr, "", "", false, false, false);
				controller.transport.send(modereq, null, 0, false);
				// The kind is written before refreshIcon, so the header shows the new choice.
				Config.writeInt((short) 7, testival);
				refreshIcon();
			}
		} else if(testbool && type == 667) {
			showConfirm(pendingName);
		} else if(testbool && type == 668) {
			showConfirm(testnick);
		} else {
			// Any other result, including a negative 667 or 668, closes the screen.
			close();
		}
	}

	/**
	 * Handles the response to a server request.
	 */
	public void handleResult(boolean ok, ParsedDocument doc, int state) {
		// A successful reply for a state other than 1 is ignored. For state 1, a success code in
		// the first string passes the document to transport.cancel and shows an info alert; a
		// failed reply or any other code shows the connection error.
		if(ok) {
			if(state != 1)
				return;
			String error = doc.getFirstString();
			if(Config.isSuccessCode(error)) {
				OZCommunicator.instance.transport.cancel(doc);
				OZCommunicator.showAlert(Strings.getString(1005), AlertType.INFO, getView());
				return;
			}
		}
		showConnectionError();
	}

	/**
	 * Checks if a command is requested.
	 */
	public synchronized boolean handleCommand(Command c) {
		// With nothing selected, only cmdOpen applies.
		if(list.isSelectionEmpty())
			return c == cmdOpen;
		boolean match = false;
		int index = list.drawCornerIcon();
		String item = list.getSelectedItem();

		if(item.length() > 0 && !list.isAllMarker(item))
			switch(index) {
				// Primary, and properties for non-query items, match and fall through harmlessly;
				// cmdAssignLeft, cmdAssignRight and cmdShowText on non-path items strip the prefix
				// and fall through to the group 1 and 2 checks; anything else stops here.
				case 0 :
					if(c == cmdPrimary || (c == cmdProperties && !MessageNotifier.isQueryAddress(item))) {
						match = true;
					} else if((c == cmdAssignLeft || c == cmdAssignRight || c == cmdShowText) && !MessageNotifier.isPath(item)) {
						item = MessageNotifier.stripPrefix(item);
					} else {
						break;
					}

				case 1 :
				case 2 :
					if((c == cmdAssign || c == cmdUnassign || c == cmdAssignLeft || c == cmdAssignRight)) {
						// In mode 4, cmdAssignLeft and cmdAssignRight are refused for items that
						// have a stored name.
						int mode = Config.readInt((short) 106);
						// Assign applies to unselected items and unassign to selected ones, never
						// to the configured own address; assign is further refused for kind "AV"
						// or for stored entries.
						if(((c == cmdAssign && !EntryStore.isSelected(item)) || (c == cmdUnassign && EntryStore.isSelected(item))) &&
							!Config.sameAddress(item, Config.readString((short) 101))) {
							if(c != cmdAssign || !(EntryStore.getKind(item).equals("AV") || EntryStore.containsEntry(item)))
								match = true;
						} else
							if(((c == cmdAssignLeft && !EntryStore.containsEntry(item)) ||
								(c == cmdAssignRight && EntryStore.containsEntry(item)))) {
									if(4 == mode && EntryStore.hasName(item)) {
										match = false;
									} else {
										match = true;
									}
								}
					} else if(c == cmdDelete && (!Config.isMode4() || !EntryStore.containsEntry(item))) {
						match = true;
					} else if(c == cmdShowText || (c == cmdAssignOther)) {
						match = true;
					} else if(c == cmdCancel) {
						// cmdCancel answers directly from hasName and skips the header checks
						// below.
						return EntryStore.hasName(item);
					}

					break;
			}

		// On a group header, cmdMoveDown matches when the group is expanded and cmdMoveUp when it
		// is collapsed, in line with commandAction, where up expands and down collapses.
		if(list.isHeaderSelected()) {
			if(list.isExpanded(index) && c == cmdMoveDown)
				match = true;
			if(!list.isExpanded(index) && c == cmdMoveUp)
				match = true;
		}
		return match;
	}

	/**
	 * Destroys resources.
	 */
	public void close() {
		// Drops the popup reference before the base class closes the screen.
		popup = null;
		super.close();
	}
}
