/*
 * Builds and runs a menu screen with a status header, a list of recent history entries capped at a
 * configured limit, one item per contact group and two shared items, and moves contact entries
 * between a group and the shared items as their online and ignored state changes. Each container
 * keeps its count in a parallel field (itemCounts, firstCount, secondCount, visibleCount), which
 * is raised or lowered beside addChild and removeChild and then written into the container's
 * formatted label. Commands arrive in commandAction, which opens dialogs, editors or a chat itself
 * or hands item commands to handleItemCommand. Dialog answers come back through handleAction,
 * keyed by a numeric action code, and network replies come through onResult, keyed by an Integer
 * tag. Contact changes can be queued with addPending and applied a few at a time by flushPending,
 * while markDirty asks the next showScreen to rebuild the history list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FolderScreen extends BaseScreen
{
  /**
   * Largest number of history entries reloadList puts in mainList, read once from
   * AppConfig.bufferLimits at the index stored under config key 106.
   */
  private final int limit;
  /**
   * Names queued by addPending and drained by flushPending; every addition and removal happens
   * while holding this vector's own monitor.
   */
  private Vector   pendingUpdates = new Vector();
  /**
   * Starts true so the first showScreen builds mainList; markDirty sets it and showScreen clears
   * it, both while holding this object's monitor.
   */
  private boolean  needsReload    = true;
  /**
   * Set by the menu command and cleared when a refresh starts; while it is true, onResult skips
   * the completion notice for 670 replies.
   */
  private boolean  exitRequested;
  /**
   * Name, without its chat prefix, whose status change was sent with tag 675 or 676; onResult uses
   * it to leave and remove the matching query entry.
   */
  private String   selectedName;
  /**
   * Holds the history entries built by reloadList; its label carries their count.
   */
  private GroupItem        mainList;
  /**
   * Shared item shown only on network one; it is filled from collectOnline at load time and later
   * receives offline entries that are ignored.
   */
  private GroupItem        secondCounter;
  /**
   * Shared item filled from collectAll at load time; updateItem later moves offline entries here
   * unless they go to secondCounter.
   */
  private GroupItem        firstCounter;
  /**
   * Parallel to itemCounts: itemCounts[i] is the number of entries counted in groupItems[i], and
   * findGroupIndex maps a group name to that shared index.
   */
  private GroupItem[]      groupItems;
  private MenuScreen    screen;
  private ImageTextItem        header;
  private int[]              itemCounts;
  /**
   * firstCount and secondCount track the children of firstCounter and secondCounter and change
   * only beside a removal or a successful addChild, so the formatted labels match.
   */
  private int                firstCount;
  private int                secondCount;
  /**
   * Count shown in mainList's label; reloadList sets it from the capped length and removeItemFrom
   * lowers it by one for each entry it removes.
   */
  private int                visibleCount;
  private Command syncCommand;
  private Command     chooseCommand;
  private Command     browseCommand;
  private Command     searchCommand;
  private Command     infoCommand;
  private Command     newCommand;
  private Command     logoutCommand;
  private Command     openCommand;
  private Command     sendCommand;
  private Command     renameCommand;
  private Command     viewCommand;
  private Command     propertiesCommand;
  private Command     moveCommand;
  private Command     copyCommand;
  private Command     deleteCommand;
  private Command     transferCommand;
  private Command     settingsCommand;
  /**
   * confirmCommand and cancelCommand stay null until handleItemCommand first opens a query entry,
   * which creates both for its confirm dialog.
   */
  private Command confirmCommand;
  private Command     cancelCommand;
  /**
   * Code passed to setStatus for a confirmed or cancelled query: 0 after showScreen, 1 once a
   * refresh starts, 2 once a reconnect is requested.
   */
  private int    pendingAction    = 0;
  /**
   * Set when the first help command shows the confirm dialog; a second help command while it is
   * set calls app.onPause, and the menu command clears it.
   */
  private boolean  confirmingDelete = false;
  /**
   * Name captured by the rename command; a confirmed 667 answer removes it from the list.
   */
  private String   pendingName;
  /**
   * Number of refresh requests with tag 670 still waiting for onResult; each start adds one and
   * each successful reply takes one away.
   */
  private int          remainingCount   = 0;

  /**
   * Builds the whole screen in on-screen order: header, mainList, one item per group, firstCounter
   * and, on network one, secondCounter; then it creates the commands and reads the history limit.
   * Group and shared-item contents are loaded only when the contact store already has entries;
   * otherwise they start empty with a count of zero.
   */
  public FolderScreen(App app, EventHandler handler)
  {
    super(app, handler);

    screen = new MenuScreen(this);
    screen.setCenterItems(false);
    screen.wrapAround = true;

    Image icon;
    // Fallback width for the header text when the status style has no icon.
    int iconWidth = 32;
    int statusIndex = AppConfig.getInt((short)7);
    icon = IconText.getIcon(getStyle(statusIndex));
    if (icon != null) iconWidth = icon.getWidth();
    // The header is given the menu width plus 20 as its width and starts with empty text; setText
    // below fills in the fitted user id.
    header = ImageTextItem.create(screen, "", getStyle(statusIndex),
                                  MenuScreen.getMenuWidth() + 20, false);
    String formatted = formatHeader(iconWidth, statusIndex);
    boolean monospace = AppConfig.isSpecialNetwork();
    header.setText(formatted, monospace);
    mainList = ItemFactory.create(
      screen, Messages.getString(1032), (short)10240,
      (short)10496, "0", true, false);

    // Message 93 goes into the shared and group labels until a load or an update writes a count in
    // its place.
    String entriesLabel = Messages.getString(93);
    String itemLabel = Messages.getFormattedString(1034, new String[]{
                                                      entriesLabel});
    firstCounter = ItemFactory.create(
      screen, itemLabel, (short)10240,
      (short)10496,
      "0", false, false);
    String label = Messages.getFormattedString(1035, new String[]{entriesLabel});
    secondCounter = ItemFactory.create(
      screen, label, (short)10240,
      (short)10496,
      "0", false, false);
    secondCount = 0;

    screen.addItem(header);
    screen.addItem(mainList);
    firstCount = 0;

    String self = app.mainView.getLoginToken();
    String[] groups = app.mainView.contacts.getNames();
    // Group names come sorted with the entry equal to the login token removed, and each remaining
    // name gets one GroupItem.
    groups = IconText.sortedExcept(groups, self);
    groupItems = new GroupItem[groups.length];
    itemCounts = new int[groups.length];
    int i = 0;
    for (; i < groups.length; i++)
    {
      String groupId = groups[i];
      label = Messages.getFormattedString(1033, new String[]{
                                          Messages.getString(93)});
      GroupItem group = ItemFactory.create(
        screen, label, (short)10240, (short)10496,
        "0", true, false);
      group.name = groupId;
      itemCounts[i] = 0;
      // groupItems[i] must be stored before loadGroup runs, because loadGroup finds the group
      // through findGroupIndex; that search reaches index i before the later slots, which are
      // still null.
      groupItems[i] = group;
      screen.addItem(group);
      if (app.mainView.contacts.hasEntries()) loadGroup(groupId);
    }
    screen.addItem(firstCounter);
    // secondCounter goes on the screen only on network one, and loadFirstGroup fills it only on
    // that network too.
    if (AppConfig.isNetworkOne()) screen.addItem(secondCounter);
    if (app.mainView.contacts.hasEntries()) loadFirstGroup();

    // These commands are created but not added to the screen menu; getCommands hands them out for
    // the selected item.
    openCommand        = screen.createBackCommandFromResource(33);
    sendCommand        = screen.createBackCommandFromResource(34);
    viewCommand        = screen.createBackCommandFromResource(1017);
    propertiesCommand  = screen.createBackCommandFromResource(1028);
    renameCommand      = screen.createBackCommandFromResource(1080);
    moveCommand        = screen.createBackCommandFromResource(1027);
    copyCommand        = screen.createBackCommandFromResource(1052);
    // deleteCommand stays null when config flag 119 is set; getCommands checks the same flag
    // before offering it.
    if (!AppConfig.getFlag((short)119))
    {
      deleteCommand = screen.createBackCommandFromResource(23);
    }
    transferCommand    = screen.createBackCommandFromResource(1016);
    // OK-type commands added here sit in the screen's own menu whatever the selection; browse and
    // settings exist only on network one.
    infoCommand        = screen.addCommand(screen.createOkCommandFromResource(1031));
    searchCommand      = screen.addCommand(screen.createOkCommandFromResource(1000));
    chooseCommand      = screen.addCommand(screen.createOkCommandFromResource(1038));
    if (AppConfig.isNetworkOne())
    {
      browseCommand = screen.addCommand(screen.createOkCommandFromResource(1099));
    }
    this.logoutCommand = screen.addCommand(screen.createOkCommandFromResource(24));
    newCommand       = screen.addCommand(screen.createOkCommandFromResource(86));
    if (AppConfig.isNetworkOne())
    {
      this.settingsCommand = screen.addCommand(screen.createOkCommandFromResource(1086));
    }
    // The sync command is a cancel-type command added to the menu; commandAction decides between
    // reconnecting at once and asking first.
    syncCommand = screen.createCancelCommandFromResource(1030);
    screen.addCommand(syncCommand);
    screen.setDefaultCommand(MenuScreen.helpCommand);
    screen.setMiddleCommand(MenuScreen.backCommand);
    int bufferIndex = AppConfig.getInt((short)106);
    // Example: if key 106 holds 1 and bufferLimits is {10, 20, 50}, reloadList shows at most 20
    // history entries.
    limit = AppConfig.bufferLimits[bufferIndex];

    ChatController.stripPrefix(ChatController.isJoined(null));
    Styles.register(this);

    screen.setSelectedId(1000);
  }

  /**
   * Builds the header text by asking Dialog.formatText to fit the user id into the display width
   * left after the icon. On the special network the current status name is appended and its pixel
   * width is taken off as well; for example a 240-pixel display, a 32-pixel icon and 40-pixel
   * status text leave 168 pixels for the id. A status index of -1 adds no status text there.
   */
  private static String formatHeader(int iconWidth, int statusIndex)
  {
    int statusWidth = 0;
    String statusText = "";
    Font           font;
    font = AppConfig.getDefaultFont();
    if (AppConfig.isSpecialNetwork())
    {
      if (statusIndex != -1)
      {
        statusText = Styles.getNameAt(statusIndex);
        statusWidth = font.stringWidth(statusText);
      }
      String userId = AppConfig.getString((short)101);
      int availableWidth = DisplayHost.getWidth() - iconWidth - statusWidth;
      return Dialog.formatText(1039, userId, availableWidth, font) + statusText;
    }
    // Outside the special network the id comes from config key 138 on network one, 140 on the
    // default network and 101 otherwise.
    String userId;
    if (AppConfig.isNetworkOne())
    {
      userId = AppConfig.getString((short)138);
    }
    else if (AppConfig.isDefaultNetwork())
    {
      userId = AppConfig.getString((short)140);
    }
    else
    {
      userId = AppConfig.getString((short)101);
    }
    int availableWidth = DisplayHost.getWidth() - iconWidth;
    return Dialog.formatText(1039, userId, availableWidth, font);
  }

  /**
   * Removes the user's entry from every container that holds it: findItem runs again after each
   * removal, so an entry in two groups and in firstCounter is removed three times. Each pass
   * lowers that container's count by one and rewrites its label with the new number.
   */
  public final void removeEntry(String userId)
  {
    for (GroupItem item = findItem(userId); item != null; item = findItem(
           userId))
    {
      GroupItem child  = item.findChild(userId);
      item.removeChild(child);
      String remaining;
      if (item == firstCounter)
      {
        firstCount -= 1;
        remaining = Integer.toString(firstCount);
        remaining = Messages.getFormattedString(1034, new String[]{
                                                   remaining});
        item.setText(remaining);
      }
      else if (item == secondCounter)
      {
        secondCount -= 1;
        remaining = Integer.toString(secondCount);
        remaining = Messages.getFormattedString(1035, new String[]{
                                                   remaining});
        item.setText(remaining);
      }
      else
      {
        // Any other container is a group, and its count lives in itemCounts at the group's index.
        int groupIndex = findGroupIndex(item.name);
        itemCounts[groupIndex] -= 1;
        remaining = Messages.getFormattedString(1033, new String[]{
          Integer.toString(itemCounts[groupIndex])});
        item.setText(remaining);
      }
    }
  }

  /**
   * Places one user's entry for one group by current presence. It finds where the entry sits now,
   * then either relabels it in place or moves it to the right container, updating counts and
   * labels. Returns false when either argument is null or the user is not in the contact store,
   * and true otherwise.
   */
  private boolean updateItem(String userId, String groupName)
  {
    if (groupName == null || userId == null) return false;
    // groupName is expected to name one of the groups built in the constructor, because the index
    // is used directly on groupItems.
    int groupIndex = findGroupIndex(groupName);
    GroupItem group = groupItems[groupIndex];
    // previous is the container that holds the entry now: this group first, then firstCounter,
    // then secondCounter on network one only.
    GroupItem previous = findItemIn(userId, group);
    String label;
    int idx = this.app.mainView.contacts.indexOf(userId);
    if (idx < 0) return false;
    label = this.app.mainView.contacts.getDisplayName(idx);
    if (IconText.isEmpty(label)) label = userId;
    boolean online = this.app.mainView.contacts.isOnline(idx);
    // An ignored or NOT_AVAILABLE user stays online only on the special network or network one,
    // and only when the status is exactly NOT_AVAILABLE; an ignored user with any other status
    // counts as offline on every network.
    if (this.app.mainView.contacts.isIgnored(userId) ||
        this.app.mainView.contacts.getStatus(idx).equals("NOT_AVAILABLE"))
    {
      // unavailable entries stay online only on these networks
      online = online &&
               (AppConfig.isSpecialNetwork() || AppConfig.isNetworkOne()) &&
               this.app.mainView.contacts.getStatus(idx).equals("NOT_AVAILABLE");
    }
    boolean ignored = this.app.mainView.contacts.isIgnored(userId);
    // The special network never routes entries by ignored state.
    if (AppConfig.isSpecialNetwork()) ignored = false;
    // The first digit of the sort key comes from online here, not from the flagged state used at
    // load time, so online entries sort as 0 unless the user is ignored, which forces 2.
    String sortKey = statusSortKey(userId, label, online);
    short iconId  = this.app.mainView.contacts.getIconId(userId, idx);
    GroupItem entry = null;
    // An existing entry object is reused with a fresh icon and label; a new one is created only
    // when none exists.
    if (previous != null)
    {
      entry = previous.findChild(userId);
      entry.setIconId(iconId);
      entry.setText(label);
    }
    else
    {
      entry = ItemFactory.createEntry(screen, label, iconId, sortKey);
      entry.name = userId;
    }
    // The entry stays where it is when it already sits where its state points: online in this
    // group, offline and not ignored in firstCounter, or offline and ignored in secondCounter;
    // then only its sort label changes.
    if (previous != null && (online && previous == group || !online &&
          (!ignored && previous == firstCounter ||
           ignored && previous == secondCounter)))
    {
      previous.setChildLabel(entry, sortKey);
    }
    else
    {
      // A move first takes the entry out of its old container and lowers that count. For example,
      // an online entry in group 0 that goes offline and is not ignored lowers itemCounts[0] by
      // one and raises firstCount by one.
      if (previous != null)
      {
        previous.removeChild(entry);
        entry.label = sortKey;
        if (previous == firstCounter)
        {
          firstCount -= 1;
        }
        else if (previous == secondCounter)
        {
          secondCount -= 1;
        }
        else
        {
          itemCounts[groupIndex] -= 1;
        }
      }
      if (online)
      {
        // Counts rise only when addChild reports the entry was added. The group label and both
        // shared labels are rewritten here, which also covers the container the entry just left.
        if (group.addChild(entry)) itemCounts[groupIndex] += 1;
        String groupLabel = Messages.getFormattedString(1033,
          new String[]{Integer.toString(itemCounts[groupIndex])});
        group.setText(groupLabel);
        String totalLabel = Messages.getFormattedString(1034,
          new String[]{Integer.toString(firstCount)});
        firstCounter.setText(totalLabel);
        if (AppConfig.isNetworkOne())
        {
          totalLabel =
            Messages.getFormattedString(1035, new String[]{
                                           Integer.toString(secondCount)});
          secondCounter.setText(totalLabel);
        }
      }
      else if (AppConfig.isNetworkOne() && ignored)
      {
        if (secondCounter.addChild(entry)) secondCount += 1;
        String groupLabel = Messages.getFormattedString(1033,
          new String[]{Integer.toString(itemCounts[groupIndex])});
        group.setText(groupLabel);
        String totalLabel = Messages.getFormattedString(1034,
          new String[]{Integer.toString(firstCount)});
        firstCounter.setText(totalLabel);

        totalLabel = Messages.getFormattedString(1035, new String[]{
                                                   Integer.toString(secondCount)});
        secondCounter.setText(totalLabel);
      }
      else
      {
        if (firstCounter.addChild(entry)) firstCount += 1;
        String groupLabel = Messages.getFormattedString(1033,
          new String[]{Integer.toString(itemCounts[groupIndex])});
        group.setText(groupLabel);
        String totalLabel = Messages.getFormattedString(1034,
          new String[]{Integer.toString(firstCount)});
        firstCounter.setText(totalLabel);
        if (AppConfig.isNetworkOne())
        {
          totalLabel =
            Messages.getFormattedString(1035, new String[]{
                                           Integer.toString(secondCount)});
          secondCounter.setText(totalLabel);
        }
      }
    }
    return true;
  }

  /**
   * With a null group name the user is placed in each group the contact store lists for them, and
   * the result is that of the last group processed; for example groups {"A","B"} where only A
   * succeeds give false, and an empty list gives false.
   */
  public final boolean updateEntry(String userId, String groupName)
  {
    boolean updated = false;
    if (groupName == null)
    {
      String[] groups = this.app.mainView.contacts.getGroups(userId);
      for (int i = 0; i < groups.length; i++)
      {
        updated = updateItem(userId, groups[i]);
      }
    }
    else
    {
      updated = updateItem(userId, groupName);
    }
    return updated;
  }

  /**
   * Linear search by name; returns -1 when no group matches.
   */
  private int findGroupIndex(String groupName)
  {
    for (int i = 0; i < groupItems.length; i++)
    {
      GroupItem item = groupItems[i];
      if (item.name.equals(groupName)) return i;
    }
    return -1;
  }

  /**
   * Checks the groups in array order, then firstCounter, then secondCounter even off network one,
   * and returns the first container that holds the user.
   */
  private GroupItem findItem(String userId)
  {
    for (int i = 0; i < groupItems.length; i++)
    {
      GroupItem item = groupItems[i];
      if (item.findChild(userId) != null) return item;
    }
    if (firstCounter.findChild(userId) != null) return firstCounter;
    if (secondCounter.findChild(userId) != null) return secondCounter;
    return null;
  }

  /**
   * Unlike findItem, this checks only the one group given, and checks secondCounter only on
   * network one.
   */
  private GroupItem findItemIn(String userId, GroupItem group)
  {
    if (group.findChild(userId) != null) return group;
    if (firstCounter.findChild(userId) != null) return firstCounter;
    if (AppConfig.isNetworkOne() && secondCounter.findChild(userId) != null)
    {
      return secondCounter;
    }
    return null;
  }

  /**
   * Only flags the history list for rebuilding; the rebuild happens in the next showScreen, which
   * clears the flag under the same monitor.
   */
  public final synchronized void markDirty()
  {
    needsReload = true;
  }

  /**
   * Rebuilds mainList from ChatController's history. The entries are ordered by activity except on
   * network one, cut to limit, turned into new entry items and swapped in for the old children.
   * The previous selection is kept when the same name is still present.
   */
  public final void reloadList()
  {
    String[] tracked;
    tracked = ChatController.getHistory();
    // For example, 30 history entries with a limit of 20 leave 20; the whole array is sorted, but
    // only the first 20 are built.
    int length = tracked.length < limit ? tracked.length : limit;
    visibleCount = length;
    GroupItem[] items  = new GroupItem[length];
    String previousSelection = mainList.getSelectedName();
    GroupItem selected = null;
    if (!AppConfig.isNetworkOne())
    {
      // most recent entries first
      String[] sortKeys = new String[tracked.length];
      for (int i = 0; i < sortKeys.length; i++)
      {
        // Subtracting from Long.MAX_VALUE turns larger keys into smaller numbers; keys 5 and 9
        // become 9223372036854775802 and 9223372036854775798, so the larger key comes first in
        // ascending string order as long as the numbers are the same length.
        sortKeys[i] = String.valueOf(Long.MAX_VALUE - ChatController.chatRoom
                                     .getSortKey(tracked[i]));
      }
      int[] order = IconText.sortIndices(sortKeys, true);
      String[] sorted = new String[tracked.length];
      for (int i = 0; i < order.length; i++)
      {
        sorted[i] = tracked[order[i]];
      }
      tracked = sorted;
    }
    for (int i = 0; i < length; i++)
    {
      String trackedItem = tracked[i];
      ChatController.chatRoom.getSortKey(trackedItem);
      String bareName = ChatController.stripPrefix(trackedItem);
      String label    = this.app.mainView.contacts.getNick(bareName);
      short iconId   = ChatController.classify(trackedItem);
      String itemSortKey;
      // The child sort key is the nick on network one; on other networks it is the position i in
      // the order just computed.
      if (AppConfig.isNetworkOne())
      {
        itemSortKey = this.app.mainView.contacts.getNick(trackedItem);
      }
      else
      {
        itemSortKey = String.valueOf(i);
      }
      items[i] = ItemFactory.createEntry(screen, label, iconId, itemSortKey);
      items[i].name = trackedItem;
      // Selection is restored by comparing full history names, prefix included.
      if (trackedItem.equals(previousSelection)) selected = items[i];
    }
    mainList.clearChildren();
    mainList.addChildren(items);
    if (selected != null) mainList.setSelected(selected);
    String countText = Messages.getFormattedString(1032,
      new String[]{Integer.toString(length)});
    mainList.setText(countText);
  }

  public final boolean isListReady()
  {
    if (screen != null && MenuScreen.isAvailable()) return true;
    return false;
  }

  /**
   * Resets pendingAction to 0, rebuilds the history list only when something marked it dirty, then
   * makes this screen the current one.
   */
  public final void showScreen()
  {
    System.gc();
    pendingAction = 0;
    if (needsReload)
    {
      synchronized (this)
      {
        reloadList();
        needsReload = false;
      }
    }
    this.currentScreen = screen;
    SignOnManager.markSessionStart();
  }

  private String statusKey(String userId, String label)
  {
    boolean special = this.app.mainView.contacts.isFlagged(userId);
    return statusSortKey(userId, label, special);
  }

  // sort key: 0 = flagged, 1 = other, 2 = ignored, then the lowercased label
  private String statusSortKey(String userId, String label, boolean special)
  {
    boolean ignored = this.app.mainView.contacts.isIgnored(userId);
    int sortGroup = 1;
    if (special) sortGroup = 0;
    // ignored is checked last, so it wins over special; a flagged and ignored user labelled Bob
    // gets "2 bob".
    if (ignored) sortGroup = 2;
    StringBuffer builder = new StringBuffer();
    builder.append(sortGroup);
    builder.append(" ");
    builder.append(label.toLowerCase());
    return builder.toString();
  }

  /**
   * Fills one group from the contact store's index list for that group. Each entry's label falls
   * back to the user id, and its sort key comes from statusKey. An unknown group name returns with
   * nothing changed.
   */
  private void loadGroup(String groupName)
  {
    int groupIndex = findGroupIndex(groupName);
    if (groupIndex < 0) return;
    GroupItem group = groupItems[groupIndex];
    Vector indices = new Vector();
    this.app.mainView.contacts.collectGroup(groupName, indices);
    GroupItem[] items = new GroupItem[indices.size()];
    int i = 0;
    while (i != indices.size())
    {
      int entryIndex = ((Integer)indices.elementAt(i)).intValue();
      String userId = this.app.mainView.contacts.getNameAt(entryIndex);
      String label = this.app.mainView.contacts.getDisplayName(
        entryIndex);
      if (IconText.isEmpty(label)) label = userId;
      short iconId = this.app.mainView.contacts.getStatusIcon(
        userId);
      String key    = statusKey(userId, label);
      items[i] = ItemFactory.createEntry(screen, label, iconId, key);
      items[i].name = userId;
      i++;
    }
    // The count grows by addChildren's return value, not by the array length.
    int added = group.addChildren(items);
    itemCounts[groupIndex] += added;
    String groupText = Integer.toString(itemCounts[groupIndex]);
    groupText = Messages.getFormattedString(1033, new String[]{groupText});
    group.setText(groupText);
  }

  /**
   * Follows the same steps as loadGroup for firstCounter, using every indexed contact from
   * collectAll; on network one it goes on to fill secondCounter.
   */
  private void loadFirstGroup()
  {
    Vector indices = new Vector();
    this.app.mainView.contacts.collectAll(indices);
    GroupItem[] items = new GroupItem[indices.size()];
    int i = 0;
    while (i != indices.size())
    {
      int entryIndex = ((Integer)indices.elementAt(i)).intValue();
      String userId = this.app.mainView.contacts.getNameAt(entryIndex);
      String label = this.app.mainView.contacts.getDisplayName(
        entryIndex);
      if (IconText.isEmpty(label)) label = userId;
      short key   = this.app.mainView.contacts.getStatusIcon(
        userId);
      String sortKey = statusKey(userId, label);
      items[i] = ItemFactory.createEntry(screen, label, key, sortKey);
      items[i].name = userId;
      i++;
    }
    int added = firstCounter.addChildren(items);
    firstCount += added;
    String countText = Integer.toString(firstCount);
    countText = Messages.getFormattedString(1034, new String[]{countText});
    firstCounter.setText(countText);
    if (AppConfig.isNetworkOne()) loadSecondGroup();
  }

  /**
   * Fills secondCounter from the contacts returned by collectOnline and raises secondCount by the
   * number addChildren accepted.
   */
  private void loadSecondGroup()
  {
    Vector indices = new Vector();
    this.app.mainView.contacts.collectOnline(indices);
    GroupItem[] items = new GroupItem[indices.size()];
    int i = 0;
    while (i != indices.size())
    {
      int entryIndex = ((Integer)indices.elementAt(i)).intValue();
      String userId = this.app.mainView.contacts.getNameAt(entryIndex);
      String label = this.app.mainView.contacts.getDisplayName(
        entryIndex);
      if (IconText.isEmpty(label)) label = userId;
      short key   = this.app.mainView.contacts.getStatusIcon(
        userId);
      String sortKey = statusKey(userId, label);
      items[i] = ItemFactory.createEntry(screen, label, key, sortKey);
      items[i].name = userId;
      i++;
    }
    int added = secondCounter.addChildren(items);
    secondCount += added;
    String countText = Integer.toString(secondCount);
    countText = Messages.getFormattedString(1035, new String[]{countText});
    secondCounter.setText(countText);
  }

  /**
   * Finds the status index's position in the list of available statuses and returns the style
   * stored at that position.
   */
  public static short getStyle(int index)
  {
    return Styles.getStyles()[App.indexOf(AppConfig.getAvailableStatuses(), index)];
  }

  /**
   * Recomputes the header after a status change: the icon style, the icon width (32 when there is
   * no icon) and the fitted text, the same steps the constructor takes.
   */
  public final void refreshHeader()
  {
    Image icon;
    int iconWidth = 32;
    int statusIndex = AppConfig.getInt((short)7);
    short style;
    style = getStyle(statusIndex);
    icon = IconText.getIcon(style);
    if (icon != null) iconWidth = icon.getWidth();
    header.imageId = style;
    String formatted = formatHeader(iconWidth, statusIndex);
    boolean monospace = AppConfig.isSpecialNetwork();
    header.setText(formatted, monospace);
    applyMode(statusIndex);
  }

  private static void applyMode(int index)
  {
    int uiMode = -1;
    switch (index)
    {
    case 0: uiMode = 0; break;
    case 1:   uiMode = 1; break;
    case 2:     uiMode = 2; break;
    default: break;
    }
    if (uiMode != -1)
    {
      AppConfig.getInstance();
      AppConfig.getInt((short)106);
    }
  }

  /**
   * Returns the per-item commands for the focused item: none for the header, a fixed set for the
   * history list, and a set built from configuration and contact state for groups and shared
   * items.
   */
  public final Command[] getCommands(BaseItem item, MenuScreen screen)
  {
    if (item == this.header)
    {
      return null;
    }
    // Items that are not GroupItems keep an empty name, which leads to the empty array at the end.
    String selectedName = "";
    if (item instanceof GroupItem)
    {
      GroupItem menuItem = (GroupItem)item;
      selectedName = menuItem.getSelectedName();
    }
    int selectedIndex = AppConfig.getInt((short)106);
    // The last action offered is move, or copy when the selected user is ignored.
    Command action = this.moveCommand;
    if (selectedName.length() > 0 && this.app.mainView.contacts.isIgnored(
          selectedName))
    {
      action = this.copyCommand;
    }
    if (item == this.mainList)
    {
      if (selectedName.length() > 0)
      {
        // When config key 106 holds 2, a pending user or a query entry gets no move or copy
        // action.
        if (2 == selectedIndex && (this.app.mainView.contacts
                                   .isPending(selectedName) ||
                                   ChatController.isQuery(selectedName)))
        {
          return new Command[]{this.openCommand, this.sendCommand,
            this.renameCommand, this.propertiesCommand};
        }
        return new Command[]{this.openCommand, this.sendCommand,
          this.renameCommand, this.propertiesCommand, action};
      }
      // An empty history selection gives null, unlike the empty array returned for other items.
      return null;
    }
    Vector options = new Vector();
    if (selectedName.length() > 0)
    {
      // View is always offered off network one; on network one it is left out for firstCounter,
      // for the user id stored under key 101 and for ignored users.
      if (!AppConfig.isNetworkOne() || item != this.firstCounter &&
          selectedName.compareTo(AppConfig.getString((short)101)) != 0 &&
          !this.app.mainView.contacts.isIgnored(selectedName))
      {
        options.addElement(this.viewCommand);
      }
      options.addElement(this.propertiesCommand);
      // This test matches the constructor's, so deleteCommand is never added while it is null.
      if (!AppConfig.getFlag((short)119))
      {
        options.addElement(this.deleteCommand);
      }
      options.addElement(this.transferCommand);
      // Same rule as the history list: with key 106 at 2, pending users get no move or copy
      // action.
      if (2 != selectedIndex || !this.app.mainView.contacts.isPending(
            selectedName))
      {
        options.addElement(action);
      }
      Command[] actions = new Command[options.size()];
      options.copyInto(actions);
      return actions;
    }
    return new Command[0];
  }

  /**
   * Handles every command. It resets the idle counter and handles the global commands first. It
   * then picks a next view for the screen-menu commands and finally passes item commands to
   * handleItemCommand. Any exception is caught and ignored.
   */
  public final void commandAction(Command command, BaseItem contextItem,
                                  MenuScreen menu)
  {
    this.app.resetIdleCounter();
    System.gc();
    try
    {
      if (command == MenuScreen.menuCommand)
      {
        // The menu command backs out of the help confirmation and marks an exit, so the next 670
        // reply shows no notice.
        confirmingDelete = false;
        exitRequested = true;
        show();
        return;
      }
      // Help takes two steps: the first press opens a confirm dialog whose accept command is
      // helpCommand again, and its second arrival, with confirmingDelete set, calls app.onPause.
      if (command == MenuScreen.helpCommand)
      {
        if (confirmingDelete)
        {
          confirmingDelete = false;
          this.app.onPause();
          return;
        }
        confirmingDelete = true;
        MenuScreen confirm = Dialog.createConfirm(
          Messages.getString(12), Messages.getString(1088),
          MenuScreen.helpCommand, MenuScreen.menuCommand, this);
        DisplayHost.show(confirm);
        return;
      }
      if (command == syncCommand)
      {
        String[] messages = ChatController.getHistory();
        // On network one, an empty or null history skips the dialog and reconnects at once;
        // otherwise a dialog with code 668 asks first, and handleAction's 668 branch then does the
        // same reconnect.
        if (AppConfig.isNetworkOne() && (messages == null || messages
                                         .length <= 0))
        {
          pendingAction = 2;
          this.app.mainView.reconnect();
          return;
        }
        Dialog syncDialog = new Dialog(this.app, this);
        syncDialog.configure(null, Messages.getString(1020), false,
                             Messages.getString(32), 668, false);
        syncDialog.show();
        return;
      }
      if (command == MenuScreen.cancelCommand)
      {
        show();
        return;
      }
      if (command == this.infoCommand)
      {
        Dialog dialog = new Dialog(this.app, this);
        dialog.configureInput(0, Messages.getString(1031), "");
        dialog.show();
        return;
      }
      if (command == this.settingsCommand)
      {
        MenuScreen about = App.createAboutForm(this, true, true);
        DisplayHost.show(about);
        return;
      }
      String itemName = "";
      if (contextItem != null)
      {
        itemName = contextItem.name;
      }
      EventHandler nextView = null;
      // Commands that lead to another view set nextView, which is shown at the end.
      if (command == chooseCommand)
      {
        nextView = this.openFolderPicker();
      }
      else if (command == browseCommand)
      {
        nextView = createChooser();
      }
      else if (command == newCommand)
      {
        nextView = new Globals(this.app, this);
      }
      else if (command == searchCommand)
      {
        String initialName = "";
        // Search fills in a name only from the history list: the leading '?' is dropped and a name
        // already in the contact store is cleared, so "?bob" becomes "bob", then "" if bob is a
        // contact.
        if (this.screen.selectedItem == this.mainList)
        {
          initialName = ((GroupItem)this.screen.selectedItem)
                        .getSelectedName();
          if (initialName.startsWith("?"))
          {
            int separator = initialName.indexOf("?") + 1;
            initialName = initialName.substring(separator);
          }
          if (this.app.mainView.contacts.indexOf(initialName) != -1)
          {
            initialName = "";
          }
        }
        String defaultName = IconText.removeSpaces(initialName);
        nextView = new AccountEditor(this.app, this, (short)4,
                                     defaultName, "",
                                     itemName);
      }
      else
      {
        // Starts a contact refresh with tag 670. It counts the refresh in remainingCount and
        // clears exitRequested so onResult can show the completion notice, and a progress screen
        // covers the wait.
        if (command == this.logoutCommand)
        {
          pendingAction = 1;
          exitRequested = false;
          this.remainingCount += 1;
          this.app.mainView.refreshContacts(null, this, 670);
          show();
          MenuScreen progressView = Dialog.createProgress(
            null, Messages.getString(1024), null, this);
          DisplayHost.show(progressView);
          return;
        }
        // cancelCommand counts here only while the header is not selected. The name is stored
        // without its chat prefix for onResult, and the reply tag is 675 for confirm or 676 for
        // cancel.
        if (command == confirmCommand ||
            (command == cancelCommand && !isSelectionHeader()))
        {
          BaseItem selectedItem = screen.selectedItem;
          String selectedName = "";
          if (selectedItem instanceof GroupItem)
          {
            selectedName = ((GroupItem)selectedItem).getSelectedName();
          }
          if (selectedItem != null && selectedName.length() > 0)
          {
            selectedName = ChatController.stripPrefix(selectedName);
            this.selectedName = selectedName;
            MenuScreen progressView = Dialog.createProgress(
              null, Messages.getString(1024), null, this);
            DisplayHost.show(progressView);
            this.app.mainView.setStatus(selectedName, command == confirmCommand,
                                        this, command == confirmCommand ? 675 : 676, false);
            return;
          }
        }
        else if (menu == screen)
        {
          // With the header focused, select, back and close open the status chooser.
          if (isSelectionHeader())
          {
            if (command == MenuScreen.closeCommand ||
                command ==
                MenuScreen.backCommand || command == List.SELECT_COMMAND)
            {
              nextView = openFolderPicker();
            }
          }
          else
          {
            BaseItem selected = screen.selectedItem;
            String selectedName;
            if (selected != null && selected instanceof GroupItem &&
                (selectedName = ((GroupItem)selected).getSelectedName()).length() > 0)
            {
              // handleItemCommand returns false for send even after it has shown an alert or a
              // message screen, so send is left out of the show() that would replace that view.
              if (!handleItemCommand(command, selectedName, itemName) &&
                  command != sendCommand)
              {
                show();
              }
              return;
            }
          }
        }
      }
      if (nextView != null)
      {
        nextView.show();
        return;
      }
      show();
    }
    catch (Exception exception) { }
  }

  /**
   * Opens the status selection on the current status from key 7, with code 666, the code handled
   * by handleAction's status branch.
   */
  private EventHandler openFolderPicker()
  {
    return App.instance.createSelectionForm(this, AppConfig.getInt((short)7), 666, true, true);
  }

  /**
   * Creates and shows the network-one chooser and returns it as the next view.
   */
  private EventHandler createChooser()
  {
    ConfigScreen chooser = new ConfigScreen(App.instance, this);
    chooser.show();
    return chooser;
  }

  /**
   * Carries out a command on one selected entry. Open-type commands (view, open, select, back)
   * start a chat or, for query entries, ask for confirmation; other commands open dialogs, editors
   * or the info screen. Returns true when it has shown something or redisplayed this screen
   * itself, and false otherwise, the send command included.
   */
  private boolean handleItemCommand(Command command, String selectedName,
                                    String contextGroup)
  {
    EventHandler alert = null;
    String nick = this.app.mainView.contacts.getNick(selectedName);
    String[] groups;
    // With no context group the user's first group is used; groups {"Work","Home"} give "Work".
    if (IconText.isEmpty(contextGroup) &&
        (groups = this.app.mainView.contacts.getGroups(selectedName)) != null &&
        groups.length > 0)
    {
      contextGroup = groups[0];
    }
    if (command != viewCommand && command != openCommand && command !=
        List.SELECT_COMMAND && command != MenuScreen.backCommand)
    {
      if (command == sendCommand)
      {
        // Sending needs the current room's time to be later than the user's last activity, and at
        // least one message must exist; otherwise an error alert is shown.
        boolean recentlyActive = Globals.currentRoom
                                 .getTime() > ChatController
                                 .chatRoom.getLastActivity(selectedName);
        if (!recentlyActive)
        {
          Dialog.showAlert(null, Messages.getString(1085), AlertType.ERROR, -2,
                           this);
        }
        else if (ChatController.getMessages(selectedName).length < 1)
        {
          Dialog.showAlert(null, Messages.getString(10), AlertType.ERROR, -2,
                           this);
        }
        else
        {
          String messageNick = this.app.mainView.contacts.getNick(selectedName);
          // The message screen is opened with code 699, which handleAction answers by passing id
          // to ChatController.sendMessage.
          MessageScreen.create(this.app, this,
                               selectedName, messageNick, 699);
        }
      }
      else
      {
        if (command == renameCommand)
        {
          Dialog renameDialog = new Dialog(this.app, this);
          renameDialog.configure(null, Messages.getString(1081), false,
                                 Messages.getString(32), 667, false);
          // pendingName is kept for the 667 answer in handleAction, which removes that entry.
          this.pendingName = selectedName;
          renameDialog.show();
          return true;
        }
        if (command == propertiesCommand)
        {
          BaseCanvas info = buildInfoScreen(selectedName);
          DisplayHost.show(info);
          return true;
        }
        // Move, copy, transfer and delete open an AccountEditor in modes 1, 2, 6 or 3, and 5, each
        // with the nick and the context group.
        if (command == moveCommand)
        {
          alert = new AccountEditor(this.app, this, (short)1,
                                    selectedName, nick,
                                    contextGroup);
        }
        else if (command == copyCommand)
        {
          alert = new AccountEditor(this.app, this, (short)2,
                                    selectedName, nick,
                                    contextGroup);
        }
        else if (command == transferCommand)
        {
          alert = new AccountEditor(this.app, this,
                                    AppConfig.isNetworkOne() &&
                                    !this.app.mainView.contacts.isIgnored(selectedName)
                                    ? (short)6 : (short)3,
                                    selectedName, nick, contextGroup);
        }
        else if (command == deleteCommand)
        {
          alert = new AccountEditor(this.app, this, (short)5,
                                    selectedName, nick,
                                    contextGroup);
        }
        else if (command == confirmCommand || command == cancelCommand)
        {
          // A confirm or cancel that reaches here sends the status with the current pendingAction
          // code and no callback, leaves the channel and marks the history dirty.
          String clean = ChatController.stripPrefix(selectedName);
          this.app.mainView.setStatus(clean, command == confirmCommand, null,
                                      this.pendingAction, false);
          ChatController.leaveChannel(selectedName);
          markDirty();
          // Only a confirm on the special network for a user who is not pending goes on to an
          // AccountEditor in mode 4; every other case redisplays this screen.
          if (!AppConfig.isSpecialNetwork() || command !=
              confirmCommand || this.app.mainView.contacts
              .isPending(clean))
          {
            show();
            return true;
          }
          alert = new AccountEditor(this.app, this, (short)4, clean,
                                    clean, contextGroup);
        }
      }
    }
    else
    {
      // Query entries are not opened directly: the confirm and cancel commands are created on
      // first use, and a dialog asks, showing the stripped name cut to the display width minus 12
      // in the monospace font.
      if (ChatController.isQuery(selectedName))
      {
        if (confirmCommand == null)
        {
          confirmCommand = screen.createCancelCommandFromResource(40);
          cancelCommand = screen.createOkCommandFromResource(39);
        }
        Font monoFont = AppConfig.getMonospaceTextFont();
        String queryLabel = ChatController.stripPrefix(selectedName);
        if (monoFont.stringWidth(queryLabel) > DisplayHost.getWidth() - 12)
        {
          queryLabel = MenuScreen.truncateText(
            monoFont, queryLabel, DisplayHost.getWidth() - 12);
        }
        MenuScreen query = Dialog.createConfirm(
          Messages.getString(22),
          Messages.getFormattedString(1037, new String[]{queryLabel}),
          confirmCommand, cancelCommand, this);
        DisplayHost.show(query);
        return true;
      }
      BaseItem  focusedItem = screen.selectedItem;
      // On network one, the history list or the open command starts a chat for a user who is not
      // ignored and is either flagged or not pending.
      if (AppConfig.isNetworkOne() &&
          (focusedItem == mainList || command == openCommand) &&
          !this.app.mainView.contacts.isIgnored(selectedName) &&
          (this.app.mainView.contacts.isFlagged(selectedName) ||
           !this.app.mainView.contacts.isPending(selectedName)))
      {
        Application.current.dispatch(Application.messageArgs(selectedName,
          nick, false, Application.backArgs()));
        return true;
      }
      // Otherwise a chat starts for any entry outside secondCounter, except that on network one
      // firstCounter entries and the user id stored under key 101 are left out.
      if ((!AppConfig.isNetworkOne() || focusedItem != firstCounter &&
           (!(focusedItem instanceof GroupItem) ||
            ((GroupItem)focusedItem).getSelectedName()
            .compareTo(AppConfig.getString((short)101)) != 0) &&
           (focusedItem != firstCounter ||
            !this.app.mainView.contacts.isIgnored(selectedName))) &&
          focusedItem != secondCounter)
      {
        Application.current.dispatch(Application.messageArgs(selectedName,
          nick, false, Application.backArgs()));
        return true;
      }
    }
    if (alert != null)
    {
      alert.show();
      return true;
    }
    // Reached for send, for open-type commands that the rules above refuse, and for commands
    // nothing matched; the caller then shows this screen unless the command was send.
    return false;
  }

  public final void updateSelection()
  {
    String selectedName = "";
    if (this.screen.selectedItem instanceof GroupItem)
    {
      GroupItem item = (GroupItem)this.screen.selectedItem;
      selectedName = item.getSelectedName();
    }
    this.app.mainView.contacts.indexOf(selectedName);
  }

  /**
   * Builds the properties form: the nick (except on the default network), the user id and, for
   * users in the contact store, a status row with its icon and a server row. Values are added
   * through onFieldChanged as styled monospace items after their caption items.
   */
  private BaseCanvas buildInfoScreen(String userId)
  {
    // Drops the leading '?' of a query name, so "?bob" becomes "bob" before the lookup.
    if (userId.startsWith("?"))
    {
      int separator = userId.indexOf("?") + 1;
      userId = userId.substring(separator);
    }
    int idx = this.app.mainView.contacts.indexOf(userId);
    MenuScreen form = Dialog
                      .createForm(Messages.getString(1028), null, MenuScreen.closeCommand,
                                  this);
    form.iconId = -1;
    form.setCenterItems(false);
    if (!AppConfig.isDefaultNetwork())
    {
      form.addItem(ItemFactory.createText(
        form, Messages.getString(1023), false, true, -1,
        true,
        false));
      form.onFieldChanged(ItemFactory.createStyled(
        form, this.app.mainView.contacts.getNick(userId),
        AppConfig.getMonospaceTextFont(), false, true, 255, false, false));
    }
    form.addItem(ItemFactory.createText(
      form, AppConfig.isNetworkOne() ? Messages.getString(57) : Messages.getString(1022),
      false, true, -1, true, false));
    form.onFieldChanged(ItemFactory.createStyled(
      form, userId, AppConfig.getMonospaceTextFont(), false, true, 255, false, false));
    // idx is -1 for names not in the contact store, which then show only the id.
    if (idx != -1)
    {
      String statusLabel = Styles.formatName(
        this.app.mainView.contacts.isFlagged(userId),
        this.app.mainView.contacts.getAlias(userId));
      short statusIcon  = this.app.mainView.contacts.getStatusIcon(
        userId);
      form.addItem(ItemFactory.createText(
        form, Messages.getString(25), false, true, -1, true, false));
      form.addItem(ItemFactory.createText(
        form, " ", false, false, -1, false, false));
      form.addItem(ItemFactory.createIcon(
        form, statusIcon, null, 0, 1, false, false, true, 2, 1));
      form.onFieldChanged(ItemFactory.createStyled(
        form, statusLabel, AppConfig.getMonospaceTextFont(), false, true, 255, false, false));
      form.addItem(ItemFactory.createText(
        form, Messages.getString(13), false, true, -1, true, false));
      String serverName = this.app.mainView.contacts.getServerName(
        idx);
      String networkLabel   = Styles.formatLabel(serverName,
        this.app.mainView.contacts.isFlagged(userId));
      form.onFieldChanged(ItemFactory.createStyled(
        form, networkLabel, AppConfig.getMonospaceTextFont(), false, true, 255, false, false));
    }
    return form;
  }

  /**
   * Leaves the chat channel for the name, then removes its history entry without the query prefix.
   */
  public final void removeFromList(String name)
  {
    ChatController.leaveChannel(name);
    removeItemFrom(name, false);
  }

  /**
   * Removes one history entry, looked up as "?" plus the name for queries. visibleCount and the
   * count label change only when the entry was found. The list is marked dirty in both cases, so
   * the next showScreen rebuilds it from history.
   */
  private void removeItemFrom(String name, boolean isQuery)
  {
    mainList.findChild(name);
    GroupItem queryItem = null;
    if (isQuery)
    {
      queryItem = mainList.findChild("?" + name);
    }
    else
    {
      queryItem      = mainList.findChild(name);
    }
    if (queryItem != null)
    {
      visibleCount -= 1;
      String countText = Integer.toString(visibleCount);
      mainList.removeChild(queryItem);
      countText = Messages.getFormattedString(1032, new String[]{countText});
      mainList.setText(countText);
    }
    markDirty();
  }

  /**
   * Takes answers from the dialogs and editors this screen opens, branching on actionType: 0
   * starts a chat with an entered id, 666 applies a chosen status, 699 sends to the focused entry,
   * 667 removes the renamed entry and 668 reconnects. Other codes, and a declined 0, 699, 667 or
   * 668, redisplay this screen.
   */
  public final void handleAction(String id, int statusIndex, int actionType, boolean confirmed)
  {
    if (actionType == 0)
    {
      if (confirmed)
      {
        String target;
        // The entered id is normalized and stripped of spaces; on network one the away text for
        // statusIndex is appended.
        target = AppConfig.normalizeUserId(id);
        target = IconText.removeSpaces(target);
        if (AppConfig.isNetworkOne())
        {
          target = target + AppConfig.getAwayMessage(statusIndex);
        }
        // For the listed domains on the special and default networks only AppConfig.getUserPart of
        // the id is kept.
        if (AppConfig.isSpecialNetwork())
        {
          if (AppConfig.getDomain(target).startsWith("yahoo."))
          {
            target = AppConfig.getUserPart(target);
          }
        }
        else if (AppConfig.isDefaultNetwork())
        {
          String domain = AppConfig.getDomain(target);
          if (domain.startsWith("aol.com") || domain.startsWith(
                "aim.com"))
          {
            target = AppConfig.getUserPart(target);
          }
        }
        // On network one, entering one's own id (key 101) shows a notice instead of opening a
        // chat.
        if (AppConfig.isNetworkOne() &&
            target.compareTo(AppConfig.getString((short)101)) == 0)
        {
          MenuScreen notice = Dialog.createForm(
            Messages.getString(77), Messages.getString(78),
            MenuScreen.closeCommand, this);
          DisplayHost.show(notice);
          return;
        }
        Application.current.dispatch(Application.messageArgs(
          target, target, false, Application.backArgs()));
      }
      else
      {
        show();
      }
    }
    else if (actionType == 666)
    {
      // A declined status choice does nothing here and leaves the current display as it is.
      if (confirmed && id != null)
      {
        App.instance.applyAvailability(statusIndex, null, true, null,
                                       0);
        refreshHeader();
      }
    }
    else if (actionType == 699)
    {
      String line = "";
      if (screen.selectedItem instanceof GroupItem)
      {
        GroupItem item = (GroupItem)screen.selectedItem;
        line = item.getSelectedName();
      }
      // The focused entry's name goes to sendMessage with id; a declined or null answer redisplays
      // this screen.
      if (confirmed && id != null)
      {
        ChatController.sendMessage(line, id, this, Globals.currentRoom);
      }
      else
      {
        show();
      }
    }
    else if (confirmed && actionType == 667)
    {
      removeFromList(pendingName);
      Dialog.showNotice(Messages.getString(0), AlertType.CONFIRMATION, this);
    }
    else if (confirmed && actionType == 668)
    {
      // pendingAction 2 marks the reconnect, as on the direct path in commandAction.
      pendingAction = 2;
      this.app.mainView.reconnect();
    }
    else
    {
      show();
    }
  }

  /**
   * Handles replies to requests this screen sent, keyed by the Integer tag: 670 for a contact
   * refresh, 675 and 676 for a query confirm or cancel. A token other than 0, or a failed 670
   * reply, ends in handleError; other tags with token 0 are ignored.
   */
  public final void onResult(int token, String messageId, Callback content, Object tag) throws Exception
  {
    // tag must be an Integer and content a Response or null, or these casts throw.
    int tagCode = ((Integer)tag).intValue();
    Response response = (Response)content;
    if (token == 0)
    {
      if (tagCode != 670)
      {
        if (tagCode != 675 && tagCode != 676)
        {
          return;
        }
        if (content != null)
        {
          String code = response.getFirstString();
          // A missing or unsuccessful code, or no stored name, shows error alert 9.
          if (code == null || !AppConfig.isSuccessCode(code) ||
              IconText.isEmpty(this.selectedName))
          {
            App.showAlert(Messages.getString(9), AlertType.ERROR);
          }
          else
          {
            // On success the prefixed query channel is left and its history entry removed; cancel
            // (676) then returns to the main menu.
            ChatController.leaveChannel("?" +
                                        this.selectedName);
            removeItemFrom(this.selectedName, true);
            if (tagCode != 675)
            {
              this.app.mainMenu.show();
              return;
            }
            // A confirm on the special network or network one for a user who is not pending opens
            // an AccountEditor in mode 9 with the default group from key 109, which returns to the
            // main menu.
            if ((AppConfig.isSpecialNetwork() || AppConfig
                 .isNetworkOne()) && !this.app.
                mainView.contacts
                .isPending(this.selectedName))
            {
              String defaultGroupName = AppConfig.getString((short)109);
              AccountEditor groupPrompt = new AccountEditor(
                this.app, this.app.mainMenu, (short)9,
                this.selectedName, this.selectedName,
                defaultGroupName);
              groupPrompt.show();
              return;
            }
          }
        }
        return;
      }
      if (AppConfig.isSuccessCode(response.getFirstString()))
      {
        // When applyPresence reports true, the contact store is flushed and the session
        // disconnected.
        if (App.instance.mainView.applyPresence(response))
        {
          App.instance.mainView.contacts.flush();
          App.instance.mainView.disconnect();
        }
        this.remainingCount -= 1;
        // The completion notice is skipped after an exit request. With flag 14 set it waits until
        // every started refresh has answered: two refreshes bring remainingCount to 2, and only
        // the second reply, which reaches 0, shows it.
        if (!this.exitRequested && (this.remainingCount == 0 || !AppConfig
                                    .getFlag((short)14)))
        {
          Dialog.showNotice(Messages.getString(1005), AlertType.INFO, this);
        }
        return;
      }
    }
    handleError();
  }

  private boolean isSelectionHeader()
  {
    if (this.screen.selectedItem == this.header) return true;
    return false;
  }

  public final void show()
  {
    super.show();
  }

  /**
   * Queues a user name for flushPending, under the same lock flushPending takes before it touches
   * the vector.
   */
  public final void addPending(String key)
  {
    synchronized (pendingUpdates)
    {
      pendingUpdates.addElement(key);
    }
  }

  /**
   * Applies up to five queued names through updateEntry for all of their groups, newest first, and
   * reports whether anything was queued. Painting is paused and screen.paintLock held while the
   * updates run; the vector lock is taken first, then paintLock.
   */
  public final boolean flushPending()
  {
    try
    {
      if (pendingUpdates.size() == 0)
      {
        return false;
      }
      screen.paused = true;
      synchronized (pendingUpdates)
      {
        synchronized (screen.paintLock)
        {
          int processed = 0;
          // For example, with seven queued names, indices 6 down to 2 are handled, two names
          // remain, and true is returned.
          for (int i = pendingUpdates.size() - 1; i >=
               0; i--)
          {
            String key      = (String)pendingUpdates
                              .elementAt(i);
            // removeElement drops the first equal key. With the same key queued twice, the earlier
            // copy goes and the later one is handled on a later call. The key goes before its
            // update, so a key whose update throws is not retried ahead of the rest.
            pendingUpdates.removeElement(key);
            this.updateEntry(key, (String)null);
            // handle at most five entries per call
            if (++processed > 4) break;
          }
        }
      }
      return true;
    }
    catch (Exception exception)
    {
      // An exception also returns true, and the finally block resumes painting in every case.
      return true;
    }
    finally
    {
      screen.paused = false;
    }
  }
}
