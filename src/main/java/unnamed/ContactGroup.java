package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds a group's items in one table. Avatar values are keyed by file name, addKey entries map a
 * string to itself, and addEntryKey entries map a ValueHolder to its value string. activeCount
 * counts only Avatars of a supported type.
 */
public final class ContactGroup {
    public String label;
    private String overrideName;
    private Hashtable items;
    private int activeCount;
    private boolean changed = false;
    public int state;
    private boolean expanded = false;
    private int level;
    private StringBuffer labelBuffer = new StringBuffer(8);
    private Hashtable keyStrings;
    private int nameIndex = -1;
    private int labelIndex = -1;
    private boolean localized;
    private boolean pending = false;

    /**
     * The level argument is not stored; the group starts in state 1 and non-localized.
     */
    public ContactGroup(String title, int level) {
        this(title, 1, false);
    }

    /**
     * Only a localized title is looked up as a string id. Otherwise labelIndex stays -1, so
     * refreshStrings never overwrites the label.
     */
    public ContactGroup(String title, int state, boolean localized) {
        this.keyStrings = new Hashtable();
        this.localized = localized;
        if (localized) {
            this.labelIndex = MiscUtil.lookupStringId(title);
        }
        if (this.labelIndex != -1) {
            this.label = AppContext.resources.getLocalizedText(this.labelIndex);
        } else {
            this.label = title;
        }
        this.items = new Hashtable(10);
        this.state = state;
        this.activeCount = 0;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        this.changed = true;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final int getActiveCount() {
        return this.activeCount;
    }

    public final String getDisplayName() {
        // An empty override name falls back to the label.
        if (!MiscUtil.isEmptyText(this.overrideName)) {
            return this.overrideName;
        }
        return this.label;
    }

    public final void setTitle(String title) {
        setTitleWithKey(title, this.localized);
    }

    /**
     * An empty title still updates the localized flag but leaves the name as it was. A
     * non-localized title resets nameIndex, so a later refreshStrings keeps the literal override
     * name.
     */
    public final void setTitleWithKey(String title, boolean localized) {
        this.localized = localized;
        if (!MiscUtil.isEmptyText(title)) {
            if (localized) {
                this.nameIndex = MiscUtil.lookupStringId(title);
            } else {
                this.nameIndex = -1;
            }
            if (this.nameIndex != -1) {
                refreshStrings();
            } else {
                this.overrideName = title;
            }
        }
    }

    public final void addItem(Avatar item) {
        // Duplicate file names are ignored, and the existing item and count stay as they were.
        Avatar existing = (Avatar) this.items.get(item.fileName);
        if (existing == null) {
            this.items.put(item.fileName, item);
            if (Avatar.isSupportedType(item.type)) {
                this.activeCount++;
            }
            this.changed = true;
        }
    }

    public final Avatar addEntry(String fileName, String key, int type) {
        return addEntryAt(fileName, key, type, 0);
    }

    /**
     * A type of -1 is stored and counted as 0. An existing entry is returned unchanged, ignoring
     * key, type and timestamp.
     */
    public final Avatar addEntryAt(String fileName, String key, int type, long timestamp) {
        Avatar existing = (Avatar) this.items.get(fileName);
        if (existing == null) {
            Avatar item = new Avatar(this, fileName, key, type == -1 ? 0 : type, timestamp, null);
            this.items.put(fileName, item);
            if (Avatar.isSupportedType(type == -1 ? 0 : type)) {
                this.activeCount++;
            }
            this.changed = true;
            return item;
        }
        return existing;
    }

    /**
     * A null value is ignored. Only the item is marked dirty, not the group.
     */
    public final void setItemValue(String fileName, String value) {
        Avatar item = (Avatar) this.items.get(fileName);
        if (item != null && value != null) {
            item.title = value;
            item.setDirty(true);
        }
    }

    /**
     * The count changes only for a non-zero type without force: unlocking adds one and locking
     * removes one. Locking without force also resets the type to 0, while a forced lock keeps both
     * type and count.
     */
    public final void setItemFlag(String fileName, boolean locked, boolean force) {
        Avatar item = (Avatar) this.items.get(fileName);
        if (item != null) {
            if (item.type != 0 && !force) {
                if (item.locked) {
                    if (!locked) {
                        this.activeCount++;
                    }
                } else if (locked) {
                    this.activeCount--;
                }
            }
            item.locked = locked;
            if (item.locked && !force) {
                item.type = 0;
            }
            item.setDirty(true);
            this.changed = true;
        }
    }

    /**
     * The table key follows the item's file name, so both are changed together.
     */
    public final void renameItem(String oldName, String newName) {
        Avatar item = (Avatar) this.items.get(oldName);
        if (item != null) {
            this.items.remove(oldName);
            if (this.items.get(newName) == null) {
                item.setFileName(newName);
                this.items.put(newName, item);
            }
        }
    }

    /**
     * Text fields change only when non-empty, and tags, caption and url only when non-null. State
     * always changes. A type of -1 keeps the current type.
     */
    public final void updateItem(String fileName, int type, int state, boolean force, String title, String url, String[] tags, String caption, String description) {
        Avatar item = (Avatar) this.items.get(fileName);
        if (item != null) {
            int previousType = item.type;
            if (!MiscUtil.isEmptyText(title)) {
                item.title = title;
            }
            if (!MiscUtil.isEmptyText(description)) {
                item.description = description;
            }
            if (tags != null) {
                item.setTags(tags);
                // New tags are pushed to the controller so the avatar is redrawn.
                ChatController.getInstance().refreshAvatar(item);
            }
            if (caption != null) {
                item.caption = caption;
            }
            if (url != null) {
                item.url = url;
            }
            item.state = state;
            if (previousType != type) {
                if (type != -1) {
                    // Both early returns skip setDirty, so the state and text changes above are
                    // not marked dirty.
                    if (!force && item.locked) {
                        return;
                    }
                    // The count moves only when the type crosses between supported and
                    // unsupported.
                    if (!Avatar.isSupportedType(previousType) && Avatar.isSupportedType(type)) {
                        this.activeCount++;
                    } else if (Avatar.isSupportedType(previousType) && !Avatar.isSupportedType(type)) {
                        this.activeCount--;
                    }
                    item.type = type;
                } else {
                    return;
                }
            }
            item.setDirty(true);
        }
    }

    public final void removeItem(String fileName) {
        Avatar item;
        // The entry is removed whatever its type. The count and changed flag move only for a
        // supported type.
        if (this.items.containsKey(fileName) && Avatar.isSupportedType((item = (Avatar) this.items.remove(fileName)).type)) {
            // The matching chat model entry, looked up by valid file name, is reset to type 0.
            if ((item = ChatController.getInstance().currentAccount.getSession(false).findEntry(item.getValidFileName())) != null) {
                item.type = 0;
            }
            this.activeCount--;
            this.changed = true;
        }
    }

    public final void toggleState() {
        // Leaving state 1 also clears the chat model flag. Any other state becomes 1.
        if (this.state == 1) {
            ChatController.getInstance().currentAccount.getSession(false).autoExpand = false;
            this.state = 0;
        } else {
            this.state = 1;
        }
        this.changed = true;
    }

    public final boolean isChanged() {
        return this.changed;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    public final int getSize() {
        return this.items.size();
    }

    /** Formats the counter as "(active/total)". */
    public final String describe() {
        // The buffer is reused on every call. For example, 3 active among 10 entries gives
        // "(3/10)"; the total includes key entries too.
        this.labelBuffer.delete(0, this.labelBuffer.length());
        this.labelBuffer.append('(').append(this.activeCount).append('/').append(this.items.size()).append(')');
        return this.labelBuffer.toString();
    }

    public final void collapse() {
        clearItems(true);
    }

    /**
     * A hard clear drops every entry. A soft clear removes only Avatar values, so key entries with
     * String values stay. The count is reset to 0 in both cases.
     */
    public final void clearItems(boolean hard) {
        if (hard) {
            this.items.clear();
        } else {
            for (Enumeration en = this.items.elements(); en.hasMoreElements();) {
                Object object = en.nextElement();
                if (!(object instanceof String)) {
                    removeItem(((Avatar) object).fileName);
                }
            }
        }
        this.activeCount = 0;
    }

    public final Avatar getItem(String fileName) {
        return (Avatar) this.items.get(fileName);
    }

    public final Enumeration getItems() {
        return this.items.elements();
    }

    public final void addKey(String key) {
        // A key is stored as its own value, which is what refreshStrings matches on.
        if (!MiscUtil.isEmptyText(key) && !this.items.containsKey(key)) {
            this.items.put(key, key);
        }
    }

    /**
     * With byKey, the first ValueHolder key whose value equals key is removed. Otherwise the plain
     * key is removed together with its keyStrings table.
     */
    public final void removeKey(String key, boolean byKey) {
        if (!MiscUtil.isEmptyText(key)) {
            if (byKey) {
                Enumeration e = this.items.keys();
                while (e.hasMoreElements()) {
                    Object o = e.nextElement();
                    if (o instanceof ValueHolder) {
                        ValueHolder valueHolder = (ValueHolder) o;
                        if (valueHolder.getValue().equals(key)) {
                            this.items.remove(o);
                            return;
                        }
                    }
                }
                return;
            }
            if (this.items.containsKey(key)) {
                this.items.remove(key);
                this.keyStrings.remove(key);
            }
        }
    }

    public final void addEntryKey(ValueHolder key) {
        // Entries are deduplicated by value string, not by ValueHolder identity.
        boolean exists = false;
        Enumeration enumeration = this.items.keys();
        while (enumeration.hasMoreElements()) {
            Object o = enumeration.nextElement();
            if ((o instanceof ValueHolder) && ((ValueHolder) o).getValue().equals(key.getValue())) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            this.items.put(key, key.getValue());
        }
    }

    /**
     * Reloads resource-backed names, for example after the language changes.
     */
    public final void refreshStrings() {
        if (this.labelIndex != -1) {
            this.label = AppContext.resources.getLocalizedText(this.labelIndex);
        }
        if (this.nameIndex != -1) {
            this.overrideName = AppContext.resources.getLocalizedText(this.nameIndex);
        }
        if (!this.keyStrings.isEmpty()) {
            Enumeration keys = this.keyStrings.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String[][] table = (String[][]) this.keyStrings.get(key);
                if (table != null) {
                    String s = MiscUtil.replaceWithTableDefault(key, table);
                    // Hashtable.contains tests values, so only an entry that still maps to its key
                    // string is replaced.
                    if (this.items.contains(key)) {
                        this.items.put(key, s);
                    }
                }
            }
        }
    }

    public final boolean isLocalized() {
        return this.localized;
    }

    /**
     * The invalidate argument has no effect.
     */
    public final void clearPending(boolean invalidate) {
        this.pending = false;
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }
}
