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
 * Map from string keys to string arrays in one RMS record store; record 1 is a master index of
 * names, record ids and write times.
 */
public final class PersistentStringList
{

    public PersistentStringList(String s, int i, int j, boolean flag)
    {
        loaded = false;
        storeName = s;
        // -1 means no limit for the store size or for the total characters of one entry.
        maxStoreSize = i != -1 ? i : 0x7fffffff;
        maxPayload = j != -1 ? j : 0x7fffffff;
        evictOnFull = flag;
    }

    /**
     * Only the name is used; the store runs unlimited and without eviction.
     */
    public PersistentStringList(String name, int size, int unused1, boolean compress, String unused2)
    {
        this(name, -1, -1, false);
    }

    public final synchronized String[] getNames()
    {
        String astring[];
        if(open())
        {
            astring = new String[names.size()];
            names.copyInto(astring);
            // Every public operation opens the store and closes it again before returning.
            closeIfNeeded(0);
        } else
        {
            astring = new String[0];
        }
        return astring;
    }

    public final synchronized boolean removeKey(String paramString)
    {
        boolean flag = false;
        if(open())
        {
            if(removeRecord(paramString))
                flag = writeMaster();
            closeIfNeeded(3);
        }
        return flag;
    }

    public final synchronized boolean renameKey(String paramString1, String paramString2)
    {
        boolean flag = false;
        if(open())
        {
            int i = names.indexOf(paramString1);
            if(i != -1 && names.indexOf(paramString2) == -1)
            {
                names.setElementAt(paramString2, i);
                // The result of writing the master record is returned.
                flag = writeMaster();
                closeIfNeeded(2);
            }
        }
        return flag;
    }

    public final synchronized boolean putValues(String paramString, String paramArrayOfString[])
    {
        synchronized(lockObject)
        {
            boolean flag = false;
            if(open())
            {
                // stored values followed by the new ones
                String as[] = readValues(paramString);
                // The length of the stored values is passed on so that only the growth counts
                // against maxStoreSize.
                int i = totalLength(as);
                String as1[] = new String[as.length + paramArrayOfString.length];
                if(as.length > 0)
                    System.arraycopy(as, 0, as1, 0, as.length);
                System.arraycopy(paramArrayOfString, 0, as1, as.length, paramArrayOfString.length);
                flag = writeRecords(paramString, as1, i);
                closeIfNeeded(2);
            }
            return flag;
        }
    }

    public final synchronized boolean putValue(String paramString1, String paramString2)
    {
        return putValues(paramString1, new String[] {
            paramString2
        });
    }

    public static synchronized void ensureLocked()
    {
    }

    public final synchronized boolean appendValues(String paramString, String paramArrayOfString[])
    {
        synchronized(lockObject)
        {
            boolean flag = false;
            if(open())
            {
                // The stored values are overwritten, so their length is reserved and only the
                // growth counts against maxStoreSize.
                int i = totalLength(readValues(paramString));
                flag = writeRecords(paramString, paramArrayOfString, i);
                closeIfNeeded(2);
            }
            return flag;
        }
    }

    public final synchronized String[] getValues(String paramString)
    {
        synchronized(lockObject)
        {
            String as[];
            if(open())
            {
                as = readValues(paramString);
                closeIfNeeded(1);
            } else
            {
                as = new String[0];
            }
            return as;
        }
    }

    public final synchronized boolean touchKey(String paramString)
    {
        boolean flag = false;
        if(open())
        {
            int i = names.indexOf(paramString);
            if(i != -1)
            {
                timestamps[i] = System.currentTimeMillis();
                flag = writeMaster();
            }
            closeIfNeeded(2);
        }
        return flag;
    }

    public final synchronized int getRecordSize(String paramString)
    {
        int size = 0;
        if(open())
        {
            try
            {
                int i = names.indexOf(paramString);
                if(i != -1)
                {
                    int j = recordIds[i];
                    size = store.getRecordSize(j);
                }
                closeIfNeeded(1);
            }
            catch(RecordStoreException exception) { }
        }
        return size;
    }

    public final synchronized boolean containsKey(String paramString)
    {
        boolean flag = false;
        if(open())
        {
            flag = -1 != names.indexOf(paramString);
            closeIfNeeded(0);
        }
        return flag;
    }

    public final synchronized int getFreeSpace()
    {
        int i = 0;
        // Unlike the other accessors this does not close here; computeFreeSpace closes the store.
        if(open())
            i = computeFreeSpace();
        return i;
    }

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

    private boolean open()
    {
        if(store != null)
            return true;
        boolean flag = false;
        // Up to three attempts; any failure deletes the whole store and the next attempt recreates
        // it empty.
        for(int i = 3; i > 0; i--)
            try
            {
                store = RecordStore.openRecordStore(storeName, true);
                recordIds = new int[16];
                names = new Vector(16);
                timestamps = new long[16];
                int j = store.getNumRecords();
                // A new store gets an empty master record, which becomes record 1.
                if(j == 0)
                    return writeMaster();
                byte abyte0[] = store.getRecord(1);
                if(abyte0 != null)
                {
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                    // The master layout is a start marker, a count, then name/record id/time for
                    // each entry, then an end marker; both markers must match or the store counts
                    // as invalid.
                    if(23217 == datainputstream.readShort())
                    {
                        short word0 = datainputstream.readShort();
                        for(int k = 0; k < word0; k++)
                        {
                            int l = names.size();
                            String s = datainputstream.readUTF();
                            names.addElement(s);
                            ensureIdCapacity(l);
                            recordIds[l] = datainputstream.readInt();
                            ensureTimestampCapacity(l);
                            timestamps[l] = datainputstream.readLong();
                        }

                        if(11242 == datainputstream.readShort())
                            flag = true;
                    }
                    closeStream(datainputstream);
                }
                if(flag)
                    return flag;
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

    private void closeIfNeeded(int i)
    {
        if(i >= 0)
            close();
    }

    private String[] readValues(String paramString)
    {
        boolean flag = false;
        String as[] = null;
        // Side effect: entryLength and oldestTime describe this key afterwards, and handleError
        // relies on them when it picks what to evict.
        entryLength = 0;
        oldestTime = 0x7fffffffffffffffL;
        int i = findRecordId(paramString);
        if(i != -1)
            try
            {
                byte abyte0[] = store.getRecord(i);
                if(abyte0 != null)
                {
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                    if(32494 == datainputstream.readShort())
                    {
                        oldestTime = getTimestamp(paramString);
                        short word0 = datainputstream.readShort();
                        as = new String[word0];
                        for(int j = 0; j < word0; j++)
                        {
                            as[j] = datainputstream.readUTF();
                            entryLength += as[j].length();
                        }

                        if(4007 == datainputstream.readShort())
                            flag = true;
                    }
                    closeStream(datainputstream);
                }
            }
            catch(Exception _ex) { }
        // A missing key, an unreadable record or a bad marker all yield an empty array.
        if(flag)
            return as;
        else
            return new String[0];
    }

    /**
     * The third argument is subtracted from the new size when the store limit is checked.
     */
    private boolean writeRecords(String key, String values[], int reservedLength)
    {
        boolean written = false;
        int recordId = 0;
        int payloadLength;
        int firstKept = payloadLength = 0;
        // Sums lengths from the newest value backwards; once maxPayload is passed, older values
        // are dropped when evictOnFull is set, e.g. limit 10 with lengths 4,4,4 keeps the last
        // two.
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

        int attemptsLeft = 3;
        boolean sizeChecked = false;
        while (attemptsLeft > 0)
            try {
                // With eviction the size check runs at most once, so after eviction the retry
                // writes even when the estimate is still over the limit.
                if((!sizeChecked || !evictOnFull) && (store.getSize() + payloadLength - reservedLength) > maxStoreSize) {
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
                pendingSize = record.length - reservedLength;
                recordId = findRecordId(key);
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
        // The master record is rewritten even when the entry write failed.
        written = writeMaster() && written;
        return written;
    }

    private boolean removeRecord(String paramString)
    {
        boolean flag = false;
        try
        {
            int i = names.indexOf(paramString);
            if(i != -1)
            {
                int j = recordIds[i];
                names.removeElementAt(i);
                int k = names.size();
                // Shifts the parallel arrays left so they stay aligned with names.
                if(i < k)
                {
                    System.arraycopy(recordIds, i + 1, recordIds, i, k - i);
                    System.arraycopy(timestamps, i + 1, timestamps, i, k - i);
                }
                store.deleteRecord(j);
                flag = true;
            }
        }
        catch(Exception _ex) { }
        return flag;
    }

    private int computeFreeSpace()
    {
        int i = 0;
        try
        {
            // 64 is held back from the reported free space.
            i = maxStoreSize - store.getSize() - 64;
            closeIfNeeded(1);
        }
        catch(RecordStoreNotOpenException _ex) { }
        return i;
    }

    private int findRecordId(String paramString)
    {
        int i = names.indexOf(paramString);
        if(i != -1)
            i = recordIds[i];
        return i;
    }

    public final long getTimestamp(String paramString)
    {
        int i = names.indexOf(paramString);
        long l = 0L;
        if(i != -1)
            l = timestamps[i];
        return l;
    }

    private int handleError(Exception exception, int i, String s)
    {
        // Returns the remaining attempt count; 0 stops the caller's retry loop.
        if(exception instanceof RecordStoreFullException)
	{
            if(evictOnFull)
            {
                boolean flag = false;
                boolean flag1 = false;
                // evict the least recently written entries until enough space is freed
                for(int j = 0; j < pendingSize; j += 64)
                {
                    long l = 0x7fffffffffffffffL;
                    String s1 = null;
                    int k = 0;
                    for(int i1 = 0; i1 < names.size(); i1++)
                    {
                        String s2 = (String)names.elementAt(i1);
                        if(!s2.equals(s))
                        {
                            readValues(s2);
                            // Keys whose record fails to read report the largest time and are
                            // never picked.
                            if(oldestTime < l)
                            {
                                l = oldestTime;
                                s1 = s2;
                                k = entryLength;
                            }
                        }
                    }

                    if(s1 != null && removeRecord(s1))
                    {
                        j += k;
                        flag1 = true;
                    }
                }

                if(flag1 && writeMaster())
                {
                    close();
                    flag = open();
                }
            }
        } else
        if(exception instanceof InvalidRecordIDException)
        {
            close();
            // The store is reopened after a bad record id; if that fails no attempts remain.
            if(!open())
                return 0;
        }
        i--;
        return i;
    }

    private boolean writeMaster()
    {
        int i = 3;
        while(i > 0) 
        {
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                int j = names.size();
                dataoutputstream.writeShort(23217);
                dataoutputstream.writeShort(j);
                for(int k = 0; k < j; k++)
                {
                    dataoutputstream.writeUTF((String)names.elementAt(k));
                    dataoutputstream.writeInt(recordIds[k]);
                    dataoutputstream.writeLong(timestamps[k]);
                }

                dataoutputstream.writeShort(11242);
                byte abyte0[] = finishStream(dataoutputstream, bytearrayoutputstream);
                pendingSize = abyte0.length;
                if(store.getNumRecords() == 0)
                {
                    int l = store.addRecord(abyte0, 0, abyte0.length);
                    // The master record must get id 1, since open always reads record 1.
                    if(l != 1)
                        throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
                } else
                {
                    store.setRecord(1, abyte0, 0, abyte0.length);
                }
                return true;
            }
            catch(Exception exception)
            {
                i = handleError(exception, i, null);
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

    private byte[] finishStream(DataOutputStream dataoutputstream, ByteArrayOutputStream bytearrayoutputstream)
    {
        Object obj = null;
        try
        {
            dataoutputstream.flush();
        }
        catch(IOException _ex) { }
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        DataOutputStream dataoutputstream1 = dataoutputstream;
        try
        {
            if(dataoutputstream1 != null)
                dataoutputstream1.close();
        }
        catch(IOException _ex) { }
        return abyte0;
    }

    private static int totalLength(String as[])
    {
        int i = 0;
        // Counts characters, not encoded bytes.
        for(int j = as.length; --j >= 0;)
            i += as[j].length();
        return i;
    }

    private synchronized void ensureTimestampCapacity(int i)
    {
        if(i >= timestamps.length)
        {
            // Doubles to twice the requested index; index 0 on an empty array would give length 0,
            // but the arrays always start with 16.
            long al[] = new long[i << 1];
            System.arraycopy(timestamps, 0, al, 0, timestamps.length);
            timestamps = al;
        }
    }

    private synchronized void ensureIdCapacity(int paramInt)
    {
        if(paramInt >= recordIds.length)
        {
            int[] array1 = new int[paramInt << 1]; // x2
            System.arraycopy(recordIds, 0, array1, 0, recordIds.length);
            recordIds = array1;
        }
    }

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
    private int pendingSize;
    private long oldestTime;
    private int entryLength;
    private static final Object lockObject = new Object();
}
