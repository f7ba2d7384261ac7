/*
 * Keeps lists of strings under string keys in one RMS record store. Record 1 is a master index of
 * key names and their record IDs; every other record holds one key's values with a write time. The
 * public methods are synchronized; each opens the store and loads the index through openStore,
 * works on the in-memory keys and recordIds vectors, then closes the store after writes but leaves
 * it open after reads. When a write would exceed maxSize, records with the oldest write times are
 * evicted (if allowed) and the write is retried, up to three attempts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordKeyValueStore {
    /**
     * Attempts allowed for opening, saving the index and writing a value record before giving up.
     */
    private static final int MAX_ITERATIONS = 3;

    /**
     * Markers framing the two record layouts: the master record starts with KEYS_TOKEN_CHECK and
     * ends with KEYS_TOKEN, a value record starts with VALUES_TOKEN_CHECK and ends with
     * VALUES_TOKEN; a mismatch makes the record count as unreadable.
     */
    private static final int KEYS_TOKEN = 11242;
    private static final int KEYS_TOKEN_CHECK = 23216;
    private static final int VALUES_TOKEN = 4007;
    private static final int VALUES_TOKEN_CHECK = 32493;

    private RecordStore recordStore;
    /**
     * Key names in index order; recordIds holds each key's record ID at the same position, and the
     * two are written together to the master record.
     */
    private Vector keys;
    private Vector recordIds;
    private String storeName;
    /**
     * Limit checked against the store's size in writeRecord; -1 in the constructor becomes
     * Integer.MAX_VALUE.
     */
    private int maxSize;
    /**
     * Limit on the summed character length of one key's values; -1 also means Integer.MAX_VALUE.
     */
    private int maxRecordSize;
    /**
     * When false, an oversized value list fails instead of being trimmed, and a full store evicts
     * nothing.
     */
    private boolean evictAllowed;

    // size of the last written record, also the amount of space to free when the store is full
    private int lastRecSize;
    /**
     * Sum of value lengths in characters from the last readValues call; evictOldest uses it as the
     * space a removal frees.
     */
    private int keyBytes;
    /**
     * Write time from the last readValues call; Long.MAX_VALUE when the key is missing or its
     * record unreadable, so such keys are never picked for eviction.
     */
    private long timeStamp;

    public RecordKeyValueStore(String storeName, int maxSize, int maxRecordSize, boolean evictAllowed) {
        this.storeName = storeName;
        this.maxSize = (maxSize == -1) ? Integer.MAX_VALUE : maxSize;
        this.maxRecordSize = (maxRecordSize == -1) ? Integer.MAX_VALUE : maxRecordSize;
        this.evictAllowed = evictAllowed;
    }

    /**
     * Close errors are ignored and the handle is cleared anyway, so the next call reopens the
     * store and reloads the index.
     */
    public final synchronized void closeStore() {
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            this.recordStore = null;
        }
    }

    /**
     * A store that does not exist counts as deleted; other RMS errors report false.
     */
    public final synchronized boolean deleteStore() {
        boolean result = true;
        closeStore();
        try {
            RecordStore.deleteRecordStore(this.storeName);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Returns a copy of the index; a store that cannot be opened gives an empty array.
     */
    public final synchronized String[] getKeys() {
        if (openStore()) {
            String[] arr = new String[this.keys.size()];
            this.keys.copyInto(arr);
            maybeClose(0);
            return arr;
        }
        return new String[0];
    }

    /**
     * Deletes the value record and rewrites the master record; false if the key is absent or
     * saving fails.
     */
    public final synchronized boolean remove(String key) {
        boolean result = false;
        if (openStore()) {
            if (removeKey(key)) {
                result = saveMaster();
            }
            maybeClose(3);
        }
        return result;
    }

    /**
     * Renames only when oldKey exists and newKey is unused; the value record keeps its ID, so only
     * the master record is rewritten.
     */
    public final synchronized boolean rename(String oldKey, String newKey) {
        boolean result = false;
        if (openStore()) {
            int idx = this.keys.indexOf(oldKey);
            if (idx != -1 && this.keys.indexOf(newKey) == -1) {
                this.keys.setElementAt(newKey, idx);
                boolean saved = saveMaster();
                maybeClose(2);
                result = saved;
            }
        }
        return result;
    }

    /**
     * Appends values after the key's current ones, creating the key if missing; writeRecord may
     * trim the combined list to its newest values.
     */
    public final synchronized boolean putValues(String key, String[] values) {
        boolean result = false;
        if (openStore()) {
            result = appendValues(key, values);
            maybeClose(2);
        }
        return result;
    }

    public final synchronized boolean put(String key, String value) {
        return putValues(key, new String[]{value});
    }

    /**
     * Replaces the key's values instead of appending; adjustSize is the values' own length minus
     * 64, so when nothing is trimmed the fit check becomes getSize() + 64 > maxSize. Example:
     * total length 100 gives adjustSize 36 and partialSize 100, so 100 − 36 = 64 is added to the
     * store size.
     */
    public final synchronized boolean putWithLimit(String key, String[] values) {
        boolean result = false;
        if (openStore()) {
            result = writeRecord(key, values, totalLength(values) - 64);
            maybeClose(2);
        }
        return result;
    }

    /**
     * Leaves the store open for later reads; an unknown key or unreadable record gives an empty
     * array.
     */
    public final synchronized String[] getValues(String key) {
        if (openStore()) {
            String[] values = readValues(key);
            maybeClose(1);
            return values;
        }
        return new String[0];
    }

    /**
     * Free space is maxSize minus the store's current size minus 64; 0 if the store cannot be
     * opened.
     */
    public final synchronized int getFreeSpace() {
        int size = 0;
        if (openStore()) {
            size = computeFree();
        }
        return size;
    }

    /**
     * Size in bytes of the key's value record as RMS reports it, or 0 for a missing key or an RMS
     * error.
     */
    public final synchronized int getSize(String key) {
        int size = 0;
        if (openStore()) {
            try {
                int idx = this.keys.indexOf(key);
                if (idx != -1) {
                    int id = idAt(this.recordIds, idx);
                    size = this.recordStore.getRecordSize(id);
                }
                maybeClose(1);
            } catch (RecordStoreException ex) {
            }
        }
        return size;
    }

    public final synchronized boolean contains(String key) {
        boolean found = false;
        if (openStore()) {
            found = -1 != this.keys.indexOf(key);
            maybeClose(0);
        }
        return found;
    }

    /**
     * Opens the store, creating it if needed, and rebuilds keys and recordIds from record 1; an
     * empty store gets a fresh empty master record. If the master record is missing, malformed or
     * fails to read, the whole store is deleted and opening is retried, up to MAX_ITERATIONS
     * times, so a bad index leads to an empty store being recreated.
     */
    private final boolean openStore() {
        if (this.recordStore != null) {
            return true;
        }
        boolean success = false;
        int iters = MAX_ITERATIONS;
        while (iters > 0) {
            try {
                this.recordStore = RecordStore.openRecordStore(this.storeName, true);
                this.recordIds = new Vector(16);
                this.keys = new Vector(16);
                boolean isNew = this.recordStore.getNumRecords() == 0;
                if (isNew) {
                    return saveMaster();
                }
                byte[] rec = this.recordStore.getRecord(1);
                if (rec != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
                    if (KEYS_TOKEN_CHECK == in.readShort()) {
                        short numKeys = in.readShort();
                        for (int i = 0; i < numKeys; i++) {
                            String key = in.readUTF();
                            this.keys.addElement(key);
                            this.recordIds.addElement(new Integer(in.readInt()));
                        }
                        if (KEYS_TOKEN == in.readShort()) {
                            success = true;
                        }
                    }
                    closeInput(in);
                }
                if (success) {
                    return success;
                }
            } catch (RecordStoreException ex) {
            } catch (IOException ex) {
            }
            deleteStore();
            iters--;
        }
        return success;
    }

    /**
     * Flags 0 and 1 keep the store open; 2 and above close it, which the write paths use.
     */
    private final void maybeClose(int flags) {
        if (flags >= 2) {
            closeStore();
        }
    }

    /**
     * Reads one value record and, as side effects, sets keyBytes and timeStamp for evictOldest;
     * indexOfKey maps the key to its record ID, which is read directly.
     */
    private final String[] readValues(String key) {
        String[] values = null;
        boolean success = false;
        this.keyBytes = 0;
        this.timeStamp = Long.MAX_VALUE;
        int idx = indexOfKey(key);
        if (idx != -1) {
            try {
                byte[] rec = this.recordStore.getRecord(idx);
                if (rec != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
                    if (VALUES_TOKEN_CHECK == in.readShort()) {
                        this.timeStamp = in.readLong();
                        short numValues = in.readShort();
                        values = new String[numValues];
                        for (int i = 0; i < numValues; i++) {
                            values[i] = in.readUTF();
                            // Counts characters, not encoded bytes.
                            this.keyBytes += values[i].length();
                        }
                        if (VALUES_TOKEN == in.readShort()) {
                            success = true;
                        }
                    }
                    closeInput(in);
                }
            } catch (Exception ex) {
            }
        }
        if (success) {
            return values;
        }
        return new String[0];
    }

    private final int computeFree() {
        int freeSpace = 0;
        try {
            freeSpace = (this.maxSize - this.recordStore.getSize()) - 64;
            maybeClose(1);
        } catch (RecordStoreNotOpenException ex) {
        }
        return freeSpace;
    }

    private final int indexOfKey(String key) {
        int idx = this.keys.indexOf(key);
        if (idx != -1) {
            idx = idAt(this.recordIds, idx);
        }
        return idx;
    }

    /**
     * Shared recovery step for the retry loops: a full store triggers eviction, an invalid record
     * ID reopens the store, and 0 is returned if reopening fails so the caller's loop ends;
     * otherwise one attempt is used up.
     */
    private final int onStoreError(Exception ex, int iters, String key) {
        if (ex instanceof RecordStoreFullException) {
            evictOldest(key);
        } else if (ex instanceof InvalidRecordIDException) {
            closeStore();
            if (!openStore()) {
                return 0;
            }
        }
        return iters - 1;
    }

    /**
     * Frees room by repeatedly deleting the key with the oldest write time, skipping the key being
     * written; each pass reads every remaining record. target grows by 64 per pass plus the
     * character length removed, until it reaches lastRecSize. Example: lastRecSize 200 and records
     * of length 50: after the first pass target is 50 + 64 = 114, after the second 164 + 64 = 228,
     * so two keys go.
     */
    private final boolean evictOldest(String key) {
        String lruKey;
        boolean evicted = false;
        if (this.evictAllowed) {
            for (int target = 0; target < this.lastRecSize; target += 64) {
                long minTs = Long.MAX_VALUE;
                lruKey = null;
                int removeSize = 0;
                for (int i = 0; i < this.keys.size(); i++) {
                    String curr = (String) this.keys.elementAt(i);
                    if (!curr.equals(key)) {
                        readValues(curr);
                        if (this.timeStamp < minTs) {
                            minTs = this.timeStamp;
                            lruKey = curr;
                            removeSize = this.keyBytes;
                        }
                    }
                }
                if (lruKey != null && removeKey(lruKey)) {
                    target += removeSize;
                    evicted = true;
                }
            }
            // The index is saved and the store reopened only if something was removed.
            if (evicted && saveMaster()) {
                closeStore();
                return openStore();
            }
        }
        return false;
    }

    /**
     * Retries writing the master record through onStoreError, so a full store during saving can
     * also evict; with key null, every key is a candidate.
     */
    private final boolean saveMaster() {
        int iterations = MAX_ITERATIONS;
        while (iterations > 0) {
            try {
                writeMaster();
                return true;
            } catch (Exception ex) {
                iterations = onStoreError(ex, iterations, null);
            }
        }
        return false;
    }

    /**
     * Serialises the index as marker, key count, each key with its record ID, then the end marker,
     * and records its length in lastRecSize. The first record added to an empty store must get ID
     * 1, otherwise the InvalidRecordIDException sends the retry loop through a reopen.
     */
    private final void writeMaster() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        int numKeys = this.keys.size();
        out.writeShort(KEYS_TOKEN_CHECK);
        out.writeShort(numKeys);
        for (int i = 0; i < numKeys; i++) {
            out.writeUTF((String) this.keys.elementAt(i));
            out.writeInt(idAt(this.recordIds, i));
        }
        out.writeShort(KEYS_TOKEN);
        byte[] rec = finishBytes(out, bout);
        this.lastRecSize = rec.length;
        if (this.recordStore.getNumRecords() == 0) {
            int id = this.recordStore.addRecord(rec, 0, rec.length);
            if (id != 1) {
                throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
            }
            return;
        }
        this.recordStore.setRecord(1, rec, 0, rec.length);
    }

    /**
     * Drops the key from both vectors and deletes its record; the master record is not rewritten
     * here, so callers must save it.
     */
    private final boolean removeKey(String key) {
        boolean success = false;
        try {
            int idx = this.keys.indexOf(key);
            if (idx != -1) {
                int id = idAt(this.recordIds, idx);
                this.keys.removeElementAt(idx);
                this.recordIds.removeElementAt(idx);
                this.recordStore.deleteRecord(id);
                success = true;
            }
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * Concatenates current and new values; existingSize is passed as adjustSize so the fit check
     * counts only the growth. Example: existing length 30 and new length 20 give partialSize 50
     * and adjustSize 30, so 20 is added to the store size.
     */
    private final boolean appendValues(String key, String[] app) {
        String[] existing = readValues(key);
        int existingSize = totalLength(existing);
        String[] newPaths = new String[existing.length + app.length];
        if (existing.length > 0) {
            System.arraycopy(existing, 0, newPaths, 0, existing.length);
        }
        System.arraycopy(app, 0, newPaths, existing.length, app.length);
        return writeRecord(key, newPaths, existingSize);
    }

    /**
     * Writes values as one record, replacing the key's existing record or adding a new one plus
     * its index entry.
     */
    private final boolean writeRecord(String key, String[] values, int adjustSize) {
        boolean success = false;
        int minIdx = 0;
        int partialSize = 0;
        // keep only the newest values that fit into one record
        int i = values.length - 1;
        // Walks from the newest value back; at the first value that overflows maxRecordSize,
        // minIdx is set just past it. Example: lengths 4, 5, 3 with limit 10 give sums 3, 8, then
        // 12, so minIdx is 1 and partialSize 8.
        while (i >= 0) {
            partialSize += values[i].length();
            if (partialSize <= this.maxRecordSize) {
                i--;
                continue;
            }
            if (!this.evictAllowed) {
                return false;
            }
            minIdx = i + 1;
            partialSize -= values[i].length();
            break;
        }
        boolean added = false;
        int iters = MAX_ITERATIONS;
        boolean recovered = false;
        while (iters > 0) {
            try {
                // A predicted overflow is raised once as RecordStoreFullException so onStoreError
                // evicts; recovered stops the check firing again, and lastRecSize is set to the
                // growth that eviction must cover.
                if (!recovered && this.recordStore.getSize() + partialSize - adjustSize > this.maxSize) {
                    this.lastRecSize = partialSize - adjustSize;
                    recovered = true;
                    throw new RecordStoreFullException();
                }
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                out.writeShort(VALUES_TOKEN_CHECK);
                out.writeLong(System.currentTimeMillis());
                int totalValues = values.length;
                out.writeShort(totalValues - minIdx);
                for (int i3 = minIdx; i3 < totalValues; i3++) {
                    out.writeUTF(values[i3]);
                }
                out.writeShort(VALUES_TOKEN);
                byte[] rec = finishBytes(out, bout);
                // lastRecSize now holds the new record length minus adjustSize, used if RMS itself
                // then reports the store full.
                this.lastRecSize = rec.length - adjustSize;
                int idx = indexOfKey(key);
                // A new key is appended to the index, and the master record is saved after the
                // loop; an updated key needs no index change.
                if (idx == -1) {
                    int id = this.recordStore.addRecord(rec, 0, rec.length);
                    this.keys.addElement(key);
                    this.recordIds.addElement(new Integer(id));
                    added = true;
                } else {
                    this.recordStore.setRecord(idx, rec, 0, rec.length);
                    success = true;
                }
            } catch (Exception ex) {
                iters = onStoreError(ex, iters, key);
                continue;
            }
            break;
        }
        if (added) {
            success = saveMaster();
        }
        return success;
    }

    private final int idAt(Vector ids, int idx) {
        return ((Integer) ids.elementAt(idx)).intValue();
    }

    private final void closeInput(DataInputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ex) {
        }
    }

    private final void closeOutput(DataOutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Flushes, copies the buffer, then closes; flush errors are ignored.
     */
    private final byte[] finishBytes(DataOutputStream out, ByteArrayOutputStream bout) {
        Object obj = null;
        try {
            out.flush();
        } catch (IOException ex) {
        }
        byte[] bytes = bout.toByteArray();
        closeOutput(out);
        return bytes;
    }

    /**
     * Sum of String.length() over all values, the same character count the size limits use.
     */
    private final int totalLength(String[] values) {
        int len = 0;
        for (int i = values.length - 1; i >= 0; i--) {
            len += values[i].length();
        }
        return len;
    }
}
