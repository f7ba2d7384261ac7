/*
 * Holds one conversation's display lines as a Vector of DisplayItem, together with
 * per-conversation state: names, title, selection, timestamps and flags. Lines enter through
 * addItem, which sets alignment from the mirrored setting, or through appendEntry. appendEntry
 * builds a header line from the sender's or this history's display name and passes the message
 * body to a TextFormatter that has this history as its listener. trimHistory removes the oldest
 * entries, with their linked follow-on nodes, once the count passes a configured limit. The
 * loading flag and appendEntry are synchronized on the instance.
 */
package unnamed;

import java.util.Vector;

public class MessageHistory {

    private String name;
    private String displayName;
    private String title = "";
    private DisplayItem current;
    /**
     * Display lines in insertion order; getItems returns this same vector, so callers see and can
     * change it directly.
     */
    private Vector items; //conversation
    /**
     * Set to items.size() by addItem; trimHistory lowers it by one per removed head entry, not per
     * removed node.
     */
    private int count = 0;
    private long startTime;
    /**
     * Stays -1 until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    private long timestamp = 0L;
    private long lastUpdate = 0l;
    private boolean flagged;
    /**
     * Starts true, so a new history reads as dirty; markDirty is the only method here that writes
     * it.
     */
    private boolean dirty = true;
    private boolean hidden = false;
    public int unread = 0;
    private boolean loading = false;

    public void addItem(DisplayItem item) {
        addItem(item, false);
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The display name starts equal to the name, which lets setName keep the two in step; the
     * vector starts with capacity 15 and grows by 1.
     */
    public MessageHistory(String name) {
        this.name = name;
        this.displayName = name;
        items = new Vector(15, 1);
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    public synchronized void setLoading(boolean value) {
        loading = value;
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    public void setName(String newName) {
        // The display name follows a rename only while it still matches the old name, so a display
        // name set separately through setDisplayName survives the rename.
        if (MiscUtil.matchesText(name, displayName)) {
            displayName = newName;
        }
        name = newName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Vector getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public int getCount() {
        return count;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void markFlagged(boolean value) {
        // Stamps lastUpdate, so a flag change counts as an update.
        lastUpdate = System.currentTimeMillis();
        flagged = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    /**
     * Appends a message to the conversation
     *
     * @param type "<" or ">" for a line with a sender name, "/" for a line without one
     */
    public void appendMessage(String message, String type, Account recipient) {
        // Delegates to appendEntry with flag false and a null url.
        appendEntry(message, type, recipient, false, null);
    }

    public void addItem(DisplayItem slot, boolean isRTL) {
        // Unless isRTL is true, the alignment is overwritten with 2 when the UI is mirrored and 1
        // otherwise; with isRTL true, the item's own align is kept.
        if (!isRTL) {
            slot.align = (byte)(AppContext.mirrored ? 2 : 1);
        }

        items.addElement(slot);

        // count is resynced to the vector size after each add.
        count = items.size();
    }

    public synchronized void appendEntry(String text, String type, Account account, boolean flag, String url) {
        String prefix = "";

        // Header prefix: "<" takes the given account's display name, ">" takes this history's
        // display name, and any other type leaves it empty.
        if (type.equals("<")) {
            prefix = account.getDisplayName();
        } else if (type.equals(">")) {
            prefix = getDisplayName();
        }

        // The name is clipped to fit the menu width in the small plain font before it is used.
        prefix = MiscUtil.clipText(prefix, AppConstants2.plainSmallFont, ChatController.MENU_WIDTH);
        DisplayItem slot = new DisplayItem(0, null);

        // For "/" the message itself becomes the line; otherwise the line holds only the clipped
        // name, and the body is formatted separately below.
        if (type == null || type.equals("/")) {
            slot.text = text;
            slot.prefix = text;
        } else {
            slot.text = prefix;
            slot.prefix = prefix;
        }

        slot.align = (byte)(AppContext.mirrored ? 2 : 1);
        // The type is stored as the hint; trimHistory treats an item with a non-null hint as the
        // start of an entry.
        slot.hint = type;

        // Named lines get ":" after the name, so the header reads as the name followed by a colon.
        boolean showName = !type.equals("/");

        if (showName) {
            slot.suffix = ":";
        }

        items.addElement(slot);

        // The body is formatted only for named lines, with this history set as the formatter's
        // listener.
        if (type != null && !type.equals("/")) {
            TextFormatter handler = new TextFormatter();
            handler.setListener(this);

            handler.formatText(text, account);
        }

        // For ">" lines, the account's chat session is marked active and its session object is
        // marked dirty.
        if (type.equals(">")) {
            account.getChatSession().active = true;

            account.getSession(false).markDirty();
        }

        // lastUpdate is stamped for each appended entry.
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Removes the oldest entries, with their following nodes, while the history holds more entries than the limit.
     *
     * @return whether entries were removed
     */
    public boolean trimHistory() {
        boolean flag = false;

        try {
            // Nothing is removed while count is at or below AppConstants.maxAttempts.
            if (count <= AppConstants.maxAttempts) {
                return false;
            }

            // The head entry and each node reachable through its next chain are removed; count
            // then drops by one for the whole group.
            DisplayItem slot = (DisplayItem)items.firstElement();
            DisplayItem node;

            node = slot.next;

            while (node != null) {
                items.removeElement(node);

                node = node.next;
            }

            items.removeElement(slot);

            count--;

            if (items.isEmpty()) {
                return true;
            }
            // Leading items with a null hint do not start an entry, so they are removed the same
            // way until an item with a hint heads the vector.
            slot = (DisplayItem)items.firstElement();
            String hint = slot.hint;

            while (hint == null) {
                node = slot.next;

                while (node != null) {
                    items.removeElement(node);

                    node = node.next;
                }

                items.removeElement(slot);

                count--;

                if (items.isEmpty()) {
                    return true;
                }
                slot = (DisplayItem)items.firstElement();
                hint = slot.hint;
            }
            // Recursion trims further while still over the limit; for example, with a limit of 50
            // and a count of 52, two calls remove two entries.
            if (count > AppConstants.maxAttempts) {
                trimHistory();
            }

            flag = true;
        } catch (Exception e) {
        }

        // Any exception, such as firstElement on an empty vector, leaves the result false.
        return flag;
    }

    public void setStartTime(long value) {
        startTime = value;
    }

    public void setCount(int value) {
        count = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public void setSelectedIndex(int value) {
        selectedIndex = value;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setCurrent(DisplayItem value) {
        current = value;
    }

    public DisplayItem getCurrent() {
        return current;
    }
}
