/*
 * Keeps a list of name entries for each account slot and stores it in a record store named prefix
 * plus the slot index. Element 0 of each entries vector, which is also record 1 of the store,
 * holds the account's status key. Later elements are strings of key, e-mail and name joined by the
 * "~#!^$" separator. getInstance creates one cache per slot on first use. The constructor loads
 * the stored entries and the matching device contacts, or resets the store when its header key
 * differs from the account's. Lookups split entries on the separator; addEntry and saveEntries
 * rewrite the whole store, while the remove methods change memory only.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;

public final class ContactCache {
    private String prefix = "LinkToPhone";
    private ChatController accountSelector;
    /**
     * Length of the instances array. getInstance or reloadInstance sets it before any constructor
     * runs, because the constructor sizes its vectors with it.
     */
    private static int slotCount;
    private static ContactCache[] instances;
    /**
     * Length of the entry separator, 5, used to step past it.
     */
    private static int separatorLength = "~#!^$".length();
    /**
     * Indexed by account slot; each instance fills only the slot that was current when it was
     * built.
     */
    private Vector[] contacts;
    private Vector[] entries;
    /**
     * Written by getNumbersFor and holding its value until the next matched call: true when the
     * matched entry had no contact with the same e-mail and full name.
     */
    public static boolean mismatch = false;

    private ContactCache() {
        accountSelector = ChatController.getInstance();

        if (contacts == null) {
            contacts = new Vector[slotCount];
        }

        if (entries == null) {
            entries = new Vector[slotCount];
        }

        ResourceCache.registerEntry(AppConstants.protocolCode207, "624", 1, 7, null);
        // Fresh vectors for the current slot, so that a failure below still leaves empty, usable
        // lists.
        entries[accountSelector.getCurrentIndex()] = new Vector();
        contacts[accountSelector.getCurrentIndex()] = new Vector();

        RecordStore store = null;
        try {
            store =
                    RecordStore.openRecordStore(prefix + "" + accountSelector.getCurrentIndex(),
                    true);
            int numRecords = 0;
            numRecords = store.getNumRecords();
            // New store: seed it with the account's status key as the header.
            if (numRecords <= 0) {
                Account account = accountSelector.currentAccount;
                String key = account.getStatusKey();
                entries[accountSelector.getCurrentIndex()].addElement(key);
                saveEntries();
            } else {
                Account account = accountSelector.currentAccount;
                String key = account.getStatusKey();
                RecordStoreStream recordStream = new RecordStoreStream();
                recordStream.setBuffer(store.getRecord(1));
                // The stored header holds a different key, so the old entries are discarded, only
                // the new key is kept and the store is rewritten. contacts stays empty.
                if (!key.equals(recordStream.readString())) {
                    store.closeRecordStore();
                    entries[accountSelector.getCurrentIndex()].removeAllElements();
                    entries[accountSelector.getCurrentIndex()].addElement(key);
                    saveEntries();
                    return;
                }
            }
            store.closeRecordStore();
            // A new store holds only the header just saved, so there is nothing more to load.
            if (numRecords <= 0) {
                return;
            }
            entries[accountSelector.getCurrentIndex()] = loadEntries();
            // With knownOnly set, only device contacts whose identifier matches an entry's e-mail
            // field are kept.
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
        // Drops only the current slot's cache, so the next getInstance rebuilds it from storage.
        int k = ChatController.getInstance().getCurrentIndex();
        if (instances[k] != null) {
            instances[k] = null;
        }
    }

    public static ContactCache getInstance() {
        int k = ChatController.getInstance().getCurrentIndex();
        if (instances == null) {
            // slotCount must be set here, before the constructor below allocates its per-slot
            // vectors.
            instances = new ContactCache[slotCount =
                    ChatController.getInstance().countAccounts()];
        }
        if (instances[k] == null) {
            instances[k] = new ContactCache();
        }
        return instances[k];
    }

    public static ContactCache reloadInstance() {
        int k = ChatController.getInstance().getCurrentIndex();
        // Discards every slot's cache and resizes the array from the setting read with
        // getSettingInt(4, 10). Only the current slot is rebuilt, so the current index must be
        // below that size.
        instances = null;
        if ((instances =
                new ContactCache[(slotCount =
                ChatController.getInstance().resources.
                getSettingInt(4,
                10))])[k] == null) {
            instances[k] = new ContactCache();
        }
        return instances[k];
    }

    private boolean containsValue(String email) {
        // Starts at 1 to skip the header and compares the middle (e-mail) field of each entry.
        for (int i = 1; i < entries[accountSelector.getCurrentIndex()].size(); i++) {
            String entry = (String) entries[accountSelector.getCurrentIndex()].elementAt(i);
            int keyEnd = entry.indexOf("~#!^$");
            int emailStart = keyEnd + separatorLength;
            String rest = entry.substring(emailStart);
            int emailEnd = rest.indexOf("~#!^$");
            if (email.equals(rest.substring(0, emailEnd))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first PIM contact list. The name comes from field 106, then 107, then 105,
     * whichever is present first. The identifier is field 117 when supported, otherwise the full
     * name. Values of field 115 go into items. With knownOnly set, contacts not already in entries are
     * skipped.
     */
    public final Vector loadContacts(boolean knownOnly) {
        Vector vector = new Vector();
        ContactList list = null;
        try {
            PIM pim = PIM.getInstance();
            // Only the first contact list returned is read.
            String allLists = pim.listPIMLists(1)[0];
            list = (ContactList) pim.openPIMList(1, 1, allLists);
            Enumeration enumeration = list.items();
            boolean hasNumbers = list.isSupportedField(115);
            while (enumeration.hasMoreElements()) {
                try {
                // Each contact has its own try, so one failing contact is skipped rather than
                // ending the scan.
                Contact2 contact = null;
                Contact item = (Contact) enumeration.nextElement();
                int items = 0;
                if (hasNumbers) {
                    items = item.countValues(115);
                }
                if (list.isSupportedField(106) && item.countValues(106) > 0) {
                    String names[] = item.getStringArray(106, 0);
                    contact = new Contact2();
                    // Element 1 of the name array becomes the first name and element 0 the last
                    // name; both are trimmed.
                    contact.setFirstName(names[1] != null ? names[1].trim() : null);
                    contact.setLastName(names[0] != null ? names[0].trim() : null);
                } else if (list.isSupportedField(107) && item.countValues(107) > 0) {
                    String nickname = item.getString(107, 0);
                    contact = new Contact2();
                    contact.setFirstName(nickname != null ? nickname.trim() : null);
                } else if (list.isSupportedField(105) && item.countValues(105) > 0) {
                    String formattedName = item.getString(105, 0);
                    contact = new Contact2();
                    contact.setFirstName(formattedName != null ? formattedName.trim() : null);
                }

                if (contact != null) {
                    String identifier;
                    if (list.isSupportedField(117)) {
                        identifier = item.getString(117, 0);
                    } else {
                        identifier = contact.getFullName();
                    }
                    contact.setEmail(identifier);
                    String key = contact.getEmail();
                    if (knownOnly && !containsValue(key)) {
                        continue;
                    }
                    // Every value of field 115 goes into the contact's items, which is the vector
                    // getNumbersFor returns.
                    for (int i = 0; i < items; i++) {
                        item.getAttributes(115, i);
                        String number = item.getString(115, i);
                        contact.items.addElement(number);
                    }
                    vector.addElement(contact);
                }
                } catch (Exception exception1) {
                }
            }

        } catch (Exception exception) {
        } finally {
            // Closing in finally releases the list even when reading fails part way. An earlier
            // failure returns whatever was collected, possibly nothing.
            if (list != null) {
                try {
                    list.close();
                } catch (Exception exception2) {
                }
            }
        }
        return vector;
    }

    private Vector loadEntries() {
        Vector vector = new Vector();
        RecordStore store = null;
        RecordStoreStream recordStream = new RecordStoreStream();
        try {
            store =
                    RecordStore.openRecordStore(prefix + "" + accountSelector.getCurrentIndex(),
                    true);
            int numRecords = 0;
            numRecords = store.getNumRecords();
            if (numRecords <= 0) {
                return vector;
            }
            // Records are read from 1 to the count, so the header in record 1 lands at index 0, as
            // the rest of the class expects. On error, the entries read so far are returned.
            for (int i = 1; i <= numRecords; i++) {
                recordStream.setBuffer(store.getRecord(i));
                vector.addElement(recordStream.readString());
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

    public final void addEntry(String key, Contact2 contact) {
        String email = contact.getEmail();
        String value = contact.getFullName();
        // The key and the e-mail must not contain the separator, because lookups split on its
        // first two occurrences.
        String entry =
                key + "~#!^$" + email + "~#!^$" + value;
        entries[accountSelector.getCurrentIndex()].addElement(entry);
        contacts[accountSelector.getCurrentIndex()].addElement(contact);
        // Every addition rewrites the whole store.
        saveEntries();
    }

    public final void saveEntries() {
        try {
            RecordStoreStream recordStream = new RecordStoreStream();
            // The store is deleted and rebuilt so that its records follow the vector's order,
            // header first. Exceptions are swallowed.
            RecordStoreStream.deleteStore(prefix + "" +
                    accountSelector.getCurrentIndex());
            String storeName =
                    prefix + "" + accountSelector.getCurrentIndex();
            int i = entries[accountSelector.getCurrentIndex()].size();
            for (int j = 0; j < i; j++) {
                // reset clears the stream buffer, so each record holds exactly one string.
                recordStream.reset();
                recordStream.writeString((String) entries[accountSelector.getCurrentIndex()].
                        elementAt(j));
                int k = recordStream.size();
                RecordStoreStream.saveRecord(storeName, -1, recordStream.toByteArray(), k);
            }

        } catch (Exception exception) {
        }
    }

    public final boolean hasPhoneNumber(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        // Returns true when the e-mail field of any entry after the header equals key.
        for (int j = 1; j < i; j++) {
            String entry = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int keyEnd = entry.indexOf("~#!^$");
            if (keyEnd != -1) {
                int emailStart = keyEnd + separatorLength;
                String rest = entry.substring(emailStart);
                int emailEnd = rest.indexOf("~#!^$");
                String email = rest.substring(0, emailEnd);
                if (email.equals(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final String getNameByPhone(String key) {
        // Returns the first field of the first entry whose e-mail field equals key, or a single
        // space when none does.
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String entry = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int keyEnd = entry.indexOf("~#!^$");
            if (keyEnd != -1) {
                String entryKey = entry.substring(0, keyEnd);
                int emailStart = keyEnd + separatorLength;
                String rest = entry.substring(emailStart);
                int emailEnd = rest.indexOf("~#!^$");
                String email = rest.substring(0, emailEnd);
                if (email.equals(key)) {
                    return entryKey;
                }
            }
        }

        return " ";
    }

    public final void removeEntryByValue(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String entry = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int keyEnd = entry.indexOf("~#!^$");
            if (keyEnd != -1) {
                int emailStart = keyEnd + separatorLength;
                String rest = entry.substring(emailStart);
                int emailEnd = rest.indexOf("~#!^$");
                String email = rest.substring(0, emailEnd);
                if (email.equals(key)) {
                    // Only the first match is removed, and the change is not stored until
                    // saveEntries runs.
                    entries[accountSelector.getCurrentIndex()].removeElementAt(j);
                    return;
                }
            }
        }

    }

    public final void removeEntryByKey(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String entry = (String) entries[accountSelector.getCurrentIndex()].elementAt(j);
            int keyEnd = entry.indexOf("~#!^$");
            if (keyEnd != -1) {
                String entryKey = entry.substring(0, keyEnd);
                if (entryKey.equals(key)) {
                    // Only the first entry whose key field matches is removed; the store is not
                    // rewritten here.
                    entries[accountSelector.getCurrentIndex()].removeElementAt(j);
                    return;
                }
            }
        }

    }

    public final Vector getNumbersFor(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 1; j < i; j++) {
            String entry = entries[accountSelector.getCurrentIndex()].elementAt(j).toString();
            int keyEnd = entry.indexOf("~#!^$");
            // An entry without the separator ends the whole search with null.
            if (keyEnd == -1) {
                return null;
            }
            String entryKey = entry.substring(0, keyEnd);
            String rest = entry.substring(keyEnd + separatorLength);
            if (key.equals(entryKey)) {
                int emailEnd = rest.indexOf("~#!^$");
                // name is everything after the second separator.
                String name = rest.substring(emailEnd + separatorLength);
                String email = rest.substring(0, emailEnd);


                boolean hasContacts =
                        contacts[accountSelector.getCurrentIndex()].size() > 0;
                // stays set when no contact with this e-mail is found
                boolean mismatched = true;
                if (!hasContacts) {
                    mismatched = true;
                } else {
                    int index = 0;
                    for (int count =
                            contacts[accountSelector.getCurrentIndex()].
                            size(); index < count; index++) {
                        Contact2 contact =
                                (Contact2) contacts[accountSelector.getCurrentIndex()].elementAt(index);
                        String contactEmail = contact.getEmail();
                        if (contactEmail.equals(email)) {
                            // The first contact with this e-mail decides the result: a different
                            // full name counts as a mismatch.
                            mismatched = !name.equals(contact.getFullName());
                            break;
                        }
                    }
                }
                mismatch = mismatched;
                if (mismatched) {
                    return null;
                }


                // Returns the numbers of the first contact with this e-mail; when the names agree,
                // this is the same contact checked above.
                for (int x = 0; x < contacts[accountSelector.getCurrentIndex()].size(); x++) {
                    Contact2 contact =
                            (Contact2) contacts[accountSelector.getCurrentIndex()].elementAt(x);
                    String contactEmail = contact.getEmail();
                    if (contactEmail.equals(email)) {
                        return contact.items;
                    }
                }
            }
        }

        // null when no entry has this key.
        return null;
    }

    /**
     * Starts at index 0; the header has no separator and so never matches. For example,
     * "k~#!^$e~#!^$n" gives emailStart=6 and nameStart=6+1+5=12, which returns "n".
     */
    public final String getValueForKey(String key) {
        int i = entries[accountSelector.getCurrentIndex()].size();
        for (int j = 0; j < i; j++) {
            String entry = entries[accountSelector.getCurrentIndex()].elementAt(j).toString();
            int keyEnd = entry.indexOf("~#!^$");
            if (keyEnd != -1) {
                String entryKey = entry.substring(0, keyEnd);
                if (entryKey.equals(key)) {
                    int emailStart = keyEnd + separatorLength;
                    String rest = entry.substring(emailStart);
                    int nameStart = emailStart + rest.indexOf("~#!^$") + separatorLength;
                    String value = entry.substring(nameStart);
                    return value;
                }
            }
        }

        // Empty string when no entry has this key.
        return "";
    }
}
