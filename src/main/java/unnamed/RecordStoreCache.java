/*
 * Keeps a list of strings per key in a MIDP RecordStore, with an in-memory index of keys, RMS
 * record ids and timestamps held in a Vector and two parallel arrays. Most public calls are
 * synchronized on the instance. They call open() to open the store and rebuild the index from
 * record 1, do their work, then close the store through closeIfIdle, so the next call reloads the
 * index. Writes store a key's whole list as one record and rewrite the index through saveIndex.
 * Failures go to handleError, which evicts older keys when space runs out or reopens the store
 * after a bad record id.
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

/**
 * A simple keyed cache backed by a RecordStore on MIDP. Values for each key
 * are stored as an append-only list of string chunks.
 *
 * Layout:
 *  - Record #1 holds an index of keys, each key mapped to a record id and
 *    updated timestamp (ms).
 *  - Subsequent records hold serialized values for a single key as a list of
 *    UTF strings.
 *
 * Features:
 *  - Optional automatic eviction of the least-recently-touched keys when
 *    storage runs low (enabled via constructor).
 *  - Chunked writes honor a per-item max size by withholding leading chunks
 *    if a single merge exceeds the max.
 */

public final class RecordStoreCache {
    /**
     * Same as the five-argument constructor with defaultManageThreads set to false.
     */
    public RecordStoreCache(String storeName, int defaultMaxCacheSize, int defaultMaxValueSize, boolean defaultEvict) {
        this(storeName, defaultMaxCacheSize, defaultMaxValueSize, defaultEvict, false);
    }

    public RecordStoreCache(String aStoreName, int defaultMaxCacheSize, int defaultMaxValueSize, boolean defaultEvict, boolean defaultManageThreads) {
        storeName = aStoreName;
        // A limit of -1 means no limit and is stored as Integer.MAX_VALUE; any other value,
        // including 0, is used as given. maxValueSize is compared with character counts in
        // writeRecord, and maxStoreSize with store.getSize() in bytes.
        maxStoreSize = defaultMaxCacheSize == -1?Integer.MAX_VALUE:defaultMaxCacheSize;
        maxValueSize = defaultMaxValueSize == -1?Integer.MAX_VALUE:defaultMaxValueSize;
        evictionEnabled = defaultEvict;
    }

    /**
     * Errors from closing are ignored and the handle is cleared either way, so the next open()
     * reopens the store and reloads the index from record 1.
     */
    public final synchronized void close() {
        if(store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {}
            store = null;
        }
    }

    /**
     * Closes this instance's handle before deleting, since RMS will not delete a store that is
     * still open. A store that does not exist counts as success; any other failure gives false.
     * open() also uses this to discard a store whose index cannot be read.
     */
    public final synchronized boolean delete() {
        boolean result = true;
        close();
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e1) {
            result = false;
        } catch (Exception e2) {
            result = false;
        }
        return result;
    }

    /** Return all currently known keys. */
    public final synchronized String[] listKeys() {
        // Copies the in-memory key order; when the store cannot be opened, an empty array is
        // returned rather than null.
        String[] res = null;
        if(open()) {
            res = new String[keys.size()];
            keys.copyInto(res);
            closeIfIdle(0);
        } else {
            res = new String[0];
        }
        return res;
    }

    /** Remove the index entry and its associated record for a key. */
    public final synchronized boolean remove(String key) {
        // True only when the key was in the index, its record was removed and the shortened index
        // was written back.
        boolean result = false;
        if(open()) {
            if(removeRecord(key)) {
                result = saveIndex();
            }
            closeIfIdle(3);
        }
        return result;
    }

    /** Rename a key if the old exists and the new does not. */
    public final synchronized boolean rename(String oldKey, String newKey) {
        // Only the key text in its slot changes, so the record id and timestamp stay with it; the
        // result reflects the rename, not what saveIndex returns.
        boolean result = false;
        if(open()) {
            int pos = keys.indexOf(oldKey);
            if(pos != -1 && keys.indexOf(newKey) == -1) {
                keys.setElementAt(newKey, pos);
                saveIndex();
                result = true;
            }
            closeIfIdle(2);
        }
        return result;
    }

    // global lock shared across stores to serialize value reads and writes
    private static final Object LOCK = new Object();

    /** Append an array of values to the chunk list for a key. */
    public final synchronized boolean addValues(String key, String[] values) {
        // The instance monitor is taken before LOCK, so at most one value read or write runs at a
        // time across all caches. mergeValues reads the current list, appends the new values and
        // rewrites the record.
        boolean result;
        synchronized(LOCK){
            result = false;
            if(open()) {
                result = mergeValues(key, values);
                closeIfIdle(2);
            }
        }
        return result;
    }

    /** Append a single value to the chunk list for a key. */
    public final synchronized boolean put(String key, String value) {
        // Appends rather than replaces: put(k, "b") then put(k, "a") leaves {"b", "a"}.
        return addValues(key, new String[]{value});
    }

    /** Replace the entire value list for a key. */
    public final synchronized boolean replaceValues(String key, String[] values) {
        boolean result;
        synchronized(LOCK){
            result = false;
            if(open()) {
                // The old list's character count minus 64 is passed as the space the rewrite gives
                // back. For example, 100 old characters give 36, and a key with no values gives
                // -64, so writeRecord's budget check counts 64 extra on top of the new text.
                int curRecSize = totalLength(readValues(key)) - 64;
                result = writeRecord(key, values, curRecSize);
                closeIfIdle(2);
            }
        }
        return result;
    }

    /** Read all stored chunks for a key. */
    public final synchronized String[] get(String key) {
        synchronized(LOCK){
            String[] result = null;
            if(open()) {
                // An unknown key, a record that fails to parse and a store that cannot be opened
                // all give an empty array.
                result = readValues(key);
                closeIfIdle(1);
            } else {
                result = new String[0];
            }
            return result;
        }
    }

    /** Refresh a key's timestamp according to the wall clock. */
    public final synchronized boolean touch(String key) {
        boolean result = false;
        if(open()) {
            int pos = keys.indexOf(key);
            if(pos != -1) {
                // A newer timestamp moves the key away from eviction, since evictOldest removes
                // the key with the smallest timestamp first.
                timestamps[pos] = System.currentTimeMillis();
                result = saveIndex();
            }
            closeIfIdle(2);
        }
        return result;
    }

    /** Return the number of bytes still available under the store budget. */
    public final synchronized int getFreeSpace() {
        int result = 0;
        if(open()) {
            // computeFreeSpace also closes the store; the result can be negative when the store
            // already exceeds its budget, and stays 0 when opening fails.
            result = computeFreeSpace();
        }
        return result;
    }

    /** Return the size of the backing RMS record for a key, or -1 on error. */
    public final synchronized int getRecordSize(String key) {
        // The size is in bytes as reported by RMS; -1 is returned for an unknown key or when the
        // store cannot be opened.
        int result = -1;
        if(open()) {
            try {
                int recordId = -1;
                int pos = keys.indexOf(key);
                if(pos != -1) {
                    recordId = recordIds[pos];
                    result = store.getRecordSize(recordId);
                }
                closeIfIdle(1);
            } catch (RecordStoreException e) {}
        }
        return result;
    }

    /** Check if a key exists in the index. */
    public final synchronized boolean contains(String key) {
        boolean result = false;
        if(open()) {
            // Checks the index only; the key's record is not read.
            boolean exists = -1 != keys.indexOf(key);
            result = exists;
            closeIfIdle(0);
        }
        return result;
    }

    /** Open (or create) the backing store and rebuild the in-memory index. */
    private boolean open() {
        // Returns at once when a handle is already held, without reloading the index.
        if(store != null) {
            return true;
        }
        boolean result = false;
        // Each failed attempt deletes the whole store, so the next one starts from a new, empty
        // store and a fresh index; after three failed attempts open() returns false.
        for(int attempt = 3; attempt > 0; attempt--){
            try {
                store = RecordStore.openRecordStore(storeName, true);
                // Slot i of recordIds and timestamps belongs to element i of keys; the arrays
                // start with 16 slots and grow through the ensure methods.
                recordIds = new int[16];
                keys = new Vector(16);
                timestamps = new long[16];
                int storeSize = store.getNumRecords();
                if(storeSize == 0) {
                    // A new store gets an empty index written as record 1 before anything else, so
                    // value records get ids after it.
                    return saveIndex();
                }
                byte[] indicesBytes = store.getRecord(1);
                if(indicesBytes != null) {
                    DataInputStream iIndicesData = new DataInputStream(new ByteArrayInputStream(indicesBytes));
                    // The index must start with 23217 and end with 11242, the markers writeIndex
                    // writes; anything else is treated as unreadable.
                    if(23217 == iIndicesData.readShort()) {
                        short keysCount = iIndicesData.readShort();
                        int i = 0;
                        do {
                            if(i >= keysCount) {
                                break;
                            }
                            // recordId here is the slot the key takes in the index, not an RMS id;
                            // the RMS id is the int read next.
                            int recordId = keys.size();
                            String key = iIndicesData.readUTF();
                            keys.addElement(key);
                            ensureIdCapacity(recordId);
                            recordIds[recordId] = iIndicesData.readInt();
                            ensureTimestampCapacity(recordId);
                            timestamps[recordId] = iIndicesData.readLong();
                            ++i;
                        } while(true);
                        if(11242 == iIndicesData.readShort()) {
                            result = true;
                        }
                    }
                    closeQuietly(iIndicesData);
                }
                if(result) {
                    return result;
                }
                // An index that fails to parse causes the whole store and all its values to be
                // deleted before the next attempt.
                delete();
            } catch (RecordStoreException e) {
                delete();
            } catch (IOException e) {
                delete();
            } catch (NullPointerException e) {
                delete();
            }catch (Exception e){
                delete();
            }
        }
        return result;
    }

    /** Close the store when no longer needed and auto-close is enabled. */
    private void closeIfIdle(int usedStores) {
        // noAutoClose is false and every caller passes 0 to 3, so each of these calls closes the
        // store.
        if(!noAutoClose) {
            if(usedStores >= 0) {
                close();
            }
        }
    }

    /** Read and reassemble all chunks for a key. */
    private String[] readValues(String key) {
        // Besides returning the list, this sets lastSize and lastAccess for evictOldest. Both are
        // reset first, so an unknown key keeps lastAccess at Long.MAX_VALUE and is not chosen for
        // eviction.
        boolean result = false;
        String[] values = null;
        byte[] curRec = null;
        lastSize = 0;
        lastAccess = Long.MAX_VALUE;
        int pos;
        if((pos = findRecordId(key)) == -1) {
            return new String[0];
        }
        // This is the RMS record id taken from the index, not the key's slot.
        int curRecId = pos;

        try {
            if((curRec = store.getRecord(curRecId)) != null) {
                DataInputStream curRecData = new DataInputStream(new ByteArrayInputStream(curRec));
                // A value record is 32494, a count, the strings in writeUTF form, then 4007, as
                // writeRecord writes it; lastSize counts characters, not encoded bytes.
                if(32494 == curRecData.readShort()) {
                    lastAccess = getTimestamp(key);
                    short valuesCount = curRecData.readShort();
                    values = new String[valuesCount];
                    int i = 0;
                    do {
                        if(i >= valuesCount) {
                            break;
                        }
                        values[i] = curRecData.readUTF();
                        lastSize += values[i].length();
                        ++i;
                    } while(true);
                    if(4007 == curRecData.readShort()) {
                        result = true;
                    }
                }
                closeQuietly(curRecData);
                curRecData = null;
            }
        } catch (Exception e){}
        // Any failure, including a deleted record id, leaves result false and yields an empty
        // array rather than an exception.
        return result?values:new String[0];
    }

    /**
     * Builds the old values followed by the new ones and passes the old character count as the
     * space being freed. For example, {"ab"} plus {"c"} writes {"ab", "c"} with curRecSize 2.
     */
    private boolean mergeValues(String key, String[] values) {
        int curRecSize = 0;
        String[] curValues = readValues(key);
        curRecSize = totalLength(curValues);
        String[] newValues = new String[curValues.length + values.length];
        if(curValues.length > 0) {
            System.arraycopy(curValues, 0, newValues, 0, curValues.length);
        }
        System.arraycopy(values, 0, newValues, curValues.length, values.length);
        boolean result = writeRecord(key, newValues, curRecSize);
        return result;
    }

    /**
     * Writes the whole list as one record under key, creating the record and an index slot when
     * the key is new, then saves the index. Returns true only when both the record and the index
     * were written.
     */
    private boolean writeRecord(String key, String[] curValues, int curRecSize) {
        boolean result = false;
        boolean maxStoreAdjusted = false;
        int curValueSize = 0;
        int dropped = 0;
        boolean resetOK = false;
        // compute the total length and drop leading chunks if exceeding max
        for(int i = curValues.length - 1; i >= 0; --i) {
            // Sums from the last chunk back; the chunk that crosses maxValueSize and all chunks
            // before it are dropped. With a max of 5, {"abc", "de", "fg"} sums 2, 4, 7, so dropped
            // is 1 and {"de", "fg"} is kept. Without eviction an oversized list is refused and
            // nothing is written.
            if((curValueSize += curValues[i].length()) <= maxValueSize) continue;
            if(!evictionEnabled) {
                return false;
            }
            dropped = i + 1;
            curValueSize -= curValues[i].length();
            break;
        }
        int curAttempt = 3;
        while(curAttempt > 0) {
            try {
                // Only the first attempt checks the budget itself: it records the shortfall in
                // requiredSpace and throws so that handleError evicts; later attempts rely on RMS
                // to report a full store.
                if(!maxStoreAdjusted && store.getSize() + curValueSize - curRecSize > maxStoreSize) {
                    maxStoreAdjusted = true;
                    requiredSpace = curValueSize - curRecSize;
                    throw new RecordStoreFullException();
                }

                // serialize updated chunks list for the key
                ByteArrayOutputStream curOBytes = new ByteArrayOutputStream();
                DataOutputStream curOData = new DataOutputStream(curOBytes);
                curOData.writeShort(32494);
                int valuesCount = curValues.length;
                curOData.writeShort(valuesCount - dropped);
                for(int i = dropped; i < valuesCount; ++i) {
                    curOData.writeUTF(curValues[i]);
                }
                curOData.writeShort(4007);
                byte[] curRecBytes = flushAndGetBytes(curOData, curOBytes);
                // requiredSpace now holds the real growth in bytes, which eviction uses if the add
                // or set below fails for lack of space.
                requiredSpace = curRecBytes.length - curRecSize;
                int idx = findRecordId(key);
                // -1 means a new key, which is appended to the index with its new RMS id and the
                // current time; otherwise the existing record is overwritten and its timestamp
                // refreshed.
                if(idx == -1) {
                    int recordId = store.addRecord(curRecBytes, 0, curRecBytes.length);
                    int keyCnt = keys.size();
                    keys.addElement(key);
                    ensureIdCapacity(keyCnt);
                    recordIds[keyCnt] = recordId;
                    ensureTimestampCapacity(keyCnt);
                    timestamps[keyCnt] = System.currentTimeMillis();
                } else {
                    store.setRecord(idx, curRecBytes, 0, curRecBytes.length);
                    int keyCnt;
                    if((keyCnt = keys.indexOf(key)) != -1) {
                        timestamps[keyCnt] = System.currentTimeMillis();
                    }
                }
                resetOK = true;
                curAttempt = 0;
            } catch (Exception e) {
                // handleError uses up one of three attempts, or ends the loop at once when the
                // store cannot be reopened.
                curAttempt = handleError(e, curAttempt, key);
            }
        }

        // The index is written after the attempt loop whether or not the record write succeeded;
        // the result needs both parts.
        boolean saveOK = saveIndex();
        result = saveOK && resetOK;

        return result;
    }

    /**
     * Removes the key from the index and deletes its RMS record, but does not save the index;
     * callers do that. The arrays are shifted left to stay aligned with keys, so removing slot 1
     * of {a, b, c} moves slot 2 down into slot 1.
     */
    private boolean removeRecord(String key) {
        boolean result = false;

        try {
            int pos = keys.indexOf(key);
            if(pos != -1) {
                int recId = recordIds[pos];

                keys.removeElementAt(pos);
                int recCount = keys.size();
                if(pos < recCount) {
                    System.arraycopy(recordIds, pos + 1, recordIds, pos, recCount - pos);
                    System.arraycopy(timestamps, pos + 1, timestamps, pos, recCount - pos);
                }
                store.deleteRecord(recId);
                result = true;
            }
        } catch (Exception e) {}
        return result;
    }

    private int computeFreeSpace() {
        int result = 0;
        try {
            // Keeps 64 bytes in reserve: a budget of 10000 with 4000 used gives 5936. The store is
            // closed afterwards.
            result = maxStoreSize - store.getSize() - 64;
            closeIfIdle(1);
        } catch (RecordStoreNotOpenException e) {}
        return result;
    }

    /**
     * Maps a key to its RMS record id, or -1 when the key is not indexed; RMS ids start at 1, so
     * -1 cannot clash.
     */
    private int findRecordId(String key) {
        int cachedRecordId = keys.indexOf(key);
        if(cachedRecordId != -1) {
            cachedRecordId = recordIds[cachedRecordId];
        }
        return cachedRecordId;
    }

    /**
     * Reads the in-memory index as loaded by the last open(), without opening the store; unknown
     * keys give 0.
     */
    public final long getTimestamp(String key) {
        long timestamp = 0L;
        int tmpTimePos = keys.indexOf(key);
        if(tmpTimePos != -1) {
            timestamp = timestamps[tmpTimePos];
        }
        return timestamp;
    }

    /**
     * Returns the attempts left. A full store triggers eviction of the oldest keys other than key.
     * A bad record id closes and reopens the store, returning 0 if that fails. Other errors just
     * use up an attempt.
     */
    private int handleError(Exception e, int curAttempt, String key) {
        if(e instanceof RecordStoreFullException) {
            // evict the least recently touched keys
            evictOldest(key);
        } else if(e instanceof InvalidRecordIDException) {
            // reopen the backing store
            close();
            if(!open()) {
                return 0;
            }
        }

        --curAttempt;
        return curAttempt;
    }

    private boolean evictOldest(String key) {
        boolean result = false;
        boolean removeOK = false;
        if(evictionEnabled) {
            int requiredCnt = requiredSpace;
            int requiredIdx = 0;
            // Each round scans every other key, reading its record to get its timestamp and size
            // through lastAccess and lastSize, and removes the oldest one. Rounds continue until
            // the removed characters plus 64 per round reach requiredSpace: with 300 needed and a
            // 200-character oldest key, the first round reaches 264, so a second round runs.
            while(requiredIdx < requiredCnt) {
                long lastAccessTmp = Long.MAX_VALUE;
                String lastKey = null;
                int removedSize = 0;
                for(int keyIdx = 0; keyIdx < keys.size(); ++keyIdx) {
                    String keyTmp;
                    if(!(keyTmp = (String)keys.elementAt(keyIdx)).equals(key)) {
                        readValues(keyTmp);

                        // Strict less-than keeps the earliest key in index order when timestamps
                        // tie.
                        boolean setLastKey = lastAccess < lastAccessTmp;
                        if(setLastKey) {
                            lastAccessTmp = lastAccess;
                            lastKey = keyTmp;
                            removedSize = lastSize;
                        }
                    }
                }

                if(lastKey != null && removeRecord(lastKey)) {
                    requiredIdx += removedSize;
                    removeOK = true;
                }
                requiredIdx += 64;

            }
            // After the shrunken index is saved, the store is closed and reopened so the arrays
            // are rebuilt from record 1.
            if(removeOK && saveIndex()) {
                close();
                result = open();
            }
        }
        return result;
    }

    private boolean saveIndex() {
        // Up to three tries; errors pass a null key to handleError, so eviction may pick any key.
        int curIndexAttempt = 3;
        boolean success = false;
        while(curIndexAttempt > 0) {
            try {
                writeIndex();
                success = true;
                curIndexAttempt = 0;
            } catch (Exception e) {
                curIndexAttempt = handleError(e, curIndexAttempt, null);
            }
        }
        return success;
    }

    private void writeIndex() throws Exception {
        ByteArrayOutputStream indicesBytes = new ByteArrayOutputStream();
        DataOutputStream indicesData = new DataOutputStream(indicesBytes);
        int keyCnt = keys.size();
        indicesData.writeShort(23217);
        indicesData.writeShort(keyCnt);
        for(int i = 0; i < keyCnt; ++i) {
            String keyTmp = (String)keys.elementAt(i);
            indicesData.writeUTF(keyTmp);
            indicesData.writeInt(recordIds[i]);
            indicesData.writeLong(timestamps[i]);
        }
        indicesData.writeShort(11242);
        byte[] idx0Bytes = flushAndGetBytes(indicesData, indicesBytes);
        // requiredSpace is set to the index size, so a full-store error here evicts about that
        // much.
        requiredSpace = idx0Bytes.length;
        int storeSize = store.getNumRecords();
        // Record 1 is the index; on an empty store the add must get id 1, otherwise the
        // InvalidRecordIDException makes handleError reopen the store.
        if(storeSize == 0) {
            int idx = store.addRecord(idx0Bytes, 0, idx0Bytes.length);
            if(idx != 1) {
                throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
            }
        } else {
            store.setRecord(1, idx0Bytes, 0, idx0Bytes.length);
        }
    }

    private static void closeQuietly(DataInputStream in) {
        try {
            if(in != null) {
                in.close();
            }
        } catch (IOException e) {
        } // ignore exception on close
    }

    private static void closeQuietly(DataOutputStream in) {
        try {
            if(in != null) {
                in.close();
            }
        } catch (IOException e) {
        } // ignore exception on close
    }

    /**
     * Flushes the data stream, ignoring flush errors, takes the collected bytes and then closes
     * the data stream.
     */
    private byte[] flushAndGetBytes(DataOutputStream out, ByteArrayOutputStream bytes) {
        byte[] result = null;
        try {
            out.flush();
        } catch (IOException e1) {}
        result = bytes.toByteArray();
        closeQuietly(out);
        return result;
    }

    /**
     * Counts characters, not encoded bytes: {"ab", "cde"} gives 5.
     */
    private static int totalLength(String[] curValues) {
        int curRecSize = 0;
        for(int i = curValues.length - 1; i >= 0; --i) {
            curRecSize += curValues[i].length();
        }
        return curRecSize;
    }

    private synchronized void ensureTimestampCapacity(int index) {
        if(index >= timestamps.length) {
            // Grows to twice the requested index once that index reaches the length, so index 16
            // on 16 slots gives 32; callers pass the slot about to be written.
            long[] tmp = new long[2 * index];
            System.arraycopy(timestamps, 0, tmp, 0, timestamps.length);
            timestamps = tmp;
        }
    }

    private synchronized void ensureIdCapacity(int index) {
        if(index >= recordIds.length) {
            // Same growth rule as ensureTimestampCapacity, applied to the record id array.
            int[] tmp = new int[2 * index];
            System.arraycopy(recordIds, 0, tmp, 0, recordIds.length);
            recordIds = tmp;
        }
    }

    private boolean noAutoClose = false;
    private String storeName;
    private boolean evictionEnabled;
    private int maxStoreSize;
    private int maxValueSize;
    private RecordStore store;
    /**
     * Parallel to keys: slot i holds the RMS record id of element i of keys.
     */
    private int[] recordIds;
    private Vector keys;
    /**
     * Parallel to keys: slot i holds the time in milliseconds of the last write or touch of
     * element i of keys.
     */
    private long[] timestamps;
    /**
     * Space to free, set by writeRecord and writeIndex before writing and read by evictOldest.
     */
    private int requiredSpace;
    /**
     * Side outputs of readValues: the timestamp and character count of the last key read, consumed
     * by evictOldest.
     */
    private long lastAccess;
    private int lastSize;
}
