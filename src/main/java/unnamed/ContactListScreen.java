package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContactListScreen extends AbstractScreen {
  private CollapsibleList contacts;
  private CommandSet commandSet;
  private Command openCommand;
  private Command addCommand;
  private Command searchCommand;
  private Command renameCommand;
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
  private Command authCommand;
  private Command cancelCommand;
  private int mode;
  private Command moveUpCommand;
  private Command moveDownCommand;
  private String pendingName;
  private Image onlineIcon;
  private Image awayIcon;
  private Image offlineIcon;

  public ContactListScreen(App app, ScreenHost screenHost) {
    super(app, screenHost);
    this.mode = 0;
    this.contacts = new CollapsibleList((String) null);
    this.contacts.addSection(1032, false);
    this.contacts.addSection(1033, true);
    this.contacts.addSection(1034, true);
    this.commandSet = ((TitledCanvas) this.contacts).attachCommands(this);
    this.callCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(63));
    this.moveUpCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(80));
    this.moveDownCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(81));
    this.openCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(1037));
    this.chatCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(72));
    this.infoCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(1019));
    this.inviteCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(1028));
    this.blockCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(38));
    this.unblockCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(34));
    this.acceptCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(1027));
    this.rejectCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(1051));
    if (!Config.isEnabled((short) 119)) {
      this.copyCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(36));
    }
    this.deleteCommand = this.commandSet.itemCommand(this.commandSet.createItemCommand(1018));
    this.addCommand = this.commandSet.showCommand(this.commandSet.createCommand(1000));
    this.searchCommand = this.commandSet.showCommand(this.commandSet.createCommand(1031));
    this.renameCommand = this.commandSet.showCommand(this.commandSet.createCommand(129));
    this.doneCommand = this.commandSet.createCommand(39);
    this.settingsCommand = this.commandSet.showCommand(this.commandSet.createCommand(100));
    this.commandSet.showCommand(CommandSet.BACK);
    this.commandSet.setPrimaryCommand(CommandSet.OK);
    this.commandSet.prepare();
    this.commandSet.arrange();
    this.commandSet.apply();
    this.loadIcons();
    this.populateContacts();
    ((TitledCanvas) this.contacts).refresh();
  }

  public final synchronized void selectContact(String name) {
    int index;
    if ((index = this.findIndex(name)) != -1) {
      this.contacts.markItem(index, name, true);
    }
  }

  public final synchronized void addContact(String name) {
    this.putContact(name, true);
  }

  public final synchronized void putContact(String name, boolean refresh) {
    final int cursor = this.findIndex(name);
    final boolean authorized = EntryDirectory.isInBlock(name);
    final int direction = EntryDirectory.indexOf(name);
    if (cursor != -1 && direction == -1 && !authorized) {
      this.contacts.markItem(cursor, name, false);
    }
    if (direction != -1) {
      this.addEntry(direction, cursor, true, name);
    }
    else if (authorized) {
      this.addEntryAt(false, true, name, EntryDirectory.getLabel(name), cursor, true, name);
    }
    if (refresh) {
      ((TitledCanvas) this.contacts).refresh();
    }
  }

  public final synchronized void reloadEntry(String name) {
    int requested;
    if ((requested = !Config.isEmpty(name) ? 1 : 0) != 0 && this.contacts.containsItem(0, name)) {
      this.contacts.setItem(0, name, BacklightTask.getLabel(name), Config.getImage(BacklightTask.getIconId(name)));
      return;
    }
    final int section = this.contacts.getSelectedSection();
    final String cursor = this.contacts.getSelectedKey();
    if (requested != 0) {
      this.contacts.addItem(0, name, BacklightTask.getLabel(name), Config.getImage(BacklightTask.getIconId(name)), false);
    }
    else {
      final String[] onlineList = BacklightTask.getPending();
      for (int i = 0; i < onlineList.length; ++i) {
        final String s = onlineList[i];
        if (!this.contacts.containsItem(0, s)) {
          this.contacts.addItem(0, s, BacklightTask.getLabel(s), Config.getImage(BacklightTask.getIconId(s)), false);
        }
      }
      if (onlineList.length < this.contacts.getItemCount(0)) {
        this.contacts.retainItems(0, onlineList);
      }
      if (onlineList.length == 0) {
        this.contacts.clearSection(0);
      }
    }
    // put the cursor back on the entry that was selected in the first section
    if (section == 0 && !Config.isEmpty(cursor)) {
      try {
        this.contacts.selectItem(section, cursor);
      }
      catch (IndexOutOfBoundsException ex) {}
    }
    ((TitledCanvas) this.contacts).refresh();
  }

  public final synchronized boolean isVisible() {
    return this.contacts != null && this.contacts.isShown();
  }

  private final void loadIcons() {
    this.onlineIcon = TextUtils.prepareIcon(Config.getImage((short)246));
    TextUtils.prepareIcon(Config.getImage((short)241));
    this.awayIcon = TextUtils.prepareIcon(Config.getImage((short)244));
    this.offlineIcon = TextUtils.prepareIcon(Config.getImage((short)253));
  }

  private final synchronized int findIndex(final String name) {
    int n = -1;
    int i = 1;
    while (i <= 2) {
      if (this.contacts.containsItem(i, name)) {
        n = i;
        break;
      }
      ++i;
    }
    return n;
  }

  public final synchronized void activate() {
    this.mode = 0;
    this.reloadEntry((String) null);
    if (Config.isEnabled((short) 128)) {
      this.commandSet.showCommand(this.doneCommand);
    }
    else {
      this.commandSet.hideCommand(this.doneCommand);
    }
    this.commandSet.apply();
    super.screen = this.contacts;
    super.host.navigator.resume();
  }

  private final synchronized void populateContacts() {
    this.refreshStatusIcon();
    final int[] array = new int[Config.getInt((short) 15)];
    final int count = EntryDirectory.collectIndices(array);
    for (int i = 0; count > i; ++i) {
      this.addEntry(array[i], -1, false, (String)null);
    }
    String[] blockList;
    if ((blockList = EntryDirectory.blockList()) != null) {
      for (int j = 0; j < blockList.length; ++j) {
        this.contacts.markItem(2, blockList[j], false);
        this.addEntryAt(false, true, blockList[j], EntryDirectory.getLabel(blockList[j]), -1, false, (String)null);
      }
    }
  }

  private final synchronized int addEntry(int entry, int oldSection, boolean update, String oldKey) {
    final String name = EntryDirectory.getName(entry);
    return this.addEntryAt(EntryDirectory.isAvailable(entry), EntryDirectory.isInBlock(name), name, EntryDirectory.getLabel(entry), oldSection, update, oldKey);
  }

  private final synchronized int addEntryAt(boolean available, boolean blocked, String key, String label, int oldSection, boolean update, String oldKey) {
    int section = 2;
    Image image = Config.getImage((short) 251);
    if (!blocked) {
      section = (available ? 1 : 2);
      image = EntryDirectory.getIcon(key);
    }
    if (update && oldSection == section) {
      this.contacts.setItem(section, key, label, image);
    }
    else {
      if (oldSection != -1) {
        this.contacts.markItem(oldSection, oldKey, false);
      }
      this.contacts.addItem(section, key, label, image, true);
    }
    return section;
  }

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

  public final synchronized void refreshStatusIcon() {
    this.contacts.setStatusIcon(this.iconFor(Config.getInt((short)7)));
  }

  public final synchronized void commandAction(final Command command, final Displayable displayable) {
    super.host.resetIdleTimer();
    App.busy = false;
    try {
      if (this.mode == 2) {
        if (command == CommandSet.CLOSE) {
          this.show();
        }
        if (command == CommandSet.CANCEL) {
          super.host.navigator.disconnect(false);
        }
        return;
      }
      if (displayable instanceof TimedAlert && command == CommandSet.CANCEL) {
        this.show();
        return;
      }
      ScreenHost screenHost = null;
      if (command == CommandSet.OK) {
        super.host.quit();
        return;
      }
      if (command == CommandSet.BACK) {
        this.mode = 2;
        this.display.setCurrent(DialogScreen.createImageConfirm(StringTable.get(1030), StringTable.get(1022), null, CommandSet.CANCEL, CommandSet.CLOSE, this));
        return;
      }
      if (command == this.openCommand) {
        screenHost = this.buildStatusChoice();
      }
      else if (command == this.renameCommand) {
        new RenameScreen(super.host, this).show();
      }
      else if (command == this.settingsCommand) {
        new OptionsScreen(super.host, this).show();
      }
      else if (command == this.addCommand) {
        // prefill the nick of a selected pending entry that is not a contact yet
        String nick = "";
        if (this.contacts.getSelectedSection() == 0 && !this.contacts.isSelectionEmpty() && EntryDirectory.indexOf(nick = BacklightTask.extractName(this.contacts.getSelectedKey())) != -1) {
          nick = "";
        }
        screenHost = new NickActionForm(super.host, this, (short)4, nick, "");
      }
      else if (command == this.searchCommand) {
        final DialogScreen dialogScreen = new DialogScreen(super.host, this);
        dialogScreen.showInput(0, StringTable.get(1031), "");
        dialogScreen.show();
      }
      else if (command == this.doneCommand) {
        this.mode = 1;
        super.host.navigator.send(RemoteRequest.createListRequest("", super.host.navigator.getOwnId()), this, this.mode, true);
        this.display.setCurrent(DialogScreen.createMessage("", StringTable.get(67), null, this));
      }
      else {
        final int section = this.contacts.getSelectedSection();
        if (command == List.SELECT_COMMAND && this.contacts.isHeaderSelected()) {
          if (this.contacts.isExpanded(section)) {
            this.contacts.collapse(section);
          }
          else {
            this.contacts.expand(section);
          }
        }
        else if (command == List.SELECT_COMMAND && ((ChoiceList)this.contacts).multiSelect) {
          screenHost = this.buildStatusChoice();
        }
        else if (command == this.moveUpCommand) {
          this.contacts.expand(section);
        }
        else if (command == this.moveDownCommand) {
          this.contacts.collapse(section);
        }
        else {
          final String key = this.contacts.getSelectedKey();
          if (section != -1 && key.length() > 0 && !this.contacts.isSectionTitle(key)) {
            screenHost = this.handleCommand(command, key);
          }
        }
      }
      if (screenHost != null) {
        screenHost.show();
      }
    }
    catch (Exception ex) {
      return;
    }
  }

  private final ScreenHost buildStatusChoice() {
    final DialogScreen dialogScreen = new DialogScreen(super.host, this);
    int mode = Config.getInt((short)7);
    final String[] statusNames = EntryDirectory.getStatusNames();
    Image[] array;
    int n;
    if ((n = Config.getInt((short)116)) == 2) {
      if (mode >= 2) {
        mode = 0;
      }
      array = new Image[] { Config.getImage((short)244), Config.getImage((short)246) };
    }
    else if (n == 1) {
      if (mode >= 2) {
        --mode;
      }
      array = new Image[] { Config.getImage((short)244), Config.getImage((short)253) };
    }
    else {
      array = new Image[] { Config.getImage((short)244), Config.getImage((short)246), Config.getImage((short)253) };
    }
    dialogScreen.showListWithImages(StringTable.get(1037), statusNames, array, mode, true, 666, true, (short)(-1));
    return dialogScreen;
  }

  private final ScreenHost handleCommand(final Command command, final String s) {
    final String name;
    final String label = EntryDirectory.getLabel(name = BacklightTask.extractName(s));
    AbstractScreen abstractScreen = null;
    if (command == this.infoCommand || command == this.callCommand || command == List.SELECT_COMMAND) {
      if (BacklightTask.isAuthRequest(s)) {
        if (this.authCommand == null) {
          this.authCommand = this.commandSet.createCommand(84);
          this.cancelCommand = this.commandSet.itemCommand(83);
        }
        this.display.setCurrent(DialogScreen.createImageConfirm(StringTable.get(33), StringTable.format(1036, new String[] { name }), null, this.authCommand, this.cancelCommand, this));
        BacklightTask.markUnread(s, false);
        return null;
      }
      abstractScreen = DialogScreen.createEditor(super.host, this, s, label);
      if (BacklightTask.markUnread(s, false)) {
        this.contacts.setItem(0, s, BacklightTask.getLabel(s), Config.getImage(BacklightTask.getIconId(s)));
      }
    }
    else if (command == this.chatCommand) {
      abstractScreen = new DialogScreen(super.host, this);
      ((DialogScreen)abstractScreen).showConfirm(StringTable.get(72), StringTable.get(99), false, StringTable.get(62), 667, true);
      this.pendingName = name;
    }
    else if (command == this.inviteCommand) {
      final String infoText = EntryDirectory.getInfoText(name);
      final ItemCanvas itemCanvas = new ItemCanvas(StringTable.get(1028), false);
      final CommandSet canvasCommands = ((TitledCanvas) itemCanvas).attachCommands(this);
      canvasCommands.setPrimaryCommand(CommandSet.DONE);
      canvasCommands.apply();
      itemCanvas.addText(infoText);
      this.display.setCurrent(itemCanvas);
    }
    else if (command == this.blockCommand || command == this.unblockCommand) {
      boolean blocked = false;
      RemoteRequest remoteRequest;
      if (command == this.unblockCommand) {
        remoteRequest = RemoteRequest.createUnblockRequest(name, super.host.navigator.getOwnId());
      }
      else {
        blocked = true;
        remoteRequest = RemoteRequest.createContactRequest(name, super.host.navigator.getOwnId());
      }
      super.host.navigator.send(remoteRequest, null, 0, false);
      EntryDirectory.setBlocked(name, blocked);
      App.showMessage(blocked ? StringTable.format(1, null) : StringTable.format(0, null), AlertType.CONFIRMATION, this.getDisplayable());
    }
    else if (command == this.acceptCommand) {
      abstractScreen = new NickActionForm(super.host, this, (short)1, name, label);
    }
    else if (command == this.rejectCommand) {
      abstractScreen = new NickActionForm(super.host, this, (short)2, name, label);
    }
    else if (command == this.deleteCommand) {
      abstractScreen = new NickActionForm(super.host, this, (short)3, name, label);
    }
    else if (command == this.copyCommand) {
      abstractScreen = new NickActionForm(super.host, this, (short)5, name, label);
    }
    else if (command == this.authCommand || command == this.cancelCommand) {
      super.host.navigator.send(RemoteRequest.createContactRequest(name, command == this.authCommand), null, this.mode, false);
      BacklightTask.remove(s);
      this.contacts.removeItem(0, s);
      if (Config.isAutoAddEnabled() && command == this.authCommand && !EntryDirectory.hasEntry(name)) {
        abstractScreen = new NickActionForm(super.host, this, (short)4, name, name);
      }
      else {
        this.show();
      }
    }
    else if (command == CommandSet.DONE) {
      this.show();
    }
    return abstractScreen;
  }

  private final synchronized void dismissEntry(final String s) {
    BacklightTask.remove(s);
    this.contacts.removeItem(0, s);
    BacklightTask.markUnread(s, false);
    final String title = StringTable.get(2);
    this.display.setCurrent(DialogScreen.createImageAlert(title, title, null, CommandSet.CANCEL, this, false));
  }

  public final synchronized void handleResult(final String value, int choice, final int requestId, final boolean confirmed) {
    if (requestId == 0) {
      if (confirmed) {
        final String name = Config.normalizeName(value);
        ((AbstractScreen)DialogScreen.createEditor(super.host, this, name, EntryDirectory.getLabel(name))).show();
        return;
      }
      this.show();
    }
    else if (requestId == 666) {
      if (confirmed && value != null) {
        final int statusMode = Config.getInt((short)116);
        final String[] statuses = { "AVAILABLE", "DISCREET", "NOT_AVAILABLE" };
        // in this mode the second choice stands for the last status
        if (statusMode != 2 && statusMode == 1 && choice == 1) {
          choice = 2;
        }
        super.host.navigator.send(RemoteRequest.createStatusRequest("", statuses[choice], "", "", false, false, false), null, 0, false);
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
      this.show();
    }
  }

  public final void openPage(boolean success, Item2 item2, int kind) {
    if (success) {
      if (kind != 1) {
        return;
      }
      if (Config.isValidTarget(item2.getTarget())) {
        App.instance.navigator.open(item2);
        App.showMessage(StringTable.get(1005), AlertType.INFO, this.getDisplayable());
        return;
      }
    }
    this.close();
  }

  public final synchronized boolean isCommandEnabled(final Command command) {
    if (((ChoiceList)this.contacts).multiSelect) {
      if (command == this.openCommand) {
        return true;
      }
      return false;
    }
    if (command == this.searchCommand) {
      if (Config.isLimitedMode() && Config.getInt((short)7) == 2) {
        return false;
      }
      return true;
    }
    final int section = this.contacts.getSelectedSection();
    String key = this.contacts.getSelectedKey();
    boolean enabled = false;
    check: {
      if (key.length() > 0 && !this.contacts.isSectionTitle(key)) {
        switch (section) {
          case 0:
            if (command != this.callCommand && (command != this.chatCommand || BacklightTask.isAuthRequest(key))) {
              if ((command != this.acceptCommand && command != this.rejectCommand && command != this.inviteCommand) || BacklightTask.isSystemEntry(key)) {
                break check;
              }
              // pending entries are checked by the name they carry
              key = BacklightTask.extractName(key);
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
        if (command != this.blockCommand && command != this.unblockCommand && command != this.acceptCommand && command != this.rejectCommand) {
          if (command == this.infoCommand) {
            if ((!Config.isAutoAddEnabled() || !EntryDirectory.isInBlock(key)) && (!Config.isLimitedMode() || (section != 2
                && this.contacts.getSelectedKey().compareTo(Config.getString((short)101)) != 0 && !EntryDirectory.isInBlock(this.contacts.getSelectedKey())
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
          final int policy = Config.getInt((short)106);
          if ((command == this.blockCommand && !EntryDirectory.isBlocked(key)) || (command == this.unblockCommand && EntryDirectory.isBlocked(key))) {
            if (!Config.namesEqual(key, Config.getString((short)101)) && (command != this.blockCommand || (!EntryDirectory.getStatus(key).equals("AV") && !EntryDirectory.isInBlock(key)))) {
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
    if (this.contacts.isHeaderSelected()) {
      if (this.contacts.isExpanded(section) && command == this.moveDownCommand) {
        enabled = true;
      }
      if (!this.contacts.isExpanded(section) && command == this.moveUpCommand) {
        enabled = true;
      }
    }
    return enabled;
  }

  public final void show() {
    super.show();
  }
}
