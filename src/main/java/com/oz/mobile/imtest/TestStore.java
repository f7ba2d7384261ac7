/*
 * Exercises a persistent store that maps string keys to ordered lists of string values, through a
 * fixed sequence of tests driven by runTests. initialize creates the shared store field used by
 * removeTest, renameTest, miscTest and populateData, and cleanup closes it, so those tests depend
 * on initialize having run first. The other tests each open their own store under a separate name,
 * call deleteStore to start empty and delete it again at the end. The counter field is never
 * reset, so values built with nextCounter stay distinct across all tests in one run.
 */
package com.oz.mobile.imtest;

import com.oz.mobile.imtest.util.TestCase;

import unnamed.PersistentStringList;

/**
 * Tests for {@link PersistentStringList}.
 */
public class TestStore extends TestCase
{
    /**
     * Shared store, null until initialize assigns it; tests that use it call deleteStore first
     * because earlier tests leave data behind.
     */
    public PersistentStringList store;
    /**
     * Advanced only through nextCounter and kept for the whole object lifetime, so suffixes keep
     * growing from one test to the next.
     */
    public int counter = 0;

    public final void initialize() throws Exception
    {
        log( "creating store instance" );
        store = new PersistentStringList( "MSTR", 5000, 5000, false );
    }

    public final void cleanup() throws Exception
    {
        log( "closing store instance" );
        store.close();
    }

    public final void runTests() throws Exception
    {
        // Runs first, and its first dumpStore prints whatever an earlier run left in its store
        // before that store is cleared.
        removeOldSizeTest();
        addStringTest();
        addStringsExTest();
        removeTest();
        renameTest();
        setStringsExTest();
        getSizeAvailableTest();
        getSizeTest();
        repeatedWriteTest();
        sizeLimitedTest();
        miscTest();
    }

    public final void addStringTest() throws Exception
    {
        startTest( "testAdd" );

        // The -1 arguments are used by the tests that need no size checks; the size tests pass
        // positive limits in the same positions instead.
        PersistentStringList rs = new PersistentStringList( "SIMPLE", -1, -1, false );

        // deleteStore is expected to return true even when the store is already empty.
        assertTrue( rs.deleteStore() );

        assertEquals( 0, rs.getNames().length );
        // A key that was never written yields an empty array, not null, so callers can read length
        // directly.
        assertEquals( 0, rs.getValues( "file 1" ).length );
        assertTrue( rs.putValue( "file N", "the string1 (N)" ) );
            assertEquals( 1, rs.getNames().length );
            assertEquals( 1, rs.getValues( "file N" ).length );
        assertTrue( rs.deleteStore() );
        assertEquals( 0, rs.getNames().length );
        assertEquals( 0, rs.getValues( "file 1" ).length );

        assertTrue( rs.putValue( "file 1", "the string1" ) );
            assertEquals( 1, rs.getNames().length );
            assertEquals( 1, rs.getValues( "file 1" ).length );
        // A second putValue on the same key appends to its list rather than overwriting it, so the
        // name count stays at 1 while the value count goes 1, 2, 3.
        assertTrue( rs.putValue( "file 1", "the string2" ) );
            assertEquals( 1, rs.getNames().length );
            assertEquals( 2, rs.getValues( "file 1" ).length );
        assertTrue( rs.putValue( "file 1", "the string3" ) );
            assertEquals( 1, rs.getNames().length );
            assertEquals( 3, rs.getValues( "file 1" ).length );

        assertTrue( rs.putValue( "file 2", "the string1 (2)" ) );
            assertEquals( 2, rs.getNames().length );
            assertEquals( 1, rs.getValues( "file 2" ).length );
            assertEquals( 3, rs.getValues( "file 1" ).length );

        // Values are expected back in insertion order, index 0 being the first one written.
        assertEquals( "the string1", rs.getValues( "file 1" )[ 0 ] );
        assertEquals( "the string2", rs.getValues( "file 1" )[ 1 ] );
        assertEquals( "the string3", rs.getValues( "file 1" )[ 2 ] );
        assertEquals( "the string1 (2)", rs.getValues( "file 2" )[ 0 ] );

        rs.deleteStore();
    }

    /**
     * Testing {@link PersistentStringList#putValues}.
     */
    public final void addStringsExTest() throws Exception
    {
        startTest( "testAddEx" );

        PersistentStringList rs = new PersistentStringList( "SMPLX", -1, -1, false );

        assertTrue( rs.deleteStore() );
        assertTrue( rs.putValue( "file 1", "the string1" ) );
        assertEquals( 1, rs.getValues( "file 1" ).length );
        // putValues appends the whole array to the existing list: 1 existing plus 1 gives 2, then
        // plus 2 gives 4.
        assertTrue( rs.putValues( "file 1", new String[] { "the string2" } ) );
        assertEquals( 2, rs.getValues( "file 1" ).length );
        assertTrue( rs.putValues( "file 1",
                new String[] { "the string3", "the string 4" } ) );
        assertEquals( 1, rs.getNames().length );
        assertEquals( 4, rs.getValues( "file 1" ).length );

        // A new key created from a six-element array and then given one more putValue holds 7
        // values, with the single write landing at index 6.
        assertTrue( rs.putValues( "file 2", new String[] { "the string1 (2)", "the string2 (2)",
                "the string3 (2)", "the string4 (2)", "the string5 (2)", "the string6 (2)" } ) );
        assertTrue( rs.putValue( "file 2", "the string7 (2)" ) );
            assertEquals( 2, rs.getNames().length );
            assertEquals( 7, rs.getValues( "file 2" ).length );
            assertEquals( 4, rs.getValues( "file 1" ).length );

        assertEquals( "the string1", rs.getValues( "file 1" )[ 0 ] );
        assertEquals( "the string2", rs.getValues( "file 1" )[ 1 ] );
        assertEquals( "the string3", rs.getValues( "file 1" )[ 2 ] );
        assertEquals( "the string1 (2)", rs.getValues( "file 2" )[ 0 ] );
        assertEquals( "the string4 (2)", rs.getValues( "file 2" )[ 3 ] );
        assertEquals( "the string7 (2)", rs.getValues( "file 2" )[ 6 ] );

        rs.deleteStore();
    }

    public final void setStringsExTest() throws Exception
    {
        startTest( "testSetEx" );

        PersistentStringList rs = new PersistentStringList( "SSTEX", 2000, 2000, false );
        rs.deleteStore();

        assertEquals( 0, rs.getValues( "deF1" ).length );

        // On a key that was never written, appendValues creates it with exactly the given array.
        assertTrue( rs.appendValues( "deF1", new String[] { " 1 1 " } ) );
        assertEquals( 1, rs.getValues( "deF1" ).length );

        // The assertions expect appendValues to replace the list rather than extend it: after one
        // value, writing two leaves 2, not 3, and writing one leaves 1.
        assertTrue( rs.appendValues( "deF1", new String[] { " 1 1 ", " 2 2 " } ) );
        assertEquals( 2, rs.getValues( "deF1" ).length );

        assertTrue( rs.appendValues( "deF1",
                new String[] { " A A " } ) );
        assertEquals( 1, rs.getValues( "deF1" ).length );
        // removeKey returns true here because the key exists.
        assertTrue( rs.removeKey( "deF1" ) );

        assertTrue( rs.appendValues( "deF1",
                new String[] { " 1 ", " 2 ", " 3 ", " 4 ", " 5 " } ) );
        assertEquals( 5, rs.getValues( "deF1" ).length );

        assertTrue( rs.putValue( "deF1", " 6 " ) );
        assertEquals( 6, rs.getValues( "deF1" ).length );
        // An empty array is accepted and leaves the key with 0 values, so it also clears the 6
        // values built up just before.
        assertTrue( rs.appendValues( "deF1", new String[] { } ) );
        assertEquals( 0, rs.getValues( "deF1" ).length );

        // putValues with an empty array on an unknown key still reports success, and the key reads
        // back with no values.
        assertTrue( rs.putValues( "deF2", new String[] { } ) );
        assertTrue( rs.appendValues( "deF2", new String[] { } ) );
        assertEquals( 0, rs.getValues( "deF2" ).length );

        rs.deleteStore();
    }

    public final void getSizeAvailableTest() throws Exception
    {
    	startTest( "testGetSizeAvailable" );

        // Only the first limit is set, 2000, which the next check treats as the total space of an
        // empty store.
        PersistentStringList rs = new PersistentStringList( "SMALL", 2000, -1, false );
        rs.deleteStore();

        int i = 0;
        // An empty store must report between 1800 and 2000 free, leaving up to 200 for the store's
        // own overhead.
        assertRange( 1800, rs.getFreeSpace(), 2000 );

        String str = " - 4567890123456 800 bytes 89012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456 800 bytes 8901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";

        assertTrue( rs.putValue( "800 bytes", str ) );
        // Expected free space is the capacity minus the value's length; for an 800-character value
        // the first check accepts 800 to 1200, allowing up to 400 of overhead.
        int len = 2000 - str.length();
        assertRange( len - 400, rs.getFreeSpace(), len );

            assertTrue( rs.putValue( "800 bytes", str ) );
            // After a second copy the upper bound drops by another value length and the allowed
            // overhead widens to 600, since each record carries its own extra bytes.
            len -= str.length();
            assertRange( len - 600, rs.getFreeSpace(), len );

        rs.deleteStore();
    }

    public final void getSizeTest() throws Exception
    {
    	startTest( "testGetSize" );

        PersistentStringList rs = new PersistentStringList( "TSTGTSZ", -1, -1, false );
        rs.deleteStore();

        int i = 0;
        // A key that does not exist still reports a size, expected to be between 0 and 200.
        assertRange( 0, rs.getRecordSize( "The File in question" ), 200 );

        String str = " - 4567890123456 800 bytes 89012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456 800 bytes 8901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";

        assertTrue( rs.putValue( "The File in question", str ) );
        int len = 0 + str.length();
        // A record's size must be at least the total length of its values and at most 400 more for
        // one value, 600 more for two.
        assertRange( len, rs.getRecordSize( "The File in question" ), len + 400 );

            assertTrue( rs.putValue( "The File in question", str ) );
            len += str.length();
            assertRange( len, rs.getRecordSize( "The File in question" ), len + 600 );

        rs.deleteStore();
    }

    public final void removeOldSizeTest() throws Exception
    {
    	startTest( "testSize_RemoveOld" );

        String str = " - 4567890123456 800 bytes 89012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456 800 bytes 8901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";

        // One less than seven values of this length, so seven values, each also carrying a counter
        // prefix, cannot all fit in the store at once.
        int MAX_SIZE = 7 * str.length() - 1;

        // The second limit is one less than three values, so any key can hold at most two of these
        // values; the final true is set in the tests that expect old data to be dropped instead of
        // a write failing.
        PersistentStringList rs = new PersistentStringList( "RMVLD", MAX_SIZE, 3 * str.length() - 1, true );

        try
        {
            dumpStore( rs );

            rs.deleteStore();
            // Each value gets a counter prefix, making it unique and a few characters longer than
            // str.
            rs.putValue( "deFil 1", nextCounter() + str );
            rs.putValue( "deFil 2", nextCounter() + str );
            rs.putValue( "deFil 3", nextCounter() + str );
            rs.putValue( "deFil 4", nextCounter() + str );
            rs.putValue( "deFil 5", nextCounter() + str );
            rs.putValue( "deFil 6", nextCounter() + str );
            assertEquals( 6, rs.getNames().length );
            // The seventh write takes the store past MAX_SIZE, so the least recently written key
            // has to go to make room.
            rs.putValue( "deFil 7", nextCounter() + str );

            // delete oldest string that must be deleted with 'deFil 1'.
            assertFalse( rs.touchKey( "deFil 1" ) );
            assertEquals( 6, rs.getNames().length );
            // Rewriting deFil 2 makes it recent again and pushes the store over the limit once
            // more, so the eviction order is by last write, not by creation.
            rs.putValue( "deFil 2", nextCounter() + str );

            // the oldest is 'deFil 3'.
            assertFalse( rs.touchKey( "deFil 3" ) );
            // Five names remain: deFil 2, 4, 5, 6 and 7.
            assertEquals( 5, rs.getNames().length );
            // This second value for deFil 5 causes the eviction of deFil 4, now the least recently
            // written key.
            rs.putValue( "deFil 5", nextCounter() + str );

            // the oldest is 'deFil 4'.
            assertFalse( rs.touchKey( "deFil 4" ) );
            assertTrue( rs.touchKey( "deFil 7" ) );
            assertEquals( 4, rs.getNames().length );

            // After this removal three keys remain: deFil 5, 6 and 7.
            rs.removeKey( "deFil 2" );
            assertEquals( 3, rs.getNames().length );

            // Three writes recreate deFil 3, but the per-key limit keeps only two values, so the
            // oldest of the three is dropped, as checked below.
            rs.putValue( "deFil 3", nextCounter() + str );
            rs.putValue( "deFil 3", nextCounter() + str );
            rs.putValue( "deFil 3", nextCounter() + str );

            assertEquals( 1, rs.getValues( "deFil 6" ).length );
            assertEquals( 1, rs.getValues( "deFil 7" ).length );
            assertEquals( 2, rs.getValues( "deFil 5" ).length );
            assertEquals( 2, rs.getValues( "deFil 3" ).length );

            assertEquals( 4, rs.getNames().length );
            // A third value for deFil 5 is trimmed by the per-key limit, so the key count is
            // unchanged.
            rs.putValue( "deFil 5", nextCounter() + str );
            assertEquals( 4, rs.getNames().length );
            // Adding deFil 1 again must evict one key to stay at four; the checks below expect
            // deFil 7, 3, 5 and 1 to remain, so deFil 6 is the one dropped.
            rs.putValue( "deFil 1", nextCounter() + str );
            assertEquals( 4, rs.getNames().length );

            // touchKey returns true for a present key, and calling it twice neither adds values
            // nor changes the count.
            assertTrue( rs.touchKey( "deFil 7" ) );
            assertTrue( rs.touchKey( "deFil 7" ) );
            assertEquals( 1, rs.getValues( "deFil 7" ).length );

            assertTrue( rs.touchKey( "deFil 3" ) );
            assertEquals( 2, rs.getValues( "deFil 3" ).length );
            assertTrue( rs.touchKey( "deFil 5" ) );
            assertEquals( 2, rs.getValues( "deFil 5" ).length );
            assertTrue( rs.touchKey( "deFil 1" ) );
            assertEquals( 1, rs.getValues( "deFil 1" ).length );

            rs.close();
            dumpStore( rs );
        }

        finally
        {
            // Runs even when an assertion throws, so the named store is closed and cleared for the
            // next run.
            rs.close();
            rs.deleteStore();
        }
    }

    /**
     * Dump contents of the store.
     */
    public static void dumpStore( PersistentStringList rs )
    {
        // Reads the name list once, then queries size and values for each name in that order.
        String[] files = rs.getNames();

        System.out.println( " - - - dumpStore - - -" );
        System.out.println( "AvailableSpace: " + rs.getFreeSpace() );
        System.out.println( "Files: " + files.length );
        for ( int i = 0; i < files.length; i++ )
        {
            System.out.println( " " + i + ": " + files[ i ] );
            System.out.println( "   size: " + rs.getRecordSize( files[ i ] ) );
            String[] strings = rs.getValues( files[ i ] );
            System.out.println( "   strings: " + strings.length );
            for ( int j = 0; j < strings.length; j++ )
            {
                System.out.println( "     " + j + ": " + strings[ j ] );
            }
        }
    }

    /**
     * This test calls no startTest, so its output is logged under the previous test's name.
     */
    public final void repeatedWriteTest() throws Exception
    {
        // No total limit, a 500 per-key limit and old values dropped: four 110-character values
        // take 440, a fifth would need 550, so the oldest must go.
        PersistentStringList rs = new PersistentStringList( "SFT", -1, 500, true );

        for ( int i = 0; i < 10; i++ )
        {
            rs.putValue( "the-file", " - 4567890123456 110 bytes 89012345678901234567890123456789012345678901234567890123456789012345678901234567890" );

            // From the fifth write on the list must stay at exactly 4; the first four writes grow
            // it from 1 to 4 and are not checked.
            if ( i >= 4 )
            {
                assertEquals( 4, rs.getValues( "the-file" ).length );
            }
        }

        rs.deleteStore();
    }

    public final void sizeLimitedTest() throws Exception
    {
        startTest( "testSizeLimited" );

        // Covers tiny and long values against small and large capacities, so the bounds in
        // runSizeLimited are checked at both ends.
        runSizeLimited( 500, "-4b-" );
        runSizeLimited( 500, "1234567890123456 40 bytes 78901234567890" );
        runSizeLimited( 5000, "1234567890123456 40 bytes 78901234567890" );
        runSizeLimited( 5000, "1234567890123456 400 bytes 8901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890" );
    }

    private void runSizeLimited( int maxSize, String data )
            throws Exception
    {
        int dataLength = data.length();

        startTest( "testSizeLimited: " + maxSize + "," + dataLength );

        // Both limits equal maxSize and old data is not dropped, so once the store is full
        // putValue must return false.
        PersistentStringList rs = new PersistentStringList( "SZLMT", maxSize, maxSize, false );
        rs.deleteStore();

        // a bit pessimistic so the top limit is never reached.
        int maxFiles = maxSize / ( dataLength + 64 );
        // For 500 and a 40-character value: maxFiles is 500 / 104 = 4 and maxWrites is 500 / 40 =
        // 12, so the first refused write must come at an index from 4 to 12.
        int maxWrites = maxSize / dataLength;

        // Ten extra attempts beyond maxWrites give room for a store whose overhead is smaller than
        // expected.
        for ( int w = 0; w < maxWrites + 10; w++ )
        {
            boolean written;
            if ( !( written = rs.putValue( "afn1", data ) ) )
            {
                assertRange( maxFiles, w, maxWrites );
                // The store is closed but not deleted here; the next call clears it with
                // deleteStore before writing.
                rs.close();
                return;
            }
        }

        // Reached only if every write succeeded, which fails the test.
        assertTrue( false );
        rs.deleteStore();
    }

    /**
     * Miscellaneous calls.
     */
    public final void miscTest() throws Exception
    {
        startTest( "testMisc" );
        // Starts from nine keys, myfile1 to myfile9, with three values each except myfile4, which
        // has two.
        populateData();

        // myfile3 now has 4 values, which move with it under its new name.
        store.putValue( "myfile3", "extra1" );
        assertTrue( store.renameKey( "myfile3", "newfile3" ) );
            // An empty string is accepted as a new key name.
            assertTrue( store.renameKey( "myfile2", "" ) );
            assertFalse( store.renameKey( "nonexistant", "xyz" ) );
            // Renaming onto a key that already exists returns false and leaves both keys
            // unchanged.
            assertFalse( store.renameKey( "myfile7", "myfile6" ) );
            // The empty-named key, which is the former myfile2 with 3 values, is renamed again;
            // one more put below brings it to 4.
            assertTrue( store.renameKey( "", "The file with the very long name that is completely stupid") );
        store.putValue( "The file with the very long name that is completely stupid", "extra stupid" );
        assertEquals( 4, store.getValues( "The file with the very long name that is completely stupid" ).length );
        assertTrue( store.removeKey( "The file with the very long name that is completely stupid" ) );
        // Nine keys less the removed one gives 8; the renames change names but not the count.
        assertEquals( 8, store.getNames().length );
        // newfile3 goes from 4 to 5 values.
        store.putValue( "newfile3", "extra2" );

        assertEquals( 5, store.getValues( "newfile3" ).length );
        assertEquals( 3, store.getValues( "myfile7" ).length );
        // myfile2 reads as empty because its data was renamed away, not deleted.
        assertEquals( 0, store.getValues( "myfile2" ).length );
        assertEquals( 0, store.getValues( "The file with the very long name that is completely stupid" ).length );

        assertFalse( store.renameKey( "myfile2", "theverynew2" ) );
        assertTrue( store.touchKey( "myfile7" ) );
        assertFalse( store.touchKey( "myfile2" ) );
        assertFalse( store.touchKey( "nonexistant" ) );
    }

    public final void populateData() throws Exception
    {
        // Clears everything before writing, so the value counts come only from the writes below.
        store.deleteStore();

                      // The 26 writes interleave keys so that keys are not written in blocks,
                      // which matters wherever a test depends on how recently a key was written.
                      store.putValue( "myfile1", "some data" + nextCounter() );
                store.putValue( "myfile5", "some data" + nextCounter() );
        store.putValue( "myfile1", "some data" + nextCounter() );
                                store.putValue( "myfile9", "some data" + nextCounter() );
                store.putValue( "myfile2", "some data" + nextCounter() );
        store.putValue( "myfile2", "some data" + nextCounter() );
store.putValue( "myfile2", "some data" + nextCounter() );
        store.putValue( "myfile3", "some data" + nextCounter() );
store.putValue( "myfile3", "some data" + nextCounter() );
        store.putValue( "myfile3", "some data" + nextCounter() );
            store.putValue( "myfile4", "some data" + nextCounter() );
store.putValue( "myfile9", "some data" + nextCounter() );
        store.putValue( "myfile4", "some data" + nextCounter() );
store.putValue( "myfile5", "some data" + nextCounter() );
        store.putValue( "myfile5", "some data" + nextCounter() );
store.putValue( "myfile6", "some data" + nextCounter() );
        store.putValue( "myfile6", "some data" + nextCounter() );
store.putValue( "myfile6", "some data" + nextCounter() );
        store.putValue( "myfile7", "some data" + nextCounter() );
store.putValue( "myfile7", "some data" + nextCounter() );
        store.putValue( "myfile7", "some data" + nextCounter() );
store.putValue( "myfile8", "some data" + nextCounter() );
        store.putValue( "myfile8", "some data" + nextCounter() );
store.putValue( "myfile8", "some data" + nextCounter() );
        store.putValue( "myfile9", "some data" + nextCounter() );
store.putValue( "myfile1", "some data" + nextCounter() );
    }

    public final void removeTest() throws Exception
    {
        startTest( "Remove" );
        store.deleteStore();

        // touchKey on an empty store returns false for any name.
        assertFalse( store.touchKey( "myfile1" ) );
        assertFalse( store.touchKey( "myfile2" ) );

        store.putValue( "myfile1", "some data" + nextCounter() );
        store.putValue( "myfile1", "some data" + nextCounter() );
        store.putValue( "myfile2", "some data" + nextCounter() );
        store.putValue( "myfile2", "some data" + nextCounter() );

        assertTrue( store.touchKey( "myfile1" ) );
        assertTrue( store.touchKey( "myfile2" ) );
        // Removal succeeds once; removing a name that does not exist returns false.
        assertTrue( store.removeKey( "myfile2" ) );
        assertFalse( store.removeKey( "noexist" ) );
        assertEquals( 1, store.getNames().length );
        assertTrue( store.touchKey( "myfile1" ) );
        assertFalse( store.touchKey( "myfile2" ) );

        store.putValue( "myfile3", "some data" + nextCounter() );
        store.putValue( "myfile3", "some data" + nextCounter() );
        assertTrue( store.removeKey( "myfile3" ) );
        assertEquals( 1, store.getNames().length );
        // A second removal of the same key fails because the first one already took it out.
        assertFalse( store.removeKey( "myfile3" ) );
        assertTrue( store.touchKey( "myfile1" ) );
        assertFalse( store.touchKey( "myfile2" ) );
        assertFalse( store.touchKey( "myfile3" ) );
    }

    public final void renameTest() throws Exception
    {
        startTest( "Rename" );
        store.deleteStore();

        store.putValue( "file 1", "data 11" );
        store.putValue( "file 1", "data 12" );
        store.putValue( "file 1", "data 13" );
        store.putValue( "file 2", "data 21" );
        store.putValue( "file 2", "data 22" );
        store.putValue( "file 3", "data 31" );

        assertTrue( store.renameKey( "file 1", "file 1 new" ) );
        // Keys match only by exact name; "file" does not select "file 1 new".
        assertFalse( store.renameKey( "file", "noexist" ) );
        assertFalse( store.renameKey( "file 2", "file 3" ) );
            assertTrue( store.renameKey( "file 1 new", "file 1 new2" ) );
            // Fails because "file 1 new2" already exists after the previous rename.
            assertFalse( store.renameKey( "file 3", "file 1 new2" ) );
            assertTrue( store.renameKey( "file 3", "file 3 new" ) );

        // The values follow the key through both renames, so 3 are still there.
        assertTrue( store.getValues( "file 1 new2" ).length == 3 );
        assertTrue( store.getValues( "file 2" ).length == 2 );
        assertTrue( store.getValues( "file 3 new" ).length == 1 );
        assertTrue( store.getValues( "file 4" ).length == 0 );
    }

    private int nextCounter()
    {
        // Post-increment returns the current value before increasing it, so the first call gives
        // 0.
        return counter++;
    }
}
