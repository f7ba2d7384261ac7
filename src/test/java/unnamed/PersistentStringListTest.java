package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.oz.mobile.imtest.Emulator;
import com.oz.mobile.imtest.util.ViewRms;

/** The per-entry character limit, with and without eviction, and recovery from a damaged index. */
public class PersistentStringListTest
{
    @BeforeClass
    public static void device()
    {
        Emulator.start(ViewRms.class.getName());
    }

    @Test
    public void entryOverItsLimitDropsOldestValuesOnlyWhenEvicting() throws Exception
    {
        PersistentStringList evicting = new PersistentStringList("EVICT", -1, 10, true);
        assertTrue(evicting.putValues("k", new String[] { "aaaa", "bbbb", "cccc" }));
        assertArrayEquals(new String[] { "bbbb", "cccc" }, evicting.getValues("k"));

        PersistentStringList strict = new PersistentStringList("STRICT", -1, 10, false);
        assertTrue(strict.putValues("k", new String[] { "aaaa", "bbbb" }));
        assertFalse(strict.putValue("k", "cccc"));
        assertArrayEquals(new String[] { "aaaa", "bbbb" }, strict.getValues("k"));
    }

    @Test
    public void damagedIndexStartsTheStoreAfresh() throws Exception
    {
        PersistentStringList list = new PersistentStringList("DAMAGE", -1, -1, false);
        assertTrue(list.putValue("k", "v"));
        RecordStore store = RecordStore.openRecordStore("DAMAGE", false);
        store.setRecord(1, new byte[] { 1, 2, 3 }, 0, 3);
        store.closeRecordStore();

        assertEquals(0, list.getNames().length);
        assertTrue(list.putValue("k2", "v2"));
        assertArrayEquals(new String[] { "k2" }, list.getNames());
    }
}
