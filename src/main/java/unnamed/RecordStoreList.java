/*
 * Stores named lists of strings in one RMS record store, within a limit on total size and a limit
 * per list. Record 1 is an index of key names and record ids. Each other record holds one list
 * with its save time, and marker shorts frame both kinds of record so corrupt data is detected.
 * The public operations are synchronized and open the store and its index lazily through
 * openStore; releaseStore closes the store again for the write modes. When eviction is on, writes
 * that would overflow drop the oldest lists, and over-long lists lose their leading strings.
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

public class RecordStoreList
{
    // markers framing the index record and the entry records
    private static final int INDEX_HEADER_TAG  = 23216;
    private static final int INDEX_TRAILER_TAG = 11242;
    private static final int ENTRY_HEADER_TAG  = 32493;
    private static final int ENTRY_TRAILER_TAG = 4007;
    private static final int MASTER_RECORD_ID  = 1;
    /**
     * Per-record overhead used in the free-space and eviction accounting.
     */
    private static final int HEADERS_LEN       = 64;

    private String         recordName;
    private boolean        evictionEnabled;
    private int            maxBytes;
    private int            maxEntryBytes;
    private RecordStore    store;
    private Vector         recordIds;
    private Vector         keys;
    /**
     * Bytes a write still needs; set by writeEntries and writeIndex and consumed by
     * evictOldEntries.
     */
    private int            requiredBytes;
    /**
     * Side outputs of readEntries: the save time of the last list read (Long.MAX_VALUE if missing)
     * and its total character count.
     */
    private long           savedTime;
    private int            entryBytes;

    public RecordStoreList(String name, int maxTotal, int maxPerEntry, boolean evict)
    {
	recordName = name;
	// A value of -1 means no limit.
	maxBytes = (maxTotal == -1) ? Integer.MAX_VALUE : maxTotal;
	maxEntryBytes = (maxPerEntry == -1) ? Integer.MAX_VALUE : maxPerEntry;
	evictionEnabled = evict;
    }

    public synchronized void closeStore()
    {
	if (store != null)
	{
	    try
	    {
		store.closeRecordStore();
	    }
	    catch (RecordStoreException rse)
	    {
		// ignore
	    }

	    store = null;
	}
    }

    public synchronized boolean deleteStore()
    {
	boolean success = true;

	closeStore();

	try
	{
	    // A missing store counts as deleted; any other failure reports false.
	    RecordStore.deleteRecordStore(recordName);
	}
	catch (RecordStoreNotFoundException exc)
	{
	    // ok
	}
	catch (RecordStoreException rse)
	{
	    success = false;
	}

	return success;
    }

    public synchronized String[] listKeys()
    {
	if (openStore())
	{
	    // Returns a copy, so callers work on their own array rather than the index vector.
	    String[] keysArr = new String[keys.size()];

	    keys.copyInto(keysArr);
	    releaseStore(0);

	    return keysArr;
	}

	return new String[0];
    }

    public synchronized boolean remove(String key)
    {
	boolean success = false;

	if (openStore())
	{
	    if (removeEntry(key))
	    {
		// The index is rewritten only when an entry was actually removed.
		success = saveIndex();
	    }

	    releaseStore(3);
	}

	return success;
    }

    public synchronized boolean renameKey(String key, String newKey)
    {
	boolean success = false;

	if (openStore())
	{
	    int i = keys.indexOf(key);

	    // Fails if the old key is missing or the new key is already taken.
	    if (i != -1 && keys.indexOf(newKey) == -1)
	    {
		keys.setElementAt(newKey, i);
		success = saveIndex();
		releaseStore(2);
	    }
	}

	return success;
    }

    public synchronized boolean appendEntries(String key, String[] entryValues)
    {
	boolean success = false;

	if (openStore())
	{
	    success = mergeEntries(key, entryValues);
	    releaseStore(2);
	}

	return success;
    }

    public synchronized boolean appendEntry(String key, String entryValue)
    {
	return appendEntries(key, new String[] {entryValue});
    }

    public synchronized boolean setEntries(String key, String[] entryValues)
    {
	boolean success = false;

	if (openStore())
	{
	    // The old list's length is passed as reserved so the size check counts only the growth.
	    success = writeEntries(key, entryValues, totalLength(readEntries(key)));
	    releaseStore(2);
	}

	return success;
    }

    public synchronized String[] getEntries(String key)
    {
	if (openStore())
	{
	    String[] entries = readEntries(key);

	    releaseStore(1);

	    return entries;
	}

	return new String[0];
    }

    public synchronized int getFreeSpace()
    {
	int freeBytes = 0;

	if (openStore())
	{
	    freeBytes = computeFreeSpace();
	}

	return freeBytes;
    }

    public synchronized int getEntrySize(String key)
    {
	int sizeBytes = 0;

	if (openStore())
	{
	    try
	    {
		int i = keys.indexOf(key);

		if (i != -1)
		{
		    int recordId = getRecordId(recordIds, i);

		    // Size in bytes of the stored record including framing, unlike the character counts
		    // used elsewhere.
		    sizeBytes = store.getRecordSize(recordId);
		}

		releaseStore(1);
	    }
	    catch (RecordStoreException exc)
	    {
		// empty result
	    }
	}

	return sizeBytes;
    }

    public synchronized boolean containsKey(String key)
    {
	boolean found = false;

	if (openStore())
	{
	    found = -1 != keys.indexOf(key);
	    releaseStore(0);
	}

	return found;
    }

    private boolean openStore()
    {
	// An open store keeps its in-memory index; nothing is reread until it is closed.
	if (store != null)
	{
	    return true;
	}

	boolean success = false;

	// Up to three attempts. After any failure the store is deleted, so a corrupt index costs all
	// stored lists and the next attempt starts empty.
	for (int retry = 3; retry > 0; --retry)
	{
	    try
	    {
		store = RecordStore.openRecordStore(recordName, true);

		recordIds = new Vector(16);
		keys = new Vector(16);

		if (store.getNumRecords() == 0)
		{
		    // A fresh store gets an empty index first, so the index lands in record 1.
		    return saveIndex();
		}

		byte[] buf = store.getRecord(MASTER_RECORD_ID);

		if (buf != null)
		{
		    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
		
		    try
		    {
			if (INDEX_HEADER_TAG == in.readShort())
			{
			    short n = in.readShort();

			    for (int i = 0; i < n; ++i)
			    {
				keys.addElement(in.readUTF());
				recordIds.addElement(new Integer(in.readInt()));
			    }

			    // Both marker shorts must match, or the index counts as corrupt.
			    if (INDEX_TRAILER_TAG == in.readShort())
			    {
				success = true;
			    }
			}
		    }
		    finally
		    {
			closeInput(in);
		    }
		}
		
		if (success)
		{
		    break;
		}

	    }
	    catch (RecordStoreException rse)
	    {
		// ignore, retry
	    }
	    catch (IOException ioe)
	    {
		// ignore, retry
	    }

	    deleteStore();
	}

	return success;
    }

    private void releaseStore(int mode)
    {
	// Modes 0 and 1 leave the store open; 2 and above close it so the next call rereads the index.
	if (mode >= 2)
	{
	    closeStore();
	}
    }

    private String[] readEntries(String key)
    {
	boolean success = false;
	String[] entries = null;

	// Reset first so a missing or corrupt record reports no characters and the latest possible
	// time, which eviction never picks.
	entryBytes = 0;
	savedTime = Long.MAX_VALUE;

	int recordId = indexOfRecord(key);

	if (recordId != -1)
	{
	    try
	    {
		byte[] buf = store.getRecord(recordId);

		if (buf != null)
		{
		    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
		    
		    try
		    {
			if (ENTRY_HEADER_TAG == in.readShort())
			{
			    savedTime = in.readLong();
			    short n = in.readShort();
			    entries = new String[n];
			    
			    for (int i = 0; i < n; ++i)
			    {
				entries[i] = in.readUTF();
				// Counts characters, not encoded bytes.
				entryBytes += entries[i].length();
			    }
			    
			    if (ENTRY_TRAILER_TAG == in.readShort())
			    {
				success = true;
			    }
			}
		    }
		    finally
		    {
			closeInput(in);
		    }
		}
	    }
	    catch (Exception exc)
	    {
		// empty result
	    }
	}

	if (success)
	{
	    return entries;
	}

	return new String[0];
    }

    private boolean mergeEntries(String key, String[] entryValues)
    {
	String[] prev = readEntries(key);
	// The existing length is reserved because the rewrite replaces the old record.
	int reserved = totalLength(prev);

	String[] curr = new String[prev.length + entryValues.length];

	if (prev.length > 0)
	{
	    System.arraycopy(prev, 0, curr, 0, prev.length);
	}

	System.arraycopy(entryValues, 0, curr, prev.length, entryValues.length);
	prev = null;

	return writeEntries(key, curr, reserved);
    }

    private boolean writeEntries(String key, String[] entryValues, int reserved)
    {
	boolean success = false;
	int total = 0;
	int offset = 0;

	// Walks backward from the last string and, on overflow, keeps only the tail starting at
	// offset. Example: with a limit of 10 and lengths 4, 5, 3, the sums are 3, 8 and then 12 at
	// index 0, so offset is 1 and 8 characters are kept. If even the last string is too long,
	// offset equals the length and an empty list is written.
	for (int i = entryValues.length - 1; i >= 0; --i)
	{
	    total += entryValues[i].length();

	    if (total > maxEntryBytes)
	    {
		if (!evictionEnabled)
		{
		    return false;
		}

		offset = i + 1;
		total -= entryValues[i].length();
		break;
	    }
	}

	int retry = 3;
	boolean trim = false;
	boolean adding = false;

	while (retry > 0)
	{
	    try
	    {
		// The size check runs once; exceeding maxBytes records the shortfall and throws so that
		// handleStoreError evicts before the next attempt.
		if (!trim && store.getSize() + total - reserved > maxBytes)
		{
		    requiredBytes = total - reserved;
		    trim = true;
		    throw new RecordStoreFullException();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		out.writeShort(ENTRY_HEADER_TAG);
		out.writeLong(System.currentTimeMillis());

		int n = entryValues.length;

		out.writeShort(n - offset);

		for (int i = offset; i < n; ++i)
		{
		    out.writeUTF(entryValues[i]);
		}

		out.writeShort(ENTRY_TRAILER_TAG);

		byte[] buf = flushToBytes(out, baos);

		// Kept current for eviction in case the store itself reports full.
		requiredBytes = buf.length - reserved;

		int recordId = indexOfRecord(key);

		if (recordId == -1)
		{
		    // A new key joins the in-memory index here and is persisted by saveIndex after the
		    // loop.
		    recordId = store.addRecord(buf, 0, buf.length);
		    keys.addElement(key);
		    recordIds.addElement(new Integer(recordId));
		    adding = true;
		}
		else
		{
		    store.setRecord(recordId, buf, 0, buf.length);
		}

		success = true;
		break;
	    }
	    catch (Exception exc)
	    {
		retry = handleStoreError(exc, retry, key);
	    }
	}

	if (adding)
	{
	    success = saveIndex();
	}

	return success;
    }

    private boolean removeEntry(String key)
    {
	boolean success = false;

	try
	{
	    int i = keys.indexOf(key);

	    if (i != -1)
	    {
		int recordId = getRecordId(recordIds, i);

		// Only the in-memory index changes here; callers must save it.
		keys.removeElementAt(i);
		recordIds.removeElementAt(i);
		store.deleteRecord(recordId);
		success = true;
	    }
	}
	catch (Exception exc)
	{
	    // empty result
	}

	return success;
    }

    private int computeFreeSpace()
    {
	int freeBytes = 0;

	try
	{
	    // Can be negative once the store passes the limit.
	    freeBytes = maxBytes - store.getSize() - HEADERS_LEN;
	    releaseStore(1);
	}
	catch (RecordStoreNotOpenException exc)
	{
	    // ok, default = 0
	}

	return freeBytes;
    }

    private int indexOfRecord(String key)
    {
	int recordId = -1;
	int i = keys.indexOf(key);

	if (i != -1)
	{
	    recordId = getRecordId(recordIds, i);
	}

	return recordId;
    }

    private int handleStoreError(Exception exc, int retry, String key)
    {
	if (exc instanceof RecordStoreFullException)
	{
	    // Frees room by dropping old lists other than key, then lets the caller retry.
	    evictOldEntries(key);
	}
	else if ((exc instanceof InvalidRecordIDException))
	{
	    // Reopening rereads the index; if that fails, returning 0 ends the caller's retry loop.
	    closeStore();

	    if (!openStore())
	    {
		return 0;
	    }
	}

	return retry - 1;
    }

    private boolean evictOldEntries(String protectKey)
    {
	boolean success = false;
	boolean removed = false;

	if (evictionEnabled)
	{
	    // Each pass removes the oldest list other than protectKey and counts its characters plus
	    // HEADERS_LEN, and the HEADERS_LEN step also ends the loop when nothing is removable.
	    // Example: with requiredBytes 200 and 100-character lists, the count reaches 164 after one
	    // removal and 328 after the second, so two lists go.
	    for (int toRemove = 0; toRemove < requiredBytes; toRemove += HEADERS_LEN)
	    {
		long least = Long.MAX_VALUE;
		String leastKey = null;
		int freeBytes = 0;

		for (int i = 0; i < keys.size(); ++i)
		{
		    String key = (String) keys.elementAt(i);

		    if (!key.equals(protectKey))
		    {
			readEntries(key);

			// The strict comparison skips lists whose record was unreadable, since their time
			// stays Long.MAX_VALUE.
			if (savedTime < least)
			{
			    least = savedTime;
			    leastKey = key;
			    freeBytes = entryBytes;
			}
		    }
		}

		if (leastKey != null && removeEntry(leastKey))
		{
		    toRemove += freeBytes;
		    removed = true;
		}
	    }

	    if (removed)
	    {
		// The index is saved and the store reopened so the reduced index is reread.
		if (saveIndex())
		{
		    closeStore();
		    success = openStore();
		}
	    }
	}

	return success;
    }

    private boolean saveIndex()
    {
	int retry = 3;

	while (retry > 0)
	{
	    try
	    {
		writeIndex();
		return true;
	    }
	    catch (Exception exc)
	    {
		// A null key lets eviction choose any list.
		retry = handleStoreError(exc, retry, null);
	    }
	}

	return false;
    }

    private void writeIndex() throws Exception
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(baos);
	int n = keys.size();

	// Layout: a header short, a count short, then a UTF key and an int record id per entry, then a
	// trailer short.
	out.writeShort(INDEX_HEADER_TAG);
	out.writeShort(n);

	for (int i = 0; i < n; ++i)
	{
	    out.writeUTF((String) keys.elementAt(i));
	    out.writeInt(getRecordId(recordIds, i));
	}

	out.writeShort(INDEX_TRAILER_TAG);
	byte[] buf = flushToBytes(out, baos);
	// Eviction must make room for the whole index.
	requiredBytes = buf.length;

	if (store.getNumRecords() == 0)
	{
	    int idx = store.addRecord(buf, 0, buf.length);

	    // The index must be record 1; any other id throws so that handleStoreError reopens the
	    // store.
	    if (idx != MASTER_RECORD_ID)
	    {
		throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
	    }
	}
	else
	{
	    store.setRecord(MASTER_RECORD_ID, buf, 0, buf.length);
	}
    }

    private int getRecordId(Vector idTable, int i)
    {
	return ((Integer) idTable.elementAt(i)).intValue();
    }

    private void closeInput(DataInputStream in)
    {
	try
	{
	    if (in != null)
	    {
		in.close();
	    }
	}
	catch (IOException exc)
	{
	    // ignore
	}
    }

    private void closeOutput(DataOutputStream out)
    {
	try
	{
	    if (out != null)
	    {
		out.close();
	    }
	}
	catch (IOException exc)
	{
	    // ignore
	}
    }

    private byte[] flushToBytes(DataOutputStream out, ByteArrayOutputStream baos)
    {
	byte[] result = null;

	try
	{
	    out.flush();
	}
	catch (IOException exc)
	{
	    // ignore
	}

	result = baos.toByteArray();
	closeOutput(out);

	return result;
    }

    private int totalLength(String[] values)
    {
	// Sums String lengths in characters.
	int total = 0;

	for (int i = values.length - 1; i >= 0; --i)
	{
	    total += values[i].length();
	}

	return total;
    }
}
