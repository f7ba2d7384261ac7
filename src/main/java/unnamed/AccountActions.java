/*
 * Lets the user pick a device contact and store contactName in that contact's phone field, then
 * find, dial or clear contacts by matching that field. Contact list names are cached in listNames.
 * The list being worked on sits in contactList, which openList replaces and getPhoneField reads,
 * so openList must run before a field is chosen. phoneNameIndex keeps every non-empty field value
 * seen; it is filled by a full scan at construction and updated on each write or delete. Writes go
 * through setPhoneNumber, which may ask first and then clears the same value from other contacts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class AccountActions extends BaseScreen {

    private MenuScreen listScreen;
    /**
     * True after buildEditList finds no contacts; then no commands are offered and select only
     * refreshes the listener.
     */
    private boolean noEntries = false;
    private Command selectCommand;
    /**
     * Value written into the chosen contact's phone field and searched for by findItem; static, so
     * every instance shares the last value passed to setup.
     */
    private static String contactName;
    /**
     * Contacts of the first list in enumeration order; each form item's label holds its index
     * here.
     */
    private final Vector entries = new Vector();
    /**
     * List last opened by openList, or null if that failed; shared by all instances.
     */
    private static PIMList contactList = null;
    /**
     * Set of phone field values found in any list, each mapped to Boolean true; it becomes null if
     * the startup scan hits a PIMException, after which the cache methods fail quietly.
     */
    private Hashtable phoneNameIndex = new Hashtable();
    /**
     * Names of the contact lists, fetched once and kept unless fetching threw SecurityException.
     */
    private static String[] listNames = null;

    public AccountActions(MainController controller, AppCallback callback) {
        super(controller, callback);
        // Scans all lists up front so hasCachedName can answer without opening them.
        this.tryLoadCache();
    }

    /**
     * Replaces the controller and callback and sets the shared value that setPhoneNumber,
     * findItem, deleteContact and callContact work with.
     */
    public final void setup(MainController controller, AppCallback callback, String name) {
        try {
            this.midlet = controller;
            this.listener = callback;
        } catch (Exception e) {
        }

        contactName = name;
    }

    /**
     * Any command other than select or ok, and a select on an empty list, just refresh the
     * listener; ok only normalizes the focused contact's name, while select also writes the value
     * into it.
     */
    public final void onCommand(Command command, Widget item, MenuScreen screen) {
        Widget focused;
        if (command != this.selectCommand && command != MenuScreen.okCommand) {
            this.listener.refreshView();
        } else if (this.noEntries) {
            this.listener.refreshView();
        } else {
            if ((focused = this.listScreen.focusedItem) != null && !this.noEntries) {
                // Called for its side effect: getDisplayName fills a blank formatted name on the
                // item.
                this.getDisplayName((PIMItem) this.entries.elementAt(Integer.parseInt(this.listScreen.focusedItem.label)));
            }

            if (command == this.selectCommand) {
                // The focused item's label is the index into entries set in buildEditList.
                this.setPhoneNumber((PIMItem) this.entries.elementAt(Integer.parseInt(this.listScreen.focusedItem.label)));
            }
        }

    }

    /**
     * Returns an empty array, not null, when the list has no contacts.
     */
    public final Command[] getCommands(Widget item, MenuScreen screen) {
        Vector commands = new Vector();
        if (!this.noEntries) {
            commands.addElement(this.selectCommand);
        }

        Command[] result = new Command[commands.size()];

        for (int i = 0; result.length > i; ++i) {
            result[i] = (Command) commands.elementAt(i);
        }

        return result;
    }

    /**
     * Asks the item's own list; any exception counts as unsupported.
     */
    private static boolean isFieldSupported(PIMItem item, int field) {
        try {
            if (!item.getPIMList().isSupportedField(field)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * First value of the phone field, or an empty string when the field is unsupported or holds no
     * values.
     */
    private String getFieldValue(PIMItem item) {
        int field = getPhoneField();
        return isFieldSupported(item, field) && item.countValues(field) != 0 ? item.getString(field, 0) : "";
    }

    // Prefers the extended field, then falls back to the standard ones the list supports
    private static int getPhoneField() {
        // The choice is made against contactList, not the item's list, so it follows whichever
        // list openList opened last.
        return contactList.isSupportedField(16777216)
                ? 16777216
                : (contactList.isSupportedField(108) ? 108 : 103);
    }

    /**
     * Writes contactName into the chosen contact's phone field, doing nothing if the field is
     * unsupported. An empty field is filled at once, an equal value only shows the saved message,
     * and a different value asks first; for example stored 123 with contactName 456 prompts before
     * 456 replaces 123.
     */
    private void setPhoneNumber(final PIMItem item) {
        final int field = getPhoneField();
        if (isFieldSupported(item, field)) {
            final int count = item.countValues(field);
            String current = null;
            if (count > 0) {
                current = item.getString(field, 0);
            }

            // With no values addString is needed; a blank first value is overwritten in place with
            // setString.
            if (count == 0 || StringUtil.isEmpty(current)) {
                if (count == 0) {
                    item.addString(field, 0, contactName);
                } else {
                    item.setString(field, 0, 0, contactName);
                }
                // clearDuplicates commits the item and may drop cache entries of contacts with the
                // same name, so the new value is re-added to the cache afterwards.
                this.clearDuplicates(item, contactName);
                this.removeCached(contactName);
                this.addCached(contactName);
                return;
            }

            // Exact string match; an equal value needs no write.
            if (contactName.compareTo(current) == 0) {
                this.showSaved();
                return;
            }

            // Final copies for the anonymous callback.
            final String existing = current;
            final String newName = contactName;
            PromptScreen prompt;
            (prompt = new PromptScreen(this.midlet, new AppCallback() {
                {
                    // Runs when the callback is created, before the prompt is shown, so later
                    // refreshes go to the controller's session2.
                    AccountActions.this.listener = AccountActions.this.midlet.session2;
                }

                public final void onEvent(String text, int code, int action, boolean confirmed) {
                    // On confirm the value replaces the first phone value, duplicates are cleared
                    // and the value is cached; on cancel the listener is refreshed and the contact
                    // stays unchanged.
                    if (confirmed) {
                        item.setString(field, 0, 0, newName);
                        AccountActions.updatePhone(AccountActions.this, item, newName);
                        AccountActions.this.addCached(newName);
                    } else {
                        AccountActions.this.listener.refreshView();
                    }
                }

                public final void onTextEvent(String text, int code) {
                }

                public final void onMessage(int code, String text, Callback callback, Object data) {
                }

                public final void refreshView() {
                }

                public final Scene createScreen() {
                    return null;
                }
            }))
                    .showConfirm(null,
                            Messages.get(102, new String[] { this.getDisplayName(item), existing, contactName }), false,
                            Messages.get(33), 1, true);
            prompt.refreshView();
        }
    }

    /**
     * Commits item and removes value from every other contact in any list whose display name
     * differs from item's and whose phone field equals value exactly. Contacts with the same
     * display name count as the same person: their cached values are dropped and item is committed
     * again. Ends with the saved message, or message 105 on a PIMException.
     */
    private void clearDuplicates(PIMItem item, String value) {

        try {
            // Chosen once, against the list open before the loop.
            int field = getPhoneField();
            if (listNames == null) {
                loadListNames();
            }

            String name = this.getDisplayName(item);
            if (name == null) {
                name = "";
            }

            for (int i = 0; i < listNames.length; ++i) {
                // Keeps contactList pointing at the list being scanned; a second handle is opened
                // for the enumeration and closed after it.
                openList(listNames[i]);
                PIMList list = PIM.getInstance().openPIMList(1, 3, listNames[i]);
                Enumeration items = list.items();

                while (items.hasMoreElements()) {
                    PIMItem other = (PIMItem) items.nextElement();
                    String otherValue = this.getFieldValue(other);
                    String otherName = this.getDisplayName(other);
                    if (otherName == null) {
                        otherName = "";
                    }

                    // A missing name compares as an empty string, so two unnamed contacts match
                    // each other.
                    if (otherName.compareTo(name) != 0) {
                        if (value.compareTo(otherValue) == 0) {
                            other.removeValue(field, 0);
                            other.commit();
                        }
                    } else {
                        if (!StringUtil.isEmpty(otherValue)) {
                            this.removeCached(otherValue);
                        }

                        // Persists the value set in setPhoneNumber, plus any name filled in by
                        // normalizeName.
                        item.commit();

                    }
                }
                list.close();
            }

            this.showSaved();
        } catch (PIMException e) {
            PromptScreen.showMessage(Messages.get(105), AlertType.CONFIRMATION, this.listener);
        }
    }

    private void showSaved() {
        PromptScreen.showMessage(Messages.get(104), AlertType.CONFIRMATION, this.listener);
    }

    public final void prepareScene() {
        this.buildEditList();
    }

    /**
     * Builds the pick list from the first contact list only. Each contact becomes an item showing
     * its display name with its index in entries as label; with no contacts a plain text item is
     * shown instead and noEntries is set.
     */
    private void buildEditList() {
        if (listNames == null) {
            loadListNames();
        }

        int index = 0;
        openList(listNames[index]);
        this.scene = PromptScreen.createChoiceForm(Messages.get(63), (String[]) null,
                MenuScreen.cancelCommand, this);
        this.listScreen = (MenuScreen) this.scene;
        this.listScreen.setAutoLayout(false);
        // Created once and reused by later builds.
        if (this.selectCommand == null) {
            this.selectCommand = this.listScreen.addBackTextCommand(Messages.get(97));
        }

        boolean added = false;
        // Fills entries from contactList, which the openList call above set.
        this.refreshItems();

        for (int i = 0; this.entries.size() > i; ++i) {
            PIMItem entry = (PIMItem) this.entries.elementAt(i);
            FormItem formItem;
            (formItem = FormItem.createCycleItemDefault(this.listScreen, this.getDisplayName(entry))).label = Integer
                    .toString(i);
            this.listScreen.addItem(formItem);
            added = true;
        }

        this.noEntries = !added;
        if (!added) {
            this.listScreen.addItem(FormItem.createPlainText(this.listScreen, Messages.get(42), false, true));
            this.listScreen.setAutoLayout(true);
        }

    }

    /**
     * Returns the cached names or asks the PIM API for them; a SecurityException leaves the cache
     * null so the next call tries again.
     */
    private static String[] loadListNames() {
        if (listNames != null) {
            return listNames;
        }

        try {
            listNames = PIM.getInstance().listPIMLists(1);
        } catch (SecurityException e) {
            listNames = null;
            return null;
        }

        if (listNames == null) {
            return null;
        } else {
            return listNames;
        }
    }

    private static void openList(String name) {
        // Cleared first so a failed or skipped open leaves null rather than the previous list.
        contactList = null;
        if (name != null && name != "") {
            try {
                contactList = PIM.getInstance().openPIMList(1, 3, name);
            } catch (Exception e) {
                contactList = null;
            }

        }
    }

    /**
     * Returns whether the scan finished; any exception is swallowed so construction does not fail
     * here.
     */
    private boolean tryLoadCache() {
        try {
            this.loadCache();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds every non-empty phone field value from every list to phoneNameIndex. openList runs
     * before getFieldValue so the field is picked per list. On a PIMException the index is set to
     * null.
     */
    private void loadCache() {
        if (this.phoneNameIndex == null) {
            this.phoneNameIndex = new Hashtable();
        }

        if (listNames == null) {
            loadListNames();
        }

        try {
            for (int i = 0; i < listNames.length; ++i) {
                openList(listNames[i]);
                PIMList list = PIM.getInstance().openPIMList(1, 3, listNames[i]);
                Enumeration items = list.items();

                while (items.hasMoreElements()) {
                    PIMItem item = (PIMItem) items.nextElement();
                    String value;
                    if (!StringUtil.isEmpty(value = this.getFieldValue(item))) {
                        this.addCached(value);
                    }
                }
                list.close();
            }
        } catch (PIMException e) {
            this.phoneNameIndex = null;
        }
    }

    /**
     * Re-adding an existing key just overwrites it.
     */
    public final void addCached(String key) {
        try {
            this.phoneNameIndex.put(key, new Boolean(true));
        } catch (Exception e) {
        }

    }

    /**
     * False for empty keys, unknown keys and when the index is null.
     */
    private boolean isCached(String key) {
        if (StringUtil.isEmpty(key)) {
            return false;
        } else {
            try {
                Boolean value;
                return (value = (Boolean) this.phoneNameIndex.get(key)) != null && value.booleanValue();
            } catch (Exception e) {
                return false;
            }
        }
    }

    private void removeCached(String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        try {
            this.phoneNameIndex.remove(key);
        } catch (Exception e) {
        }

    }

    /**
     * A PIMException is ignored, leaving entries cleared or partly filled.
     */
    private void refreshItems() {
        try {
            this.loadItems(contactList);
        } catch (PIMException e) {
        }

    }

    private void loadItems(PIMList list) throws PIMException {
        // Cleared first so a rebuild never keeps contacts from an earlier list.
        this.entries.removeAllElements();
        Enumeration items = list.items();

        while (items.hasMoreElements()) {
            PIMItem item = (PIMItem) items.nextElement();
            String name;
            if ((name = this.getDisplayName(item)) == null) {
                name = Messages.get(98);
            }

            this.entries.addElement(item);
        }

    }

    /**
     * First value of field 105 after normalizeName has had a chance to fill it; null when absent
     * or blank. The value is returned untrimmed.
     */
    private String getDisplayName(PIMItem item) {
        int field = getNameField();
        this.normalizeName(item);
        String result = null;
        String value;
        if (item.countValues(field) != 0 && (value = item.getString(field, 0)) != null
                && value.trim().length() != 0) {
            result = value;
        }

        return result;
    }

    // Builds the formatted name from the name parts when it is blank
    private void normalizeName(PIMItem item) {
        int field = getNameField();
        // Example: with field 105 blank and field 106 holding X in element 1 and Y in element 0,
        // the result is X Y; if only element 0 is set it is just Y.
        boolean hasName = false;
        {
            String value;
            if (item.countValues(field) != 0 && (value = item.getString(field, 0)) != null
                    && value.trim().length() > 0) {
                hasName = true;
            }

            String[] parts;
            if (!hasName && item.countValues(106) != 0
                    && (parts = item.getStringArray(106, 0)) != null) {
                StringBuffer buffer = new StringBuffer();
                if (parts[1] != null) {
                    buffer.append(parts[1]);
                }

                if (parts[0] != null) {
                    if (buffer.length() > 0) {
                        buffer.append(" ");
                    }

                    buffer.append(parts[0]);
                }

                String fullName;
                if ((fullName = buffer.toString().trim()).length() > 0) {
                    // The item changes in memory only; it is saved if a later commit happens, as
                    // in clearDuplicates.
                    if (item.countValues(field) == 0) {
                        item.addString(field, 0, fullName);
                    } else {
                        item.setString(field, 0, 0, fullName);
                    }

                }
            }
        }
    }

    /**
     * Fixed field read and written by getDisplayName and normalizeName.
     */
    private static int getNameField() {
        return 105;
    }

    /**
     * Answers from the cache only, without opening any list.
     */
    public final boolean hasCachedName(String key) {
        return this.isCached(key);
    }

    /**
     * Null when no contact in the first list matches or its name is blank.
     */
    public final String getDisplayNameFor(String address) {
        PIMItem item;
        if ((item = this.findItem(address)) == null) {
            return null;
        } else {
            address = this.getDisplayName(item);
            return address;
        }
    }

    /**
     * Returns an empty array when no contact matches; otherwise row 0 holds a header and the
     * display name, and each further row holds a label and one value of field 115. With two values
     * the result has three rows.
     */
    public final String[][] getDetails(String address) {
        String[][] details = new String[0][];
        int[] attributes = contactList.getSupportedAttributes(115);
        PIMItem item;
        if ((item = this.findItem(address)) != null) {
            int count = item.countValues(115);
            String[][] rows;
            (rows = new String[count + 1][2])[0][0] = "Phonebook entry:";
            rows[0][1] = this.getDisplayName(item);

            for (int i = 0; i < rows.length - 1; ++i) {
                rows[i + 1][0] = Messages.get(27);
                int itemAttributes = item.getAttributes(115, i);

                // The label defaults to message 27 and is replaced by the label of the first
                // supported attribute, in contactList's order, whose bit is set on this value.
                for (int j = 0; j < attributes.length; ++j) {
                    if ((itemAttributes & attributes[j]) > 0) {
                        rows[i + 1][0] = contactList.getAttributeLabel(attributes[j]);
                        break;
                    }
                }

                rows[i + 1][1] = item.getString(115, i);
            }

            details = rows;
        }

        return details;
    }

    /**
     * Removes the first phone value of the contact matching contactName and drops contactName from
     * the cache. If no contact matches only the cache entry goes; if removal or commit throws, the
     * cache entry is kept.
     */
    public final void deleteContact() {
        PIMItem item;
        if ((item = this.findItem(contactName)) == null) {
            this.removeCached(contactName);
        } else {
            try {
                item.removeValue(getPhoneField(), 0);
                item.commit();
                this.removeCached(contactName);
            } catch (PIMException e) {
            } catch (Exception e) {
            }

        }
    }

    /**
     * Searches only the first list and returns the first contact whose phone value matches by
     * Config.sameAddress, or null, including on any exception. Leaves contactList set to that
     * list.
     */
    private PIMItem findItem(String address) {
        try {
            int index = 0;
            openList(loadListNames()[index]);
            Enumeration items = contactList.items();

            while (items.hasMoreElements()) {
                PIMItem item;
                if (Config.sameAddress(address,
                        this.getFieldValue(item = (PIMItem) items.nextElement()))) {
                    return item;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing for an empty number. The notice appears only when
     * AccountListScreen.shouldConfirm() allows it, and the tel: request follows right away without
     * waiting for it; a ConnectionNotFoundException is ignored.
     */
    public final void callNumber(String number) {
        if (!StringUtil.isEmpty(number)) {
            String message = Messages.get(100, new String[] { contactName, number });
            if (AccountListScreen.shouldConfirm()) {
                PromptScreen.showMessage(message, AlertType.CONFIRMATION, this.listener);
            }

            try {
                ThreadedMidletApp.midlet.platformRequest(new StringBuffer().append("tel:").append(number).toString());
            } catch (ConnectionNotFoundException e) {
            }

        }
    }

    /**
     * Returns false only when the matching contact has more than one value in field 115, so
     * nothing is dialled and the caller must pick one; a single value is dialled at once. A
     * missing field or no values shows message 99. With no matching contact, a confirmation for
     * message 101 is shown whose answer reaches onEvent with action 1.
     */
    public final boolean callContact() {
        PIMItem item;
        if ((item = this.findItem(contactName)) != null) {
            boolean supported = isFieldSupported(item, 115);
            int count = item.countValues(115);
            if (!supported || count == 0) {
                PromptScreen.showMessage(Messages.get(99, new String[] { contactName }),
                        AlertType.CONFIRMATION, this.listener);
            } else {
                if (count == 1) {
                    this.callNumber(item.getString(115, 0));
                    return true;
                }

                return false;
            }
        } else {
            PromptScreen prompt;
            (prompt = new PromptScreen(this.midlet, this)).showConfirm(null,
                    Messages.get(101, new String[] { contactName }), false, Messages.get(33), 1, false);
            prompt.refreshView();
        }

        return true;
    }

    /**
     * Handles the prompt from callContact: a confirm with action 1 reapplies the current setup and
     * refreshes this screen, anything else refreshes the listener.
     */
    public final void onEvent(String text, int code, int action, boolean confirmed) {
        if (confirmed && action == 1) {
            this.setup(this.midlet, this.listener, contactName);
            this.refreshView();
        } else {
            this.listener.refreshView();
        }
    }

    public final boolean beginRun() {
        return false;
    }

    /**
     * Runs clearDuplicates on the given instance for the callback built in setPhoneNumber.
     */
    public static void updatePhone(AccountActions accounts, PIMItem item, String value) {
        accounts.clearDuplicates(item, value);
    }

}
