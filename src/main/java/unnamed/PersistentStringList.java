/*
 * Keeps named lists of strings in a MIDP record store, one record per key plus a master record (ID
 * 1) that lists each key with its record ID and last-write time. Most public operations open the
 * store, load the master record into the parallel names, recordIds and timestamps arrays, do their
 * work and close the store again. Writes cap an entry's character total and the store's size. When
 * a limit is exceeded and eviction is enabled, the oldest-written entries are removed and the
 * write is retried. A master record that fails to parse makes open delete and recreate the whole
 * store, while an unreadable entry simply reads as empty.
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

public final class PersistentStringList
{

    /**
     * A limit of -1 means no limit (Integer.MAX_VALUE). storeLimit is compared with the record
     * store's byte size; entryLimit caps the total character count of the values kept under one
     * key.
     */
    public PersistentStringList(String name, int storeLimit, int entryLimit, boolean evictWhenFull)
    {
        loaded = false;
        storeName = name;
        maxStoreSize = storeLimit != -1 ? storeLimit : 0x7fffffff;
        maxPayload = entryLimit != -1 ? entryLimit : 0x7fffffff;
        evictOnFull = evictWhenFull;
    }

    /**
     * Only the name is used; the store gets no limits and no eviction.
     */
    public PersistentStringList(String name, int size, int unused1, boolean compress, String unused2)
    {
        this(name, -1, -1, false);
    }

    /**
     * Returns the keys in master-record order, or an empty array when the store cannot be opened.
     */
    public final synchronized String[] getNames()
    {
        String astring[];
        if(open())
        {
            astring = new String[names.size()];
            names.copyInto(astring);
            closeIfNeeded(0);
        } else
        {
            astring = new String[0];
        }
        return astring;
    }

    /**
     * Deletes the entry's record and then rewrites the master record; false when the key is
     * absent, the store cannot be opened or the master write fails.
     */
    public final synchronized boolean removeKey(String key)
    {
        boolean flag = false;
        if(open())
        {
            if(removeRecord(key))
                flag = writeMaster();
            closeIfNeeded(3);
        }
        return flag;
    }

    public final synchronized boolean renameKey(String oldKey, String newKey)
    {
        boolean flag = false;
        if(open())
        {
            int index = names.indexOf(oldKey);
            // The rename fails when oldKey is missing or newKey is already taken. The slot index
            // is reused, so the record ID and timestamp carry over to the new name.
            if(index != -1 && names.indexOf(newKey) == -1)
            {
                names.setElementAt(newKey, index);
                // The result of writing the master record is returned.
                flag = writeMaster();
                closeIfNeeded(2);
            }
        }
        return flag;
    }

    /**
     * Appends to the key's existing values: e.g. stored {"ab","c"} plus {"d"} is written as
     * {"ab","c","d"} with 3 characters reserved, so only the new characters count toward the
     * store-size check.
     */
    public final synchronized boolean putValues(String key, String values[])
    {
        // Locking the static lockObject as well as this instance serializes this read-modify-write
        // with getValues, putValues and appendValues calls on any other instance.
        synchronized(lockObject)
        {
            boolean flag = false;
            if(open())
            {
                // stored values followed by the new ones
                String storedValues[] = readValues(key);
                int storedLength = totalLength(storedValues);
                String allValues[] = new String[storedValues.length + values.length];
                if(storedValues.length > 0)
                    System.arraycopy(storedValues, 0, allValues, 0, storedValues.length);
                System.arraycopy(values, 0, allValues, storedValues.length, values.length);
                flag = writeRecords(key, allValues, storedLength);
                closeIfNeeded(2);
            }
            return flag;
        }
    }

    public final synchronized boolean putValue(String key, String value)
    {
        return putValues(key, new String[] {
            value
        });
    }

    public static synchronized void ensureLocked()
    {
    }

    public final synchronized boolean appendValues(String key, String values[])
    {
        synchronized(lockObject)
        {
            boolean flag = false;
            if(open())
            {
                // The stored values are overwritten, so their length is reserved and only the
                // growth counts against maxStoreSize.
                int storedLength = totalLength(readValues(key));
                flag = writeRecords(key, values, storedLength);
                closeIfNeeded(2);
            }
            return flag;
        }
    }

    /**
     * Empty array when the store cannot open, the key is absent or its record fails the marker
     * checks.
     */
    public final synchronized String[] getValues(String key)
    {
        synchronized(lockObject)
        {
            String values[];
            if(open())
            {
                values = readValues(key);
                closeIfNeeded(1);
            } else
            {
                values = new String[0];
            }
            return values;
        }
    }

    /**
     * Refreshing the timestamp makes the entry the newest, so eviction in handleError picks it
     * last.
     */
    public final synchronized boolean touchKey(String key)
    {
        boolean flag = false;
        if(open())
        {
            int index = names.indexOf(key);
            if(index != -1)
            {
                timestamps[index] = System.currentTimeMillis();
                flag = writeMaster();
            }
            closeIfNeeded(2);
        }
        return flag;
    }

    /**
     * Size in bytes of the key's record as the record store reports it; 0 when the key is absent
     * or the store call fails.
     */
    public final synchronized int getRecordSize(String key)
    {
        int size = 0;
        if(open())
        {
            try
            {
                int index = names.indexOf(key);
                if(index != -1)
                {
                    int recordId = recordIds[index];
                    size = store.getRecordSize(recordId);
                }
                closeIfNeeded(1);
            }
            catch(RecordStoreException exception) { }
        }
        return size;
    }

    public final synchronized boolean containsKey(String key)
    {
        boolean flag = false;
        if(open())
        {
            flag = -1 != names.indexOf(key);
            closeIfNeeded(0);
        }
        return flag;
    }

    /**
     * Computed as maxStoreSize minus the current store size minus a 64-byte margin, so the result
     * may be negative. The store is closed inside computeFreeSpace, not here.
     */
    public final synchronized int getFreeSpace()
    {
        int freeSpace = 0;
        if(open())
            freeSpace = computeFreeSpace();
        return freeSpace;
    }

    /**
     * The store is closed first because RecordStore.deleteRecordStore cannot remove an open store;
     * a store that does not exist counts as deleted.
     */
    public final synchronized boolean deleteStore()
    {
        boolean flag = true;
        close();
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException recordstoreexception) {
            flag = false;
        } catch(Exception exception) {
            flag = false;
        }
        return flag;
    }

    /**
     * Returns at once when the store is already open. Otherwise it makes up to three attempts:
     * open or create the store, then either write a fresh master record into an empty store or
     * parse record 1. Any parse failure or exception deletes the store, which also sets store to
     * null, so the next attempt starts from an empty store.
     */
    private boolean open()
    {
        if(store != null)
            return true;
        boolean flag = false;
        for(int i = 3; i > 0; i--)
            try
            {
                store = RecordStore.openRecordStore(storeName, true);
                // The three collections share one index with names; they start at 16 slots and
                // grow through ensureIdCapacity and ensureTimestampCapacity.
                recordIds = new int[16];
                names = new Vector(16);
                timestamps = new long[16];
                int recordCount = store.getNumRecords();
                if(recordCount == 0)
                    return writeMaster();
                byte masterRecord[] = store.getRecord(1);
                if(masterRecord != null)
                {
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(masterRecord));
                    // Master layout: a header short, an entry count, then for each entry a UTF
                    // name, an int record ID and a long timestamp, and finally a trailer short.
                    // Both marker shorts must match or the data is discarded.
                    if(23217 == datainputstream.readShort())
                    {
                        short entryCount = datainputstream.readShort();
                        for(int k = 0; k < entryCount; k++)
                        {
                            int slot = names.size();
                            String name = datainputstream.readUTF();
                            names.addElement(name);
                            ensureIdCapacity(slot);
                            recordIds[slot] = datainputstream.readInt();
                            ensureTimestampCapacity(slot);
                            timestamps[slot] = datainputstream.readLong();
                        }

                        if(11242 == datainputstream.readShort())
                            flag = true;
                    }
                    closeStream(datainputstream);
                }
                if(flag)
                    return flag;
                // The markers did not match, so the store is discarded and the next attempt starts
                // over.
                deleteStore();
            }
            catch(RecordStoreException recordstoreexception)
            {
                deleteStore();
            }
            catch(IOException _ex)
            {
                deleteStore();
            }
            catch(NullPointerException nullpointerexception)
            {
                deleteStore();
            }
            catch(Exception exception)
            {
                deleteStore();
            }

        return flag;
    }

    /**
     * Closes for any non-negative operation code; every call in this class passes 0 to 3, so each
     * operation that reaches it leaves the store closed.
     */
    private void closeIfNeeded(int operation)
    {
        if(operation >= 0)
            close();
    }

    /**
     * Besides returning the values, sets entryLength to their character total and oldestTime to
     * the key's timestamp; handleError reads both while choosing what to evict. A missing key or a
     * header mismatch leaves oldestTime at Long.MAX_VALUE, so such entries are never picked. Any
     * failed check returns an empty array.
     */
    private String[] readValues(String key)
    {
        boolean flag = false;
        String values[] = null;
        entryLength = 0;
        oldestTime = 0x7fffffffffffffffL;
        int recordId = findRecordId(key);
        if(recordId != -1)
            try
            {
                byte record[] = store.getRecord(recordId);
                if(record != null)
                {
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
                    // Entry layout: a header short, a count, the UTF values and a trailer short.
                    if(32494 == datainputstream.readShort())
                    {
                        oldestTime = getTimestamp(key);
                        short count = datainputstream.readShort();
                        values = new String[count];
                        for(int j = 0; j < count; j++)
                        {
                            values[j] = datainputstream.readUTF();
                            entryLength += values[j].length();
                        }

                        if(4007 == datainputstream.readShort())
                            flag = true;
                    }
                    closeStream(datainputstream);
                }
            }
            catch(Exception _ex) { }
        if(flag)
            return values;
        else
            return new String[0];
    }

    /**
     * reservedLength is the character count of the values being replaced. The first loop walks
     * from the last value backwards, so the newest values survive the maxPayload cap. E.g. with a
     * cap of 5, {"aaa","bb","cc"} sums to 2, then 4, then 7, so firstKept becomes 1 and only
     * {"bb","cc"} (4 characters) is written. Without eviction, an oversized list fails before
     * anything is written.
     */
    private boolean writeRecords(String key, String values[], int reservedLength)
    {
        boolean written = false;
        int recordId = 0;
        int payloadLength;
        int firstKept = payloadLength = 0;
        for (int index = values.length - 1; index >= 0; index--) {
            payloadLength += values[index].length();
            if (payloadLength > maxPayload) {
                if (!evictOnFull) {
                    return false;
                }
                firstKept = index + 1;
                payloadLength -= values[index].length();
                break;
            }
        }

        // Up to three attempts. Each failure goes to handleError, which may evict, reopen the
        // store, or return 0 to end the loop.
        int attemptsLeft = 3;
        boolean sizeChecked = false;
        while (attemptsLeft > 0)
            try {
                // With eviction the size check runs at most once, so after eviction the retry
                // writes even when the estimate is still over the limit.
                if((!sizeChecked || !evictOnFull) && (store.getSize() + payloadLength - reservedLength) > maxStoreSize) {
                    // pendingSize tells handleError how much to free.
                    pendingSize = payloadLength - reservedLength;
                    sizeChecked = true;
                    throw new RecordStoreFullException();
                }
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeShort(32494);
                int count = values.length;
                dataoutputstream.writeShort(count - firstKept);
                for(int index = firstKept; index < count; index++)
                    dataoutputstream.writeUTF(values[index]);
                dataoutputstream.writeShort(4007);
           	 byte record[] = finishStream(dataoutputstream, bytearrayoutputstream);
                // The real encoded size replaces the estimate, for handleError in case addRecord
                // or setRecord fails.
                pendingSize = record.length - reservedLength;
                recordId = findRecordId(key);
                // A new key is appended to all three parallel collections; an existing one is
                // overwritten in place and its timestamp refreshed.
                if (recordId == -1) {
                    int newRecordId = store.addRecord(record, 0, record.length);
                    int slot = names.size();
                    names.addElement(key);
                    ensureIdCapacity(slot);
                    recordIds[slot] = newRecordId;
                    ensureTimestampCapacity(slot);
                    timestamps[slot] = System.currentTimeMillis();
                }
                else
                {
                    store.setRecord(recordId, record, 0, record.length);
                    int slot = names.indexOf(key);
                    if(slot != -1)
                        timestamps[slot] = System.currentTimeMillis();
                }
                written = true;
                break;
            }
            catch(Exception exception)
            {
                attemptsLeft = handleError(exception, attemptsLeft, key);
            }
        // The master record is rewritten even when the entry write failed, so any evictions made
        // by handleError are persisted. The result is true only when both writes succeed.
        written = writeMaster() && written;
        return written;
    }

    /**
     * Removes the key from names and deletes its record, shifting recordIds and timestamps left so
     * they stay aligned with names. The master record is not rewritten here; callers follow with
     * writeMaster.
     */
    private boolean removeRecord(String key)
    {
        boolean flag = false;
        try
        {
            int index = names.indexOf(key);
            if(index != -1)
            {
                int recordId = recordIds[index];
                names.removeElementAt(index);
                int remaining = names.size();
                if(index < remaining)
                {
                    System.arraycopy(recordIds, index + 1, recordIds, index, remaining - index);
                    System.arraycopy(timestamps, index + 1, timestamps, index, remaining - index);
                }
                store.deleteRecord(recordId);
                flag = true;
            }
        }
        catch(Exception _ex) { }
        return flag;
    }

    private int computeFreeSpace()
    {
        int freeSpace = 0;
        try
        {
            freeSpace = maxStoreSize - store.getSize() - 64;
            closeIfNeeded(1);
        }
        catch(RecordStoreNotOpenException _ex) { }
        return freeSpace;
    }

    /**
     * Maps a key to its record ID, or -1 when the key is absent.
     */
    private int findRecordId(String key)
    {
        int result = names.indexOf(key);
        if(result != -1)
            result = recordIds[result];
        return result;
    }

    /**
     * Returns 0 when the key is absent. It reads the in-memory table, so names must have been
     * loaded by an earlier open.
     */
    public final long getTimestamp(String key)
    {
        int index = names.indexOf(key);
        long timestamp = 0L;
        if(index != -1)
            timestamp = timestamps[index];
        return timestamp;
    }

    /**
     * Returns the attempts left for the caller's retry loop. On a full store with eviction
     * enabled, it removes entries, oldest timestamp first and never keepKey, until the freed
     * characters plus 64 per round reach pendingSize. E.g. pendingSize 200 with evictions of 100
     * and then 10 characters gives j = 100, 164, 174, 238, stopping after two entries. It then
     * rewrites the master record and reopens the store.
     */
    private int handleError(Exception exception, int attemptsLeft, String keepKey)
    {
        if(exception instanceof RecordStoreFullException)
	{
            if(evictOnFull)
            {
                boolean flag = false;
                boolean evicted = false;
                // evict the least recently written entries until enough space is freed
                for(int j = 0; j < pendingSize; j += 64)
                {
                    long oldest = 0x7fffffffffffffffL;
                    String evictKey = null;
                    int evictedLength = 0;
                    for(int i1 = 0; i1 < names.size(); i1++)
                    {
                        String candidate = (String)names.elementAt(i1);
                        // keepKey is the entry being written; writeMaster passes null, so then any
                        // entry may be removed.
                        if(!candidate.equals(keepKey))
                        {
                            // Called only for its side effects on oldestTime and entryLength.
                            readValues(candidate);
                            if(oldestTime < oldest)
                            {
                                oldest = oldestTime;
                                evictKey = candidate;
                                evictedLength = entryLength;
                            }
                        }
                    }

                    // When no candidate has a readable timestamp, nothing is removed and the loop
                    // still advances by 64.
                    if(evictKey != null && removeRecord(evictKey))
                    {
                        j += evictedLength;
                        evicted = true;
                    }
                }

                if(evicted && writeMaster())
                {
                    close();
                    flag = open();
                }
            }
        } else
        if(exception instanceof InvalidRecordIDException)
        {
            // If the store cannot be reopened, 0 is returned so the caller stops retrying.
            close();
            if(!open())
                return 0;
        }
        // Every other exception just uses up an attempt.
        attemptsLeft--;
        return attemptsLeft;
    }

    /**
     * The master record must have record ID 1, because open reads it back from there. In an empty
     * store it is added and must receive ID 1; otherwise the thrown InvalidRecordIDException makes
     * handleError reopen the store. Up to three attempts are made, and false is returned when all
     * fail.
     */
    private boolean writeMaster()
    {
        int attemptsLeft = 3;
        while(attemptsLeft > 0) 
        {
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                int count = names.size();
                dataoutputstream.writeShort(23217);
                dataoutputstream.writeShort(count);
                for(int k = 0; k < count; k++)
                {
                    dataoutputstream.writeUTF((String)names.elementAt(k));
                    dataoutputstream.writeInt(recordIds[k]);
                    dataoutputstream.writeLong(timestamps[k]);
                }

                dataoutputstream.writeShort(11242);
                byte record[] = finishStream(dataoutputstream, bytearrayoutputstream);
                // If the store turns out to be full, handleError frees at least this much before
                // the retry.
                pendingSize = record.length;
                if(store.getNumRecords() == 0)
                {
                    int recordId = store.addRecord(record, 0, record.length);
                    if(recordId != 1)
                        throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
                } else
                {
                    store.setRecord(1, record, 0, record.length);
                }
                return true;
            }
            catch(Exception exception)
            {
                attemptsLeft = handleError(exception, attemptsLeft, null);
            }
        }
        return false;
    }

    private static void closeStream(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.close();
        }
        catch(IOException _ex) { }
    }

    /**
     * Flushes so the byte array holds every written value, then closes the data stream; IO errors
     * are ignored.
     */
    private byte[] finishStream(DataOutputStream dataoutputstream, ByteArrayOutputStream bytearrayoutputstream)
    {
        try
        {
            dataoutputstream.flush();
        }
        catch(IOException _ex) { }
        byte bytes[] = bytearrayoutputstream.toByteArray();
        try
        {
            if(dataoutputstream != null)
                dataoutputstream.close();
        }
        catch(IOException _ex) { }
        return bytes;
    }

    /**
     * Counts characters, not encoded bytes; e.g. {"ab","c"} gives 3.
     */
    private static int totalLength(String values[])
    {
        int total = 0;
        for(int j = values.length; --j >= 0;)
            total += values[j].length();
        return total;
    }

    /**
     * Callers pass the slot about to be filled, at most one past the last used, so doubling the
     * index makes room: slot 16 in a 16-long array grows it to 32.
     */
    private synchronized void ensureTimestampCapacity(int index)
    {
        if(index >= timestamps.length)
        {
            long enlarged[] = new long[index << 1];
            System.arraycopy(timestamps, 0, enlarged, 0, timestamps.length);
            timestamps = enlarged;
        }
    }

    private synchronized void ensureIdCapacity(int index)
    {
        if(index >= recordIds.length)
        {
            int[] enlarged = new int[index << 1]; // x2
            System.arraycopy(recordIds, 0, enlarged, 0, recordIds.length);
            recordIds = enlarged;
        }
    }

    /**
     * Setting store to null makes the next open reload the master record.
     */
    public final synchronized void close()
    {
        if(store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception) { }
            store = null;
        }
    }

    private boolean loaded;
    private String storeName;
    private boolean evictOnFull;
    private int maxStoreSize;
    private int maxPayload;
    private RecordStore store;
    private int recordIds[];
    private Vector names;
    private long timestamps[];
    /**
     * Amount still to free, set before a write that may fail and read by handleError.
     */
    private int pendingSize;
    /**
     * Results of the last readValues call, read by handleError.
     */
    private long oldestTime;
    private int entryLength;
    private static final Object lockObject = new Object();
}
