package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;

/**
 * One cache per account slot, indexed by ChatController's current index and stored in record store
 * prefix+index. Entry 0 is the account's status key. Later entries have the form
 * key~#!^$email~#!^$name.
 */
public final class ContactCache {
    private String prefix = "LinkToPhone";
    private ChatController accountSelector;
    private static int slotCount;
    private static ContactCache[] instances;
    private static int separatorLength = "~#!^$".length();
    private Vector[] contacts;
    private Vector[] entries;
    public static boolean mismatch = false;

    /**
     * Creates this slot's vectors. If the store is empty, it saves the status key as the first
     * record. If record 1 holds a different key, stored entries are replaced by the new key alone
     * and no contacts are loaded.
     */
    private ContactCache() {
        accountSelector = ChatController.getInstance();

        if (contacts == null) {
            contacts = new Vector[slotCount];
        }

        if (entries == null) {
            entries = new Vector[slotCount];
        }

        ResourceCache.registerEntry(AppConstants.protocolCode207, "624", 1, 7, null);
        entries[accountSelector.getCurrentIndex()] = new Vector();
        contacts[accountSelector.getCurrentIndex()] = new Vector();

        RecordStore store = null;
        try {
            store =
                    RecordStore.openRecordStore(prefix + "" + accountSelector.getCurrentIndex(),
                    true);
            int numRecords = 0;
            numRecords = store.getNumRecords();
            if (numRecords <= 0) {
                Account account = accountSelector.currentAccount;
                String key = account.getStatusKey();
                entries[accountSelector.getCurrentIndex()].addElement(key);
                saveEntries();
            } else {
                Account account = accountSelector.currentAccount;
                String key = account.getStatusKey();
                RecordStoreStream stream1 = new RecordStoreStream();
                stream1.setBuffer(store.getRecord(1));
                if (!key.equals(stream1.readString())) {
                    store.closeRecordStore();
                    entries[accountSelector.getCurrentIndex()].removeAllElements();
                    entries[accountSelector.getCurrentIndex()].addElement(key);
                    saveEntries();
                    return;
                }
            }
            store.closeRecordStore();
            // A store that was empty now holds only the header, so there is nothing to load.
            if (numRecords <= 0) {
                return;
            }
            entries[accountSelector.getCurrentIndex()] = loadEntries();
            // Only contacts whose identifier already appears in the entries are kept.
            contacts[accountSelector.getCurrentIndex()] = loadContacts(true);
            return;
        } catch (Exception exception) {
            System.out.println("err in constructor");
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception2) {
            }
            return;
        }
    }

    public static void clearInstance() {
        if (instances == null) {
            return;
        }
        int k = ChatController.getInstance().getCurrentIndex();
        if (instances[k] != null) {
            instances[k] = null;
        }
    }

    public static ContactCache getInstance() {
        int k = ChatController.getInstance().getCurrentIndex();
        if (instances == null) {
            // The array size is fixed on first use, so the current index must stay below
            // slotCount.
            instances = new ContactCache[slotCount =
                    ChatController.getInstance().countDifferences()];
        }
        if (instances[k] == null) {
            instances[k] = new ContactCache();
        }
        return instances[k];
    }

    public static ContactCache reloadInstance() {
        int k = ChatController.getInstance().getCurrentIndex();
        // All other slots' caches are dropped. The array is resized from setting 4.
        instances = null;
        if ((instances =
                new ContactCache[(slotCount =
                ChatController.getInstance().resources2.
                getSettingInt(4,
                10))])[k] == null) {
            instances[k] = new ContactCache();
        }
        return instances[k];
    }

    /**
     * Matches the middle (email) field and skips header entry 0. Every entry checked must contain
     * two separators.
     */
    private boolean containsValue(String key) {
        for (int i = 1; i < entries[accountSelector.getCurrentIndex()].size(); i++) {
            String key1 = (String) entries[accountSelector.getCurrentIndex()].elementAt(i);
            int j = key1.indexOf("~#!^$");
            int k = j + separatorLength;
            String key3 = key1.substring(k);
            int l = key3.indexOf("~#!^$");
            if (key.equals(key3.substring(0, l))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first PIM contact list. The name comes from field 106, then 107, then 105,
     * whichever is present first. The identifier is field 117 when supported, otherwise the full
     * name. Values of field 115 go into items. With flag set, contacts not already in entries are
     * skipped.
     */
    public final Vector loadContacts(boolean flag) {
        Vector vector = new Vector();
        ContactList list = null;
        try {
            PIM pim = PIM.getInstance();
            String allLists = pim.listPIMLists(1)[0];
            list = (ContactList) pim.openPIMList(1, 1, allLists);
            Enumeration enumeration = list.items();
            boolean flag1 = list.isSupportedField(115);
            while (enumeration.hasMoreElements()) {
                try {
                Contact2 contact = null;
                Contact item = (Contact) enumeration.nextElement();
                int items = 0;
                if (flag1) {
                    items = item.countValues(115);
                }
                if (list.isSupportedField(106) && item.countValues(106) > 0) {
                    String names[] = item.getStringArray(106, 0);
                    contact = new Contact2();
                    contact.setFirstName(names[1] != null ? names[1].trim() : null);
                    contact.setLastName(names[0] != null ? names[0].trim() : null);
                } else if (list.isSupportedField(107) && item.countValues(107) > 0) {
                    String s1 = item.getString(107, 0);
                    contact = new Contact2();
                    contact.setFirstName(s1 != null ? s1.trim() : null);
                } else if (list.isSupportedField(105) && item.countValues(105) > 0) {
                    String s2 = item.getString(105, 0);
                    contact = new Contact2();
                    contact.setFirstName(s2 != null ? s2.trim() : null);
                }

                if (contact != null) {
                    String s3;
                    if (list.isSupportedField(117)) {
                        s3 = item.getString(117, 0);
                    } else {
                        s3 = contact.getFullName();
                    }
                    contact.setEmail(s3);
                    String key = contact.getEmail();
                    if (flag && !containsValue(key)) {
                        continue;
                    }
                    for (int i = 0; i < items; i++) {
                        item.getAttributes(115, i);
                        String note = item.getString(115, i);
                        contact.items.addElement(note);
                    }
                    vector.addElement(contact);
                }
                } catch (Exception exception1) {
                }
            }

        } catch (Exception exception) {
        } finally {
            if (list != null) {
                try {
                    list.close();
                } catch (Exception exception2) {
                }
            }
        }
        return vector;
    }

    /**
     * Reads records 1..n in order. This relies on saveEntries rewriting the store, which keeps IDs
     * contiguous and record 1 as the header.
     */
    private Vector loadEntries() {
        Vector vector = new Vector();
        RecordStore store = null;
        RecordStoreStream stream1 = new RecordStoreStream();
        try {
            store =
                    RecordStore.openRecordStore(prefix + "" + accountSelector.getCurrentIndex(),
                    true);
            int numRecords = 0;
            numRecords = store.getNumRecords();
            if (numRecords <= 0) {
                return vector;
            }
            for (int i = 1; i <= numRecords; i++) {
                stream1.setBuffer(store.getRecord(i));
                vector.addElement(stream1.readString());
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            try {
                store.closeRecordStore();
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
        return vector;
    }

    /**
     * A field containing "~#!^$" would break later parsing of the entry.
     */
    public final void addEntry(String key, Contact2 contact) {
        String email = contact.getEmail();
        String value = contact.getFullName();
        String key1 =
                key + "~#!^$" + email + "~#!^$" + value;
        entries[accountSelector.getCurrentIndex()].addElement(key1);
        contacts[accountSelector.getCurrentIndex()].addElement(contact);
        saveEntries();
    }

    /**
     * Deletes and rewrites the whole store so record order matches the vector order.
     */
    public final void saveEntries() {
        try {
            RecordStoreStream stream1 = new RecordStoreStream();
            RecordStoreStream.deleteStore(prefix + "" +
                    accountSelector.getCurrentIndex());
            String key =
                    prefix + "" + accountSelector.getCurrentIndex();
            int i = entries[accountSelector.getCurrentIndex()].size();
            for (int j = 0; j < i; j++) {
                stream1.reset();
                stream1.writeString((String) entries[accountSelector.getCurrentIndex()].
                        elementAt(j));
                int k = stream1.size();
                RecordStoreStream.saveRecord(key, -1, stream1.toByteArray(), k);
            }

        } catch (Exception exception) {
        }
    }

    public final boolean hasPhoneNumber(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String key1 = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int k = key1.indexOf("~#!^$");
            if (k != -1) {
                int l = k + separatorLength;
                String key3 = key1.substring(l);
                int j1 = key3.indexOf("~#!^$");
                String key5 = key3.substring(0, j1);
                if (key5.equals(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final String getNameByPhone(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String key1 = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int k = key1.indexOf("~#!^$");
            if (k != -1) {
                String key2 = key1.substring(0, k);
                int l = k + separatorLength;
                String key4 = key1.substring(l);
                int j1 = key4.indexOf("~#!^$");
                String key5 = key4.substring(0, j1);
                if (key5.equals(key)) {
                    return key2;
                }
            }
        }

        return " ";
    }

    /**
     * Only removes from memory; call saveEntries to persist the change.
     */
    public final void removeEntryByValue(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String key1 = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int k = key1.indexOf("~#!^$");
            if (k != -1) {
                int l = k + separatorLength;
                String key3 = key1.substring(l);
                int j1 = key3.indexOf("~#!^$");
                String key5 = key3.substring(0, j1);
                if (key5.equals(key)) {
                    entries[accountSelector.getCurrentIndex()].removeElementAt(j);
                    return;
                }
            }
        }

    }

    public final void removeEntryByKey(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String key1 = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int k = key1.indexOf("~#!^$");
            if (k != -1) {
                String key2 = key1.substring(0, k);
                if (key2.equals(key)) {
                    entries[accountSelector.getCurrentIndex()].removeElementAt(j);
                    return;
                }
            }
        }

    }

    /**
     * Returns the items of the contact whose identifier matches the entry's email. An entry
     * without a separator ends the search with null.
     */
    public final Vector getNumbersFor(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String key1 = entries[accountSelector.getCurrentIndex()].elementAt(j).toString();
            int k = key1.indexOf("~#!^$");
            if (k == -1) {
                return null;
            }
            String key2 = key1.substring(0, k);
            String key3 = key1.substring(k + separatorLength);
            if (key.equals(key2)) {
                int j1 = key3.indexOf("~#!^$");
                String key4 = key3.substring(j1 + separatorLength);
                String key5 = key3.substring(0, j1);

                String key6 = key5;
                String key7 = key4;

                ContactCache refContact2 = this;
                boolean flag1 =
                        refContact2.contacts[refContact2.accountSelector.getCurrentIndex()].size() > 0;
                // stays set when no contact with this e-mail is found
                boolean flag = true;
                if (!flag1) {
                    flag = true;
                } else {
                    int k1 = 0;
                    for (int l1 =
                            refContact2.contacts[refContact2.accountSelector.getCurrentIndex()].
                            size(); k1 < l1; k1++) {
                        Contact2 contact =
                                (Contact2) refContact2.contacts[refContact2.accountSelector.getCurrentIndex()].elementAt(k1);
                        String refStr2 = contact.getEmail();
                        if (refStr2.equals(key6)) {
                            flag = !key7.equals(contact.getFullName());
                            break;
                        }
                    }
                }
                // mismatch is static, so the last lookup across all instances sets it. It is true
                // when no cached contact has this email or its full name differs from the stored
                // name.
                mismatch = flag;
                if (flag) {
                    return null;
                }


                for (int x = 0; x < contacts[accountSelector.getCurrentIndex()].size(); x++) {
                    Contact2 contact =
                            (Contact2) contacts[accountSelector.getCurrentIndex()].elementAt(x);
                    String refStr2 = contact.getEmail();
                    if (refStr2.equals(key5)) {
                        return contact.items;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Starts at index 0; the header has no separator and so never matches. For example,
     * "k~#!^$e~#!^$n" gives l=6 and i1=6+1+5=12, which returns "n".
     */
    public final String getValueForKey(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 0; j < i; j++) {
            String key1 = entries[accountSelector.getCurrentIndex()].elementAt(j).toString();
            int k = key1.indexOf("~#!^$");
            if (k != -1) {
                String key2 = key1.substring(0, k);
                if (key2.equals(key)) {
                    int l = k + separatorLength;
                    String key4 = key1.substring(l);
                    int i1 = l + key4.indexOf("~#!^$") + separatorLength;
                    String value = key1.substring(i1);
                    return value;
                }
            }
        }

        return "";
    }
}
