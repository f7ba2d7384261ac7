/*
 * Shows a three-section collapsible list and turns its commands into dialogs, forms and remote
 * requests. Section 0 is filled from BacklightTask entries, and sections 1 and 2 from
 * EntryDirectory: a directory entry goes to section 1 when its flag is set, and to section 2 when
 * the flag is clear or the name is blocked. putContact and selectContact keep one name's row in
 * the right section as it changes, while reloadEntry rebuilds or patches section 0. commandAction
 * routes each command, handleCommand deals with those aimed at the selected row, and handleResult
 * and openPage take the answers of dialogs and network requests by request id or kind. The mode
 * field links them: the menu confirm sets mode 2 so its reply is caught first, and mode 1 is sent
 * as the kind that openPage accepts.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContactListScreen extends AbstractScreen {
  /**
   * The rest of the class addresses sections 0, 1 and 2 of this list; findIndex only ever searches
   * sections 1 and 2.
   */
  private CollapsibleList contacts;
  private CommandSet commandSet;
  private Command openCommand;
  private Command addCommand;
  private Command searchCommand;
  private Command renameCommand;
  /**
   * Created here but only put on the screen by buildScreen, and only while setting 128 is on.
   */
  private Command doneCommand;
  private Command callCommand;
  private Command chatCommand;
  private Command infoCommand;
  private Command inviteCommand;
  private Command blockCommand;
  private Command unblockCommand;
  private Command acceptCommand;
  private Command rejectCommand;
  private Command copyCommand;
  private Command deleteCommand;
  private Command settingsCommand;
  /**
   * Created lazily, together with cancelCommand, the first time a question-prefixed row is opened,
   * then reused for every later confirm.
   */
  private Command authCommand;
  private Command cancelCommand;
  /**
   * 0 after buildScreen; 1 once the done request is sent, and also used as that request's kind; 2
   * while the menu confirm is up, when commandAction reacts only to that dialog's close and save
   * commands.
   */
  private int mode;
  private Command moveUpCommand;
  private Command moveDownCommand;
  /**
   * Key of the row chosen with chatCommand, kept until handleResult gets the confirm with request
   * id 667, which reads this field rather than its value argument.
   */
  private String pendingName;
  private Image onlineIcon;
  private Image awayIcon;
  private Image offlineIcon;

  public ContactListScreen(App app, ScreenHost screenHost) {
    super(app, screenHost);
    this.mode = 0;
    // Three groups are added here, and the rest of the class refers to them as sections 0, 1 and
    // 2.
    this.contacts = new CollapsibleList((String) null);
    this.contacts.addGroup(1032, false);
    this.contacts.addGroup(1033, true);
    this.contacts.addGroup(1034, true);
    this.commandSet = ((TitledCanvas) this.contacts).attachListener(this);
    // Every per-row command is registered as an item command; which of them is offered for a given
    // selection is decided by isCommandEnabled.
    this.callCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(63));
    this.moveUpCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(80));
    this.moveDownCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(81));
    this.openCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(1037));
    this.chatCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(72));
    this.infoCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(1019));
    this.inviteCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(1028));
    this.blockCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(38));
    this.unblockCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(34));
    this.acceptCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(1027));
    this.rejectCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(1051));
    // While setting 119 is on, copyCommand stays null, so no incoming command ever matches it.
    if (!Config.isEnabled((short) 119)) {
      this.copyCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(36));
    }
    this.deleteCommand = this.commandSet.addItemCommand(this.commandSet.addBackCommand(1018));
    this.addCommand = this.commandSet.addCommand(this.commandSet.addTextCommand(1000));
    this.searchCommand = this.commandSet.addCommand(this.commandSet.addTextCommand(1031));
    this.renameCommand = this.commandSet.addCommand(this.commandSet.addTextCommand(129));
    this.doneCommand = this.commandSet.addTextCommand(39);
    this.settingsCommand = this.commandSet.addCommand(this.commandSet.addTextCommand(100));
    this.commandSet.addCommand(CommandSet.menuCommand);
    this.commandSet.setDefaultCommand(CommandSet.exitCommand);
    this.commandSet.overrideLeftWithOk();
    this.commandSet.overrideRightWithCancel();
    this.commandSet.refresh();
    // Icons must be loaded before populateContacts, because it calls refreshStatusIcon, which
    // reads them.
    this.loadIcons();
    this.populateContacts();
    ((TitledCanvas) this.contacts).requestRepaint();
  }

  /**
   * Removes the name from section 1 or 2, whichever holds it first, with the removal flag set; a
   * name that is only in section 0, or in no section, is left alone.
   */
  public final synchronized void selectContact(String name) {
    int index;
    if ((index = this.findIndex(name)) != -1) {
      this.contacts.removeItem(index, name, true);
    }
  }

  public final synchronized void addContact(String name) {
    this.putContact(name, true);
  }

  /**
   * Brings one name's row in sections 1 and 2 in line with EntryDirectory. If the name is listed
   * but gone from the directory and not blocked, the row is removed. If it is in the directory,
   * addEntry moves or relabels it. If it is blocked but not in the directory, it goes to section
   * 2. Otherwise nothing happens. Example: a row in section 2 whose flag is now set has oldSection
   * 2; addEntry picks section 1, so the row is removed from 2 and added to 1.
   */
  public final synchronized void putContact(String name, boolean refresh) {
    final int oldSection = this.findIndex(name);
    final boolean blocked = EntryDirectory.isInBlock(name);
    final int entry = EntryDirectory.findIndex(name);
    if (oldSection != -1 && entry == -1 && !blocked) {
      this.contacts.removeItem(oldSection, name, false);
    }
    if (entry != -1) {
      this.addEntry(entry, oldSection, true, name);
    }
    else if (blocked) {
      this.addEntryAt(false, true, name, EntryDirectory.displayTitle(name), oldSection, true, name);
    }
    // Passing false leaves the repaint to the caller.
    if (refresh) {
      ((TitledCanvas) this.contacts).requestRepaint();
    }
  }

  /**
   * With a non-empty name, only that name's section 0 row is relabelled, or added if missing. With
   * a null or empty name, all of section 0 is synced with BacklightTask.getEntries().
   */
  public final synchronized void reloadEntry(String name) {
    int hasName;
    if ((hasName = !Config.isEmpty(name) ? 1 : 0) != 0 && this.contacts.containsItem(0, name)) {
      this.contacts.setItemLabel(0, name, BacklightTask.getDisplayName(name), Config.getIcon(BacklightTask.classifyKind(name)));
      // This early return skips both the focus restore and the repaint below.
      return;
    }
    // The cursor's section and selected text are read before the list changes, so the selection
    // can be put back afterwards.
    final int section = this.contacts.getGroupAtCursor();
    final String selectedKey = this.contacts.getSelectedText();
    if (hasName != 0) {
      this.contacts.updateItem(0, name, BacklightTask.getDisplayName(name), Config.getIcon(BacklightTask.classifyKind(name)), false);
    }
    else {
      final String[] onlineList = BacklightTask.getEntries();
      for (int i = 0; i < onlineList.length; ++i) {
        final String key = onlineList[i];
        if (!this.contacts.containsItem(0, key)) {
          this.contacts.updateItem(0, key, BacklightTask.getDisplayName(key), Config.getIcon(BacklightTask.classifyKind(key)), false);
        }
      }
      // After the loop every entry is present, so a row count above the entry count means some
      // rows are for keys that are no longer listed.
      if (onlineList.length < this.contacts.getItemCount(0)) {
        this.contacts.removeMatching(0, onlineList);
      }
      if (onlineList.length == 0) {
        this.contacts.refreshGroup(0);
      }
    }
    // put the cursor back on the entry that was selected in the first section
    if (section == 0 && !Config.isEmpty(selectedKey)) {
      // focusItem can throw IndexOutOfBoundsException; it is ignored, so a failed refocus still
      // leads to the repaint.
      try {
        this.contacts.focusItem(section, selectedKey);
      }
      catch (IndexOutOfBoundsException ex) {}
    }
    ((TitledCanvas) this.contacts).requestRepaint();
  }

  public final synchronized boolean isVisible() {
    return this.contacts != null && this.contacts.isShown();
  }

  private final void loadIcons() {
    this.onlineIcon = TextUtils.trimToSquare(Config.getIcon((short)246));
    TextUtils.trimToSquare(Config.getIcon((short)241));
    this.awayIcon = TextUtils.trimToSquare(Config.getIcon((short)244));
    this.offlineIcon = TextUtils.trimToSquare(Config.getIcon((short)253));
  }

  /**
   * Returns the first of sections 1 and 2 that holds the name, or -1; section 0 rows are never
   * found here.
   */
  private final synchronized int findIndex(final String name) {
    int section = -1;
    int i = 1;
    while (i <= 2) {
      if (this.contacts.containsItem(i, name)) {
        section = i;
        break;
      }
      ++i;
    }
    return section;
  }

  /**
   * Clears any mode left by an earlier dialog, so later commands take the normal path, and
   * rebuilds all of section 0 through reloadEntry(null).
   */
  public final synchronized void buildScreen() {
    this.mode = 0;
    this.reloadEntry((String) null);
    if (Config.isEnabled((short) 128)) {
      this.commandSet.addCommand(this.doneCommand);
    }
    else {
      this.commandSet.removeCommand(this.doneCommand);
    }
    this.commandSet.refresh();
    super.screen = this.contacts;
    super.host.session.onTimer();
  }

  private final synchronized void populateContacts() {
    this.refreshStatusIcon();
    // The buffer is sized from setting 15; sortedIndices fills it and returns how many slots are
    // valid, so only that many indices are read.
    final int[] sorted = new int[Config.getInt((short) 15)];
    final int count = EntryDirectory.sortedIndices(sorted);
    for (int i = 0; count > i; ++i) {
      this.addEntry(sorted[i], -1, false, (String)null);
    }
    String[] blockList;
    // Each blocked name, including one not in the directory, is first removed from section 2,
    // where the loop above may already have put it, then added again as blocked with the title
    // from displayTitle.
    if ((blockList = EntryDirectory.blockList()) != null) {
      for (int j = 0; j < blockList.length; ++j) {
        this.contacts.removeItem(2, blockList[j], false);
        this.addEntryAt(false, true, blockList[j], EntryDirectory.displayTitle(blockList[j]), -1, false, (String)null);
      }
    }
  }

  /**
   * Reads the name, flag and title stored at a directory index, adds the name's block state, and
   * returns the section the row ends up in.
   */
  private final synchronized int addEntry(int entry, int oldSection, boolean update, String oldKey) {
    final String name = EntryDirectory.nameAt(entry);
    return this.addEntryAt(EntryDirectory.flagAt(entry), EntryDirectory.isInBlock(name), name, EntryDirectory.titleAt(entry), oldSection, update, oldKey);
  }

  /**
   * A blocked key always goes to section 2 with icon 251; any other key goes to section 1 when
   * available, else section 2, with its own directory icon. With update set and oldSection equal
   * to the target section, the row is relabelled in place. Otherwise the row under oldKey is
   * removed from oldSection, unless that is -1, and the key is added to the target section.
   */
  private final synchronized int addEntryAt(boolean available, boolean blocked, String key, String label, int oldSection, boolean update, String oldKey) {
    int section = 2;
    Image image = Config.getIcon((short) 251);
    if (!blocked) {
      section = (available ? 1 : 2);
      image = EntryDirectory.iconFor(key);
    }
    if (update && oldSection == section) {
      this.contacts.setItemLabel(section, key, label, image);
    }
    else {
      if (oldSection != -1) {
        this.contacts.removeItem(oldSection, oldKey, false);
      }
      this.contacts.updateItem(section, key, label, image, true);
    }
    return section;
  }

  /**
   * Maps a stored status index to an icon: 0 gives the icon loaded from 244, 1 the one from 246, 2
   * the one from 253, and any other value gives null.
   */
  private final Image iconFor(int status) {
    Image image = null;
    if (status == 0) {
      image = this.awayIcon;
    }
    else if (status == 1) {
      image = this.onlineIcon;
    }
    else if (status == 2) {
      image = this.offlineIcon;
    }
    return image;
  }

  /**
   * Setting 7 holds the status index that handleResult stores after a status choice.
   */
  public final synchronized void refreshStatusIcon() {
    this.contacts.setIcon(this.iconFor(Config.getInt((short)7)));
  }

  /**
   * Each command first touches the host and clears App.busy. Exceptions from any handler are
   * caught and ignored, so a failing command just ends here.
   */
  public final synchronized void commandAction(final Command command, final Displayable displayable) {
    super.host.touch();
    App.busy = false;
    try {
      // While the menu confirm is up, every command other than its close and save is ignored; mode
      // is not reset here but in buildScreen.
      if (this.mode == 2) {
        if (command == CommandSet.closeCommand) {
          this.dismiss();
        }
        if (command == CommandSet.saveCommand) {
          super.host.session.startSession(false);
        }
        return;
      }
      if (displayable instanceof TimedAlert && command == CommandSet.saveCommand) {
        this.dismiss();
        return;
      }
      ScreenHost nextScreen = null;
      if (command == CommandSet.exitCommand) {
        super.host.pauseNetwork();
        return;
      }
      if (command == CommandSet.menuCommand) {
        this.mode = 2;
        // Switching to mode 2 makes the answer to this confirm go to the check at the top of this
        // method.
        this.display.setCurrent(DialogScreen.createImageConfirm(StringTable.getString(1030), StringTable.getString(1022), null, CommandSet.saveCommand, CommandSet.closeCommand, this));
        return;
      }
      if (command == this.openCommand) {
        nextScreen = this.buildStatusChoice();
      }
      else if (command == this.renameCommand) {
        new NickListScreen(super.host, this).dismiss();
      }
      else if (command == this.settingsCommand) {
        new OptionsScreen(super.host, this).dismiss();
      }
      else if (command == this.addCommand) {
        // prefill the nick of a selected pending entry that is not a contact yet
        String nick = "";
        // The assignment inside the condition only runs when the cursor is on a non-mark row of
        // section 0; nick keeps the stripped name only when the directory lookup returns -1.
        if (this.contacts.getGroupAtCursor() == 0 && !this.contacts.isMarkSelected() && EntryDirectory.findIndex(nick = BacklightTask.stripPrefix(this.contacts.getSelectedText())) != -1) {
          nick = "";
        }
        nextScreen = new NickActionForm(super.host, this, (short)4, nick, "");
      }
      else if (command == this.searchCommand) {
        final DialogScreen dialogScreen = new DialogScreen(super.host, this);
        // The typed text comes back through handleResult with request id 0.
        dialogScreen.showInput(0, StringTable.getString(1031), "");
        dialogScreen.dismiss();
      }
      else if (command == this.doneCommand) {
        this.mode = 1;
        // mode 1 is passed as the request's kind, and openPage only applies a response whose kind
        // is 1.
        super.host.session.sendRequest(RemoteRequest.ofPairC("", super.host.session.getUserName()), this, this.mode, true);
        this.display.setCurrent(DialogScreen.createMessage("", StringTable.getString(67), null, this));
      }
      else {
        final int section = this.contacts.getGroupAtCursor();
        // SELECT on a header toggles its group. moveUp and moveDown expand and collapse the group
        // directly, and isCommandEnabled offers each only on a header in the matching state.
        if (command == List.SELECT_COMMAND && this.contacts.isCursorOnHeader()) {
          if (this.contacts.isExpanded(section)) {
            this.contacts.collapseGroup(section);
          }
          else {
            this.contacts.expandGroup(section);
          }
        }
        else if (command == List.SELECT_COMMAND && ((ChoiceList)this.contacts).noSelection) {
          nextScreen = this.buildStatusChoice();
        }
        else if (command == this.moveUpCommand) {
          this.contacts.expandGroup(section);
        }
        else if (command == this.moveDownCommand) {
          this.contacts.collapseGroup(section);
        }
        else {
          final String key = this.contacts.getSelectedText();
          // Only real entry rows reach handleCommand. Replies from the auth confirm and from the
          // invite canvas also arrive here, so they act on whichever list row is still selected.
          if (section != -1 && key.length() > 0 && !this.contacts.isHeaderText(key)) {
            nextScreen = this.handleCommand(command, key);
          }
        }
      }
      if (nextScreen != null) {
        nextScreen.dismiss();
      }
    }
    catch (Exception ex) {
      return;
    }
  }

  /**
   * Maps stored status 7 into the choice list for the mode in setting 116. Mode 2 offers two
   * choices and folds any status of 2 or more to 0. Mode 1 offers two choices and shifts status 2
   * down to index 1, which handleResult maps back to 2. Any other mode offers all three. Example:
   * mode 1 with stored status 2 preselects index 1. The answer returns as request id 666.
   */
  private final ScreenHost buildStatusChoice() {
    final DialogScreen dialogScreen = new DialogScreen(super.host, this);
    int status = Config.getInt((short)7);
    final String[] statusNames = EntryDirectory.typeChoices();
    Image[] icons;
    int statusMode;
    if ((statusMode = Config.getInt((short)116)) == 2) {
      if (status >= 2) {
        status = 0;
      }
      icons = new Image[] { Config.getIcon((short)244), Config.getIcon((short)246) };
    }
    else if (statusMode == 1) {
      if (status >= 2) {
        --status;
      }
      icons = new Image[] { Config.getIcon((short)244), Config.getIcon((short)253) };
    }
    else {
      icons = new Image[] { Config.getIcon((short)244), Config.getIcon((short)246), Config.getIcon((short)253) };
    }
    dialogScreen.showListWithImages(StringTable.getString(1037), statusNames, icons, status, true, 666, true, (short)(-1));
    return dialogScreen;
  }

  /**
   * name is the key with its prefix stripped and label its directory title; directory and request
   * calls use name, while section 0 and BacklightTask calls use the raw key. Returns a screen to
   * open, or null.
   */
  private final ScreenHost handleCommand(final Command command, final String key) {
    final String name;
    final String label = EntryDirectory.displayTitle(name = BacklightTask.stripPrefix(key));
    AbstractScreen nextScreen = null;
    if (command == this.infoCommand || command == this.callCommand || command == List.SELECT_COMMAND) {
      // A question-prefixed key opens a confirm with authCommand and cancelCommand instead of the
      // editor; the reply comes back through commandAction and lands in the branch for those two
      // commands below.
      if (BacklightTask.hasQuestionPrefix(key)) {
        if (this.authCommand == null) {
          this.authCommand = this.commandSet.addTextCommand(84);
          this.cancelCommand = this.commandSet.addCancelCommand(83);
        }
        this.display.setCurrent(DialogScreen.createImageConfirm(StringTable.getString(33), StringTable.getFormattedString(1036, new String[] { name }), null, this.authCommand, this.cancelCommand, this));
        BacklightTask.setListed(key, false);
        return null;
      }
      nextScreen = DialogScreen.createEditor(super.host, this, key, label);
      // When setListed reports a change, the section 0 row is relabelled so its display name and
      // icon match.
      if (BacklightTask.setListed(key, false)) {
        this.contacts.setItemLabel(0, key, BacklightTask.getDisplayName(key), Config.getIcon(BacklightTask.classifyKind(key)));
      }
    }
    else if (command == this.chatCommand) {
      nextScreen = new DialogScreen(super.host, this);
      ((DialogScreen)nextScreen).showConfirm(StringTable.getString(72), StringTable.getString(99), false, StringTable.getString(62), 667, true);
      this.pendingName = key;
    }
    else if (command == this.inviteCommand) {
      final String infoText = EntryDirectory.describeFull(name);
      final ItemCanvas itemCanvas = new ItemCanvas(StringTable.getString(1028), false);
      final CommandSet canvasCommands = ((TitledCanvas) itemCanvas).attachListener(this);
      // The canvas's only command is cancel, which returns through commandAction and, while a row
      // is still selected, reaches the cancel branch here.
      canvasCommands.setDefaultCommand(CommandSet.cancelCommand);
      canvasCommands.refresh();
      itemCanvas.addText(infoText);
      this.display.setCurrent(itemCanvas);
    }
    else if (command == this.blockCommand || command == this.unblockCommand) {
      boolean blocked = false;
      RemoteRequest remoteRequest;
      if (command == this.unblockCommand) {
        remoteRequest = RemoteRequest.ofPairB(name, super.host.session.getUserName());
      }
      else {
        blocked = true;
        remoteRequest = RemoteRequest.ofPair(name, super.host.session.getUserName());
      }
      // The request is sent without a listener, and the local block state is updated at once
      // without waiting for any reply.
      super.host.session.sendRequest(remoteRequest, null, 0, false);
      EntryDirectory.updateBlock(name, blocked);
      App.showAlert(blocked ? StringTable.getFormattedString(1, null) : StringTable.getFormattedString(0, null), AlertType.CONFIRMATION, this.getDisplay());
    }
    else if (command == this.acceptCommand) {
      // Accept, reject, delete and copy each open NickActionForm with their own kind, 1, 2, 3 and
      // 5; the add command uses kind 4.
      nextScreen = new NickActionForm(super.host, this, (short)1, name, label);
    }
    else if (command == this.rejectCommand) {
      nextScreen = new NickActionForm(super.host, this, (short)2, name, label);
    }
    else if (command == this.deleteCommand) {
      nextScreen = new NickActionForm(super.host, this, (short)3, name, label);
    }
    else if (command == this.copyCommand) {
      nextScreen = new NickActionForm(super.host, this, (short)5, name, label);
    }
    else if (command == this.authCommand || command == this.cancelCommand) {
      // The reply flag is true only for authCommand. The key is then removed from BacklightTask
      // and addItem is called on section 0 with it. In mode 4, an authorized name that is not yet
      // in the directory opens the kind 4 form prefilled with the name; otherwise the screen is
      // dismissed.
      super.host.session.sendRequest(RemoteRequest.ofOneFlag(name, command == this.authCommand), null, this.mode, false);
      BacklightTask.removeEntry(key);
      this.contacts.addItem(0, key);
      if (Config.isMode4() && command == this.authCommand && !EntryDirectory.hasEntry(name)) {
        nextScreen = new NickActionForm(super.host, this, (short)4, name, name);
      }
      else {
        this.dismiss();
      }
    }
    else if (command == CommandSet.cancelCommand) {
      this.dismiss();
    }
    return nextScreen;
  }

  /**
   * Runs after a confirmed chat (id 667) or a confirmed id 668. It removes the key from
   * BacklightTask, calls addItem on section 0 with it, clears its listed flag and shows an alert
   * using string 2 as title and text.
   */
  private final synchronized void dismissEntry(final String key) {
    BacklightTask.removeEntry(key);
    this.contacts.addItem(0, key);
    BacklightTask.setListed(key, false);
    final String title = StringTable.getString(2);
    this.display.setCurrent(DialogScreen.createImageAlert(title, title, null, CommandSet.saveCommand, this, false));
  }

  /**
   * Routes answers by request id: 0 is search, 666 the status choice, 667 the chat confirm, 668 a
   * key passed in value. An unconfirmed 0, 667 or 668 reply, or any unknown id, dismisses the
   * screen, while an unconfirmed 666 does nothing.
   */
  public final synchronized void handleResult(final String value, int choice, final int requestId, final boolean confirmed) {
    if (requestId == 0) {
      if (confirmed) {
        final String name = Config.toLowerNoScheme(value);
        DialogScreen.createEditor(super.host, this, name, EntryDirectory.displayTitle(name)).dismiss();
        return;
      }
      this.dismiss();
    }
    else if (requestId == 666) {
      if (confirmed && value != null) {
        final int statusMode = Config.getInt((short)116);
        // choice indexes this array, so its order must match the three-choice status list.
        final String[] statuses = { "AV", "DI", "NA" };
        // in this mode the second choice stands for the last status
        if (statusMode != 2 && statusMode == 1 && choice == 1) {
          choice = 2;
        }
        // The chosen code is sent without a listener and stored in setting 7 at once, so the title
        // icon changes before any reply arrives.
        super.host.session.sendRequest(RemoteRequest.ofFourFlags("", statuses[choice], "", "", false, false, false), null, 0, false);
        Config.setInt((short)7, choice);
        this.refreshStatusIcon();
      }
    }
    else if (confirmed && requestId == 667) {
      this.dismissEntry(this.pendingName);
    }
    else if (confirmed && requestId == 668) {
      this.dismissEntry(value);
    }
    else {
      this.dismiss();
    }
  }

  /**
   * Receives the done request's response. A successful kind 1 response with a success code is
   * applied to the session and confirmed with an info alert; a successful response of another kind
   * is ignored; a failure or a non-success code shows an error.
   */
  public final void openPage(boolean success, ParsedDocument response, int kind) {
    if (success) {
      if (kind != 1) {
        return;
      }
      if (Config.isSuccessCode(response.getFirstString())) {
        App.instance.session.applyPresence(response);
        App.showAlert(StringTable.getString(1005), AlertType.INFO, this.getDisplay());
        return;
      }
    }
    this.showError();
  }

  /**
   * With no selection only openCommand is offered. searchCommand ignores the selection and is off
   * only when mode 3 is set and status 7 is 2. In the labelled block, break check skips all
   * command rules and goes straight to the header test, while a plain break leaves the switch for
   * the shared rules below.
   */
  public final synchronized boolean isCommandEnabled(final Command command) {
    if (((ChoiceList)this.contacts).noSelection) {
      if (command == this.openCommand) {
        return true;
      }
      return false;
    }
    if (command == this.searchCommand) {
      if (Config.isMode3() && Config.getInt((short)7) == 2) {
        return false;
      }
      return true;
    }
    final int section = this.contacts.getGroupAtCursor();
    String key = this.contacts.getSelectedText();
    boolean enabled = false;
    check: {
      if (key.length() > 0 && !this.contacts.isHeaderText(key)) {
        switch (section) {
          case 0:
            // In section 0, callCommand, and chatCommand on a key without the question prefix, are
            // on. Accept, reject and invite on a key that isPath rejects go on to the shared rules
            // with the prefix stripped. Every other command stays off.
            if (command != this.callCommand && (command != this.chatCommand || BacklightTask.hasQuestionPrefix(key))) {
              if ((command != this.acceptCommand && command != this.rejectCommand && command != this.inviteCommand) || BacklightTask.isPath(key)) {
                break check;
              }
              // pending entries are checked by the name they carry
              key = BacklightTask.stripPrefix(key);
              break;
            }
            enabled = true;
            break check;
          case 1:
          case 2:
            break;
          default:
            break check;
        }
        // Info is on unless mode 4 is set and the key is blocked, or mode 3 is set and the row is
        // in section 2, equals setting 101, is blocked, or status 7 is 2. Invite and copy are
        // always on. Delete returns at once, so the header test never applies to it.
        if (command != this.blockCommand && command != this.unblockCommand && command != this.acceptCommand && command != this.rejectCommand) {
          if (command == this.infoCommand) {
            if ((!Config.isMode4() || !EntryDirectory.isInBlock(key)) && (!Config.isMode3() || (section != 2
                && this.contacts.getSelectedText().compareTo(Config.getString((short)101)) != 0 && !EntryDirectory.isInBlock(this.contacts.getSelectedText())
                && Config.getInt((short)7) != 2))) {
              enabled = true;
            }
          }
          else if (command != this.inviteCommand && command != this.copyCommand) {
            if (command == this.deleteCommand) {
              return EntryDirectory.hasEntry(key);
            }
          }
          else {
            enabled = true;
          }
        }
        else {
          // Block needs isBlockedName false, a key that does not match setting 101, a type other
          // than "AV", and isInBlock false. Unblock needs isBlockedName true and a key that does
          // not match setting 101. Accept needs isInBlock false and reject needs it true, and both
          // are off when setting 106 is 4 and the directory already has the name.
          final int policy = Config.getInt((short)106);
          if ((command == this.blockCommand && !EntryDirectory.isBlockedName(key)) || (command == this.unblockCommand && EntryDirectory.isBlockedName(key))) {
            if (!Config.sameContact(key, Config.getString((short)101)) && (command != this.blockCommand || (!EntryDirectory.typeOf(key).equals("AV") && !EntryDirectory.isInBlock(key)))) {
              enabled = true;
            }
          }
          else if ((command == this.acceptCommand && !EntryDirectory.isInBlock(key)) || (command == this.rejectCommand && EntryDirectory.isInBlock(key))) {
            if (4 == policy && EntryDirectory.hasEntry(key)) {
              enabled = false;
            }
            else {
              enabled = true;
            }
          }
        }
      }
    }
    // On a header, only the move that changes its state is added: moveDown when the group is
    // expanded, moveUp when it is collapsed.
    if (this.contacts.isCursorOnHeader()) {
      if (this.contacts.isExpanded(section) && command == this.moveDownCommand) {
        enabled = true;
      }
      if (!this.contacts.isExpanded(section) && command == this.moveUpCommand) {
        enabled = true;
      }
    }
    return enabled;
  }

  public final void dismiss() {
    super.dismiss();
  }
}
