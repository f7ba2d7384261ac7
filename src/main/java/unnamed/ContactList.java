/*
 * Keeps one contact list per key in parallel fixed-size arrays indexed by contact slot, plus group
 * arrays that hold member slot indexes and two key tables for blocked and alert entries.
 * getInstance caches lists in a static table. Building a list opens a ChatList store named from
 * the key, sizes the arrays from configuration and loads saved records. Most mutators only change
 * memory, and save writes text back under fixed tags only once the dirty flag is set, while block
 * and alert changes save at once. Other methods answer lookups, choose display indexes and icon
 * codes, step a read cursor and pass signals to MainWindow listeners.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ContactList {
  /**
   * Keys are the blocked contact ids, each mapped to an empty string by updateSet, so only key
   * presence matters.
   */
  private Hashtable blockedNumbers;
  private Hashtable alertNumbers;
  /**
   * Slot table shared with displayNames, permissions, statuses, details and notes: slot i
   * describes contactIds[i], and a null id marks a free slot whose other entries are stale until
   * addContact resets them.
   */
  private String[] contactIds;
  private String[] groupNames;
  /**
   * A value of -1 marks a free member slot; every other value is a slot into contactIds.
   */
  private int[][] groupMembers; // indexes
  private String[] displayNames;
  private String[] notes;

  public int groupCount;
 
  /**
   * addContact starts a slot at -1, setPermission stores 0 or 1, and load parses whatever integer
   * was saved; checks compare against 0.
   */
  private int[] permissions; 
  public  ChatList store;
  
  /**
   * Set by markDirty and updateSet; save writes nothing while it is false and clears it after a
   * full write.
   */
  private boolean dirty;
  private String storeKey;
  /**
   * Cursor stepped by advance and compared with groupCount by isAtEnd and remainingCount.
   */
  private int readCount = 0;
  private int contactCount;
  private boolean loaded = false;

  /**
   * Filled only through setDetail; save never writes it, so details start empty after a load.
   */
  private String[] details;
  private String[] statuses;

  private static Hashtable instances = null;
  private static Hashtable pendingKeys = null;
  private static Vector listeners = null;

  public ContactList() {
    Log.info("OZC_ContactList");
  }

  /**
   * initArrays must run before load, because load parses straight into the arrays and tables it
   * allocates.
   */
  private ContactList(final String key) {
    storeKey = key;
    if (store == null) {
      store = new ChatList(buildStoreName(key), -1, -1, false);
      initArrays();
      load();
    }
  }

  /**
   * Drops the cached list without saving it; a later getInstance with the same key builds a new
   * list from the store.
   */
  public static void removeInstance(final String key) {
    if (instances == null) {
      return;
    }
    if (instances.containsKey(key)) {
      instances.remove(key);
      pendingKeys.remove(key);
    }
  }

  /**
   * Returns the cached list for the key, or builds, caches and returns a new one; the first call
   * also creates both static tables that removeInstance and clearInstances depend on.
   */
  public static ContactList getInstance(final String key) {
    ContactList list = null;
    if (instances == null) {
      instances = new Hashtable();
      pendingKeys = new Hashtable();
    }
    if ((list = (ContactList) instances.get(key)) == null) {
      list = new ContactList(key);
      instances.put(key, list);
      pendingKeys.remove(key);
    }
    return list;
  }

  /**
   * Flushes every cached store before emptying the cache, so each list's store is flushed before
   * it becomes unreachable through the cache.
   */
  public static synchronized void clearInstances() {
    if (instances != null) {
      ContactList list = null;
      Enumeration e = null;
      for (e = instances.elements(); e.hasMoreElements();) {
        list = (ContactList) e.nextElement();
        list.store.flush();
      }
      instances.clear();
      pendingKeys.clear();
    }
  }

  /**
   * Joins "CNT_", string setting 0 and the key, then keeps at most 32 characters; with a
   * 30-character key the name is at least 34 long and loses its tail.
   */
  private static String buildStoreName(String key) {
    String name = null;
    name = new StringBuffer().append("CNT_").append(NetworkConfig.getStringSetting((short) 0)).append(key).toString();
    if (name.length() > 32) {
      name = name.substring(0, 32);
    }
    return name;
  }

  /**
   * Contact capacity comes from setting 131 and group capacity from setting 137; notes exist only
   * when isAimSelected is true, so note access depends on that branch.
   */
  private void initArrays() {
    int aMax = NetworkConfig.getIntSetting((short) 131);
    int gMax = NetworkConfig.getIntSetting((short) 137);
    String string = null;
    contactIds = new String[aMax];
    groupNames = new String[gMax];
    groupMembers = new int[gMax][];
    permissions = new int[aMax];
    displayNames = new String[aMax];
    statuses = new String[aMax];
    details = new String[aMax];
    if (NetworkConfig.isAimSelected()) {
      notes = new String[aMax];
    }
    alertNumbers = new Hashtable();
    blockedNumbers = new Hashtable();
    // String settings 157 and 158 seed the alert and blocked tables; load later adds the saved
    // entries on top.
    if ((string = NetworkConfig.getStringSetting((short) 157)) != null) {
      StringUtil.fillTable(string, alertNumbers);
    }
    if ((string = NetworkConfig.getStringSetting((short) 158)) != null) {
      StringUtil.fillTable(string, blockedNumbers);
    }
  }

  public final void markDirty() {
    dirty = true;
  }

  /**
   * Each contact becomes "id\nname\npermission\nstatus", plus "\nnote" when notes exist, ended by
   * "\r\n"; for example "bob\nBob\n1\nAVAILABLE\r\n". Groups go under ":" plus the group name as
   * member ids each followed by ";", such as "bob;ann;".
   */
  public final void save() {
    if (!dirty) {
      return;
    }

    // Returns early when the arrays were never allocated, as with the no-argument constructor.
    if (contactIds == null || displayNames == null || permissions == null || statuses == null) {
      return;
    }

    Log.info("Persisting Contact List");
    StringBuffer buf1 = null;
    StringBuffer buf2 = null;
    buf1 = new StringBuffer();
    int i = 0;
    for (; i < contactIds.length; i++) {
      if (contactIds[i] != null) {
        buf1.append(new StringBuffer().append(contactIds[i]).append('\n').toString());
        buf1.append(new StringBuffer().append(displayNames[i]).append('\n').toString());
        buf1.append(permissions[i]);
        buf1.append('\n');
        buf1.append(statuses[i]);
        if (NetworkConfig.isAimSelected() && notes != null) {
          buf1.append('\n');
          buf1.append(notes[i]);
        }
        buf1.append("\r\n");
      }
    }
    store.write("CNT", new String[] {
      buf1.toString()
    });
    store.write("BLO", new String[] {
      StringUtil.tableToString(blockedNumbers)
    });
    store.write("ALE", new String[] {
      StringUtil.tableToString(alertNumbers)
    });
    for (i = 0; i < groupNames.length; i++) {
      if (groupNames[i] == null) {
        continue;
      }
      buf2 = new StringBuffer();
      int j = 0;
      // Skips free slots marked -1, so gaps left by removeMember are not written.
      for (; j < groupMembers[i].length; j++) {
        if (groupMembers[i][j] >= 0) {
          buf2.append(new StringBuffer().append(contactIds[groupMembers[i][j]]).append(";").toString());
        }
      }
      store.write(new StringBuffer().append(":").append(groupNames[i]).toString(), new String[] {
        buf2.toString()
      });
    }
    // dirty is cleared only after every tag is written and flushed.
    store.flush();
    dirty = false;
    Log.info("Persisting Contact List - DONE");
  }

  /**
   * Parses the "CNT" text record by record. A record is "id\nname\npermission\nstatus", with
   * "\nnote" when isAimSelected is true. For "bob\nBob\n1\nAVAILABLE" this yields id "bob", name
   * "Bob", permission 1 and status "AVAILABLE". Then it rebuilds groups from every store key that
   * starts with ":".
   */
  public final boolean load() {
    if (!loaded) {
      int beginIndex = 0;
      int endIndex = 0;
      String string = null;
      String data = null;
      String online = null;
      String key = null;
      // fetchValue yields "" for a missing tag, so the string methods below never receive null.
      string = fetchValue("CNT");
      data = fetchValue("BLO");
      online = fetchValue("ALE");
      store.flush();
      StringUtil.fillTable(data, blockedNumbers);
      StringUtil.fillTable(online, alertNumbers);
      beginIndex = 0;
      endIndex = string.indexOf("\r\n", 0);
      // Parsing stops at the first empty record or when no "\r\n" follows, so text after an
      // unterminated record is ignored.
      while (endIndex > beginIndex) {
        try {
          key = string.substring(beginIndex, endIndex);
          int filter2 = 0;
          int filter3 = 0;
          // The test is greater than zero, so a record whose id is empty is skipped.
          if ((filter2 = key.indexOf("\n", filter3)) > 0) {
            String key2 = key.substring(filter3, filter2);
            filter2++;
            int filter4;
            if ((filter4 = key.indexOf("\n", filter2)) >= filter2 && filter2 < key.length()) {
              String screenName = key.substring(filter2, filter4);
              filter3 = filter4 + 1;
              if ((filter4 = key.indexOf("\n", filter3)) >= filter3 && filter3 < key.length()) {
                final String permissionText = key.substring(filter3, filter4);
                filter3 = filter4 + 1;
                if (NetworkConfig.isAimSelected()) {
                  filter4 = key.indexOf("\n", filter3);
                }
                // a record without a status field is skipped
                if (filter3 < key.length()) {
                  if (NetworkConfig.isAimSelected()) {
                    data = key.substring(filter3, filter4);
                  } else {
                    data = key.substring(filter3);
                  }
                  int index = addContact(key2);
                  // A full list ends parsing; records after this one are dropped.
                  if (index == -1) {
                    break;
                  }
                  if (NetworkConfig.isAimSelected()) {
                    if (++filter4 < key.length()) {
                      String note = key.substring(filter4);
                      notes[index] = note;
                    }
                  }
                  displayNames[index] = screenName;
                  // A permission that is not a number throws, and the catch ends parsing while
                  // keeping the contacts added so far.
                  permissions[index] = Integer.parseInt(permissionText);
                  statuses[index] = data;
                }
              }
            }
          }
        } catch (Exception e) {
          Log.error("ContactList.CsRetrieveList", e);
          break;
        }
        beginIndex = endIndex + 2;
        endIndex = string.indexOf("\r\n", beginIndex);
      }
      String[] keys = null;
      keys = store.keys();
      for (int i = 0; i < keys.length; i++) {
        // loaded turns true only when some group yields at least one member, so a list with no
        // populated group is parsed again on the next call.
        if (keys[i].startsWith(":") && loadGroup(keys[i].substring(1))) {
          loaded = true;
        }
      }
    }
    return loaded;
  }

  /**
   * Creates the group, then adds each ";"-terminated id, adding unknown ids as new contacts; an
   * empty segment ends the scan. Returns true when at least one id was read.
   */
  private boolean loadGroup(final String groupName) {
    boolean load = false;
    int start = 0;
    int delim = 0;
    String data = null;
    String key = null;
    data = fetchValue(new StringBuffer().append(":").append(groupName).toString());
    int index = addGroup(groupName);
    start = 0;
    delim = data.indexOf(";", 0);
    while (delim > start) {
      load = true;
      key = data.substring(start, delim);
      addToGroupIndex(key, index);
      start = delim + 1;
      delim = data.indexOf(";", start);
    }
    return load;
  }

  /**
   * Closes the store and rewinds the cursor used by isAtEnd, remainingCount and advance.
   */
  public final void resetReadCount() {
    if (store != null) {
      store.close();
    }
    readCount = 0;
  }

  /**
   * Takes the first free slot and resets its fields, with permission -1 and status
   * "NOT_AVAILABLE"; it does not look for an existing entry with the same key, and returns -1 when
   * every slot is used.
   */
  private int addContact(final String key) {
    int index = -1;
    int aMax = NetworkConfig.getIntSetting((short) 131);
    for (int i = 0; i < aMax; i++) {
      if (contactIds[i] == null) {
        contactIds[i] = key;
        permissions[i] = -1;
        displayNames[i] = "";
        statuses[i] = "NOT_AVAILABLE";
        details[i] = "";
        if (NetworkConfig.isAimSelected()) {
          notes[i] = "";
        }
        contactCount++;
        index = i;
        break;
      }
    }
    pendingKeys.remove(storeKey);
    Log.info(new StringBuffer().append("CsAddContact(").append(key).append(") = ").append(index).toString());
    return index;
  }

  /**
   * Clears the alert entry, which saves at once through updateSet, then removes the slot from
   * every group before freeing it; the other per-slot arrays keep their values until the slot is
   * reused.
   */
  public final void removeContact(final String key) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      setAlert(key, false);
      for (int i = 0; i < groupNames.length; i++) {
        if (groupNames[i] != null) {
          removeMember(index, i);
        }
      }
      contactIds[index] = null;
      contactCount--;
    }
    pendingKeys.remove(storeKey);
  }

  /**
   * Returns -1 when the name already exists or no group slot is free; a new group gets 30 member
   * slots, all set to -1.
   */
  public final int addGroup(final String name) {
    int index = -1;
    if (findGroup(name) == -1) {
      for (int i = 0, max = groupNames.length; i < max; i++) {
        if (groupNames[i] == null) {
          groupNames[i] = name;
          groupMembers[i] = new int[30];
          for (int j = 0; j < groupMembers[i].length; j++) {
            groupMembers[i][j] = -1;
          }
          groupCount++;
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * Sized by groupCount, so groupCount must equal the number of non-null group names or the copy
   * overflows or leaves null entries.
   */
  public final String[] getGroupNames() {
    String[] grNames = null;

    grNames = new String[groupCount];
    int count = 0;
    for (int i = 0; i < groupNames.length; i++) {
      if (groupNames[i] != null) {
        grNames[count++] = groupNames[i];
      }
    }
    return grNames;
  }

  public final void addToGroup(final String cKey, final String gKey) {
    int gIndex = -1;
    gIndex = findGroup(gKey);
    if (gIndex != -1) {
      addToGroupIndex(cKey, gIndex);
    }
  }

  /**
   * Unknown contacts are added first. The contact goes into the first -1 slot without a duplicate
   * check, so it can appear twice in a group. When all slots are used, the loop ends with i equal
   * to the old length, which becomes the first slot after growGroup; a full 30-slot group grows to
   * 60 and stores the member at 30.
   */
  private void addToGroupIndex(final String key, final int gIndex) {
    int cIndex = -1;
    int i, max;
    if ((cIndex = findContact(key)) == -1) {
      cIndex = addContact(key);
    }
    max = groupMembers[gIndex].length;
    for (i = 0; i < max; i++) {
      if (groupMembers[gIndex][i] == -1) {
        groupMembers[gIndex][i] = cIndex;
        return;
      }
    }
    growGroup(gIndex);
    groupMembers[gIndex][i] = cIndex;
  }

  /**
   * Copies the members into an array 30 slots longer and marks the new slots -1.
   */
  private void growGroup(final int gIndex) {
    int[] newSize = new int[groupMembers[gIndex].length + 30];
    int i;

    for (i = 0; i < groupMembers[gIndex].length; i++) {
      newSize[i] = groupMembers[gIndex][i];
    }
    for (; i < newSize.length; i++) {
      newSize[i] = -1;
    }
    groupMembers[gIndex] = newSize;
  }

  public final void removeFromGroup(final String cKey, final String gKey) {
    int gIndex = findGroup(gKey);
    int cIndex = findContact(cKey);
    if (gIndex != -1) {
      removeMember(cIndex, gIndex);
    }
  }

  /**
   * Clears only the first slot holding the contact, so a duplicated member keeps its other
   * entries.
   */
  private void removeMember(final int cIndex, final int gIndex) {
    int max = groupMembers[gIndex].length;
    for (int i = 0; i < max; i++) {
      if (groupMembers[gIndex][i] == cIndex) {
        groupMembers[gIndex][i] = -1;
        return;
      }
    }
  }

  /**
   * Returns the names of the groups whose member slots hold this contact, in group slot order; an
   * unknown contact gives an empty array.
   */
  public final String[] getGroupMembers(final String key) {
    String[] gNames = null;
    int index = findContact(key);
    gNames = index == -1 ? new String[0] : getNamesInGroup(index);
    return gNames;
  }

  private String[] getNamesInGroup(final int index) {
    int max = groupNames.length;
    String[] gNames = null;
    Vector names = new Vector();
    for (int i = 0; i < max; i++) {
      if (groupNames[i] != null && isMemberOf(index, i)) {
        names.addElement(groupNames[i]);
      }
    }
    gNames = new String[names.size()];
    names.copyInto(gNames);
    return gNames;
  }

  public final boolean isContact(final String key) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isGroup(final String key) {
    int gIndex = -1;
    if ((gIndex = findGroup(key)) != -1) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isInGroup(final String cKey, final String gKey) {
    int index = -1;
    int gIndex = -1;
    if ((index = findContact(cKey)) < 0) {
      return false;
    }
    gIndex = findGroup(gKey);
    return gIndex != -1 && isMemberOf(index, gIndex);
  }

  /**
   * Linear scan of the group's member slots, free slots included.
   */
  private boolean isMemberOf(final int cIndex, final int gIndex) {
    int max = groupMembers[gIndex].length;
    for (int i = 0; i < max; i++) {
      if (groupMembers[gIndex][i] == cIndex) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only when none of the first aMax slots is free.
   */
  public final boolean isListFull() {
    boolean listNotFull = false;
    int aMax = NetworkConfig.getIntSetting((short) 131);
    for (int i = 0; i < aMax; i++) {
      if (contactIds[i] == null) {
        listNotFull = true;
        break;
      }
    }
    Log.info(new StringBuffer().append("OZC_ContactList.CsIsListFull() = ").append(!listNotFull).toString());
    return (!listNotFull);
  }

  /**
   * Returns the first slot whose id equals the key, or -1; a null key never matches.
   */
  public final int findContact(final String key) {
    int index = -1;
    int aMax = NetworkConfig.getIntSetting((short) 131);
    for (int i = 0; aMax > i; i++) {
      if (contactIds[i] != null && contactIds[i].equals(key)) {
        index = i;
        break;
      }
    }
    return index;
  }

  private int findGroup(final String key) {
    int gMax = NetworkConfig.getIntSetting((short) 137);
    for (int i = 0; gMax > i; i++) {
      if (null != groupNames[i] && groupNames[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  public final String getContactId(final int index) {
    return contactIds[index];
  }

  /**
   * Needs a permission above 0, so a contact added with -1 fails until setPermission(key, true).
   */
  public final boolean hasPermission(final String key) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      return permissions[index] > 0;
    } else {
      return false;
    }
  }

  /**
   * Passes 0 and 1 but not the initial -1.
   */
  public final boolean isNotDenied(final String key) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      return permissions[index] >= 0;
    } else {
      return false;
    }
  }

  public final boolean hasPermissionAt(final int index) {
    return permissions[index] > 0;
  }

  /**
   * Like the other setters it leaves dirty unchanged, so the change is written only after
   * markDirty or an updateSet call.
   */
  public final void setPermission(final String key, final boolean flag) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      permissions[index] = flag ? 1 : 0;
    }
  }

  public final String getStatus(final String key) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      return statuses[index];
    } else {
      return "";
    }
  }

  public final String getStatusAt(final int index) {
    // -1 yields ""; any other index is read directly and must be a valid slot.
    return index != -1 ? statuses[index] : "";
  }

  public final void setStatus(final String key, final String value) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      statuses[index] = value;
    }
  }

  public final void setDisplayName(final String key, final String value) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      displayNames[index] = value;
    }
  }

  /**
   * Falls back to the key itself when the contact is unknown or its name is empty.
   */
  public final String getDisplayName(final String key) {
    String name = null;
    int index = -1;
    if ((index = findContact(key)) != -1) {
      name = displayNames[index];
    }
    if (StringUtil.isEmpty(name)) {
      name = key;
    }
    return name;
  }

  public final String getDisplayNameAt(final int index) {
    return index != -1 ? displayNames[index] : "";
  }

  public final void setBlocked(final String key, final boolean flag) {
    Log.info(new StringBuffer().append("Block: ").append(key).append(flag ? " set" : " removed").toString());
    updateSet(blockedNumbers, key, flag);
  }

  public final boolean isBlocked(final String key) {
    return blockedNumbers.containsKey(key);
  }

  public final void setAlert(final String key, final boolean flag) {
    Log.info(new StringBuffer().append("Alert: ").append(key).append(flag ? " set" : " removed").toString());
    updateSet(alertNumbers, key, flag);
  }

  public final boolean isAlert(final String key) {
    return alertNumbers.containsKey(key);
  }

  public final void setDetail(final String key, final String val) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      details[index] = val;
    }
  }

  /**
   * Returns "" for -1 or an index past the end; other negative values still index the array.
   */
  public final String getDetailAt(final int index) {
    String detail = null;
    if (index == -1 || index >= details.length) {
      detail = "";
    } else {
      detail = details[index];
    }
    return detail;
  }

  public final void setNote(final String key, final String val) {
    int index = -1;
    if ((index = findContact(key)) != -1) {
      notes[index] = val;
    }
  }

  /**
   * Returns "" for an unknown contact or an empty note.
   */
  public final String getNote(final String key) {
    String note = null;
    int index = -1;
    if ((index = findContact(key)) != -1) {
      note = notes[index];
    }
    if (StringUtil.isEmpty(note)) {
      note = "";
    }
    return note;
  }

  /**
   * Uses only the first value stored under the tag, and "" when there is none.
   */
  private String fetchValue(final String tag) {
    String value = null;
    String[] gavValues = null;
    if ((gavValues = store.read(tag)).length > 0) {
      value = gavValues[0];
    } else {
      value = "";
    }
    return value;
  }

  /**
   * Empty keys are ignored. Adding a key that was absent saves, adding one that is present does
   * not, and any removal saves even if the key was absent.
   */
  private void updateSet(final Hashtable set, final String key, final boolean flag) {
    if (!StringUtil.isEmpty(key)) {
      boolean containsKey = false;
      containsKey = set.containsKey(key);
      if (flag) {
        set.put(key, "");
      } else {
        set.remove(key);
      }
      if (flag && !containsKey || !flag) {
        dirty = true;
        save();
      }
    }
  }

  /**
   * Display name fitted to the canvas width, a newline, then the text from describeStatus.
   */
  public final String getDescription(final String key, final boolean flag, final String presence) {
    StringBuffer buffer = null;
    buffer = new StringBuffer(new StringBuffer().append(Prompt.fitText(getDisplayName(key), UiWindowManager.getCanvasWidth(), 0)).append("\n").toString());
    buffer.append(describeStatus(flag, presence));
    return buffer.toString();
  }

  /**
   * With flag false the result is message 1020; otherwise 1003, replaced for "NOT_AVAILABLE" by a
   * message that depends on the selected network, and for "DISCREET" by 1009.
   */
  public static String describeStatus(final boolean flag, final String presence) {
    String status = null;
    if (flag) {
      status = MessageResources.getMessage(1003);
      if (!StringUtil.isEmpty(presence)) {
        if (presence.equals("NOT_AVAILABLE")) {
          if (NetworkConfig.isAimSelected()) {
            status = MessageResources.getMessage(37);
          } else if (NetworkConfig.isMsnSelected()) {
            status = MessageResources.getMessage(72);
          } else {
            status = MessageResources.getMessage(1019);
          }
        } else if (presence.equals("DISCREET")) {
          status = MessageResources.getMessage(1009);
        }
      }
    } else {
      status = MessageResources.getMessage(1020);
    }
    return status;
  }

  /**
   * Appends the slot indexes of group members with permission above 0 that are not blocked; unless
   * isAimSelected or isMsnSelected is true, members with status "NOT_AVAILABLE" are left out too.
   * An unknown group only logs.
   */
  public final void fillGroupIndexes(final String key, final Vector list) {
    int i = 0;
    int gIndex = -1;
    gIndex = findGroup(key);
    if ((gIndex) < 0) {
      Log.info(new StringBuffer().append("ContactList.CsRetrieveList - ").append(key).append(" not found!!!").toString());
      return;
    }
    int max = groupMembers[gIndex].length;
    boolean b1 = false;
    boolean b2 = false;
    for (i = 0; i < max; i++) {
      if (groupMembers[gIndex][i] >= 0) {
        b1 = isBlocked(contactIds[groupMembers[gIndex][i]]);
        b2 = "NOT_AVAILABLE".equals(statuses[groupMembers[gIndex][i]]);
        if ((NetworkConfig.isAimSelected() || NetworkConfig.isMsnSelected()) && permissions[groupMembers[gIndex][i]] > 0 && !isBlocked(contactIds[groupMembers[gIndex][i]])) {
          list.addElement(new Integer(groupMembers[gIndex][i]));
        } else if (!NetworkConfig.isAimSelected() && !NetworkConfig.isMsnSelected() && permissions[groupMembers[gIndex][i]] > 0 && !isBlocked(contactIds[groupMembers[gIndex][i]]) && !"NOT_AVAILABLE".equals(statuses[groupMembers[gIndex][i]])) {
          list.addElement(new Integer(groupMembers[gIndex][i]));
        }
      }
    }
  }

  /**
   * With isAimSelected, takes every contact whose permission is at most 0. With isMsnSelected,
   * showBlocked is false and the same permission test applies whether the contact is blocked or
   * not. Otherwise it takes unblocked contacts whose permission is at most 0 or whose status is
   * "NOT_AVAILABLE".
   */
  public final void fillVisibleIndexes(final Vector list) {
    int i = 0;
    int aMax = 0;
    boolean showBlocked = !NetworkConfig.isMsnSelected();
    aMax = NetworkConfig.getIntSetting((short) 131);
    for (i = 0; i < aMax; i++) {
      if (contactIds[i] == null) {
        continue;
      } else if (NetworkConfig.isAimSelected() && permissions[i] <= 0) {
        list.addElement(new Integer(i));
      } else if (!NetworkConfig.isAimSelected() && (permissions[i] <= 0 || showBlocked && isBlocked(contactIds[i]) || "NOT_AVAILABLE".equals(statuses[i]) && !NetworkConfig.isMsnSelected())) {
        if (!showBlocked || !isBlocked(contactIds[i])) {
          list.addElement(new Integer(i));
        }
      }
    }
  }

  public final void fillBlockedIndexes(final Vector list) {
    int i = 0;
    int aMax = 0;
    aMax = NetworkConfig.getIntSetting((short) 131);
    for (i = 0; i < aMax; i++) {
      if (contactIds[i] == null) {
        continue;
      } else if (isBlocked(contactIds[i])) {
        list.addElement(new Integer(i));
      }
    }
  }

  /**
   * A non-empty status with flag true maps "MP", "CO", "PD" and "CL" to their messages; every
   * other case gives 5 when flag is true and 7 otherwise, so ("PD", true) gives 8 and ("MP",
   * false) gives 7.
   */
  public static String getPresenceLabel(final String status, final boolean flag) {
    if (!(StringUtil.isEmpty(status) || !flag)) {
      if (status.equals("MP")) {
        return MessageResources.getMessage(6);
      }
      if (status.equals("CO")) {
        return MessageResources.getMessage(5);
      }
      if (status.equals("PD")) {
        return MessageResources.getMessage(8);
      }
      if (status.equals("CL")) {
        return MessageResources.getMessage(4);
      }
    }
    return (flag ? MessageResources.getMessage(5) : MessageResources.getMessage(7));
  }

  /**
   * Indexes outside the current label array fall back to message 7.
   */
  public static String getOptionLabel(final int index) {
    String[] label = null;
    label = getOptionLabels();
    return (index < label.length && index >= 0 ? label[index] : MessageResources.getMessage(7));
  }

  /**
   * Branches on setting 115 in step with getOptionLabels, so code i and label i describe the same
   * option: 9003 pairs with 1015, 9005 with 1016, 9011 with 72 and 9012 with 1014; both methods
   * must change together.
   */
  public static short[] getOptionCodes() {
    short[] codes = null;
    int setting = 0;
    setting = NetworkConfig.getIntSetting((short) 115);
    if (setting == 10) {
      codes = new short[] {
        9003, 9005,
        9011, 9012
      };
    } else if (setting == 2) {
      codes = new short[] {
        9003, 9005
      };
    } else if (setting == 1) {
      codes = new short[] {
        9003, 9012
      };
    } else {
      codes = new short[] {
        9003, 9005,
        9012
      };
    }
    return codes;
  }

  public static String[] getOptionLabels() {
    String[] codes = null;
    int setting = 0;
    setting = NetworkConfig.getIntSetting((short) 115);
    if (setting == 10) {
      codes = new String[] {
        MessageResources.getMessage(1015),
        MessageResources.getMessage(1016),
        MessageResources.getMessage(72),
        MessageResources.getMessage(1014)
      };
    } else if (setting == 2) {
      codes = new String[] {
        MessageResources.getMessage(1015),
        MessageResources.getMessage(1016)
      };
    } else if (setting == 1) {
      codes = new String[] {
        MessageResources.getMessage(1015),
        MessageResources.getMessage(1014)
      };
    } else {
      codes = new String[] {
        MessageResources.getMessage(1015),
        MessageResources.getMessage(1016),
        MessageResources.getMessage(1014)
      };
    }
    return codes;
  }

  /**
   * Looks up the slot first so computeIconCode receives an index that matches the key.
   */
  public final short getIconCode(final String key) {
    int index = -1;
    index = findContact(key);
    return computeIconCode(key, index);
  }

  /**
   * Blocked contacts give 9013 when known with permission above 0, else 9010. For a known contact
   * with permission above 0: status "AVAILABLE..." gives 9008 on alert, 9004 when the detail
   * starts with "MP", else 9003; "DISCREET" gives 9006 or 9005 without looking at alert; any other
   * status gives 9008 on alert, 9011 with isAimSelected or isMsnSelected, else 9007. Permission at
   * most 0 gives 9009 on alert, else 9007, and an unknown contact gives 9007.
   */
  public final short computeIconCode(final String key, final int index) {
    int iconCode = -1;
    boolean status = false;

    if (isBlocked(key)) {
      if (index != -1 && permissions[index] > 0) {
        return 9013;
      } else {
        return 9010;
      }
    } else {
      status = isAlert(key);
    }

    if (index != -1) {
      if (permissions[index] > 0) {
        if (statuses[index].startsWith("AVAILABLE")) {
          if (status) {
            iconCode = 9008;
          } else if (details[index].startsWith("MP")) {
            iconCode = 9004;
          } else {
            iconCode = 9003;
          }
        } else if (statuses[index].equals("DISCREET")) {
          if (details[index].startsWith("MP")) {
            iconCode = 9006;
          } else {
            iconCode = 9005;
          }
        } else {
          if (status) {
            iconCode = 9008;
          } else if (NetworkConfig.isAimSelected() || NetworkConfig.isMsnSelected()) {
            iconCode = 9011;
          } else {
            iconCode = 9007;
          }
        }
      } else {
        if (status) {
          iconCode = 9009;
        } else {
          iconCode = 9007;
        }
      }
    } else {
      iconCode = 9007;
    }

    return (short) iconCode;
  }

  public final boolean isAtEnd() {
    if (readCount >= groupCount) {
      return true;
    } else {
      return false;
    }
  }

  public final int remainingCount() {
    return groupCount - readCount;
  }

  public final void advance() {
    readCount++;
  }

  /**
   * Moves the cursor one past groupCount, so isAtEnd is true and remainingCount returns -1.
   */
  public final void skipToEnd() {
    readCount = groupCount + 1;
  }

  /**
   * No duplicate check, so a window added twice gets each signal twice until removed twice.
   */
  public static void addListener(final MainWindow window) {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(window);
  }

  public static void removeListener(final MainWindow window) {
    if (listeners != null) {
      listeners.removeElement(window);
    }
  }

  /**
   * Each listener's enqueue receives the signal in the order the listeners were added.
   */
  public static void notifyListeners(final String signal) {
    if (listeners != null) {
      Enumeration e = null;
      MainWindow window = null;
      e = listeners.elements();
      while (e.hasMoreElements()) {
        window = (MainWindow) e.nextElement();
        window.enqueue(signal);
      }
    }
  }
}
