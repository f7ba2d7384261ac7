package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Strings and blobs carry a two-byte big-endian length; a length past the buffer reads as null. */
public class RecordStoreStreamTest
{
    @Test
    public void lengthPrefixesRoundTrip()
    {
        RecordStoreStream out = new RecordStoreStream();
        out.reset();
        out.writeString("\u00e9");
        out.writeBytes(new byte[] { 7, 8, 9 }, 0, 3);
        out.writeLengthPrefixed(null);
        byte[] bytes = out.toByteArray();
        assertArrayEquals(new byte[] { 0, 2, (byte) 0xC3, (byte) 0xA9, 0, 3, 7, 8, 9, 0, 0 }, bytes);

        RecordStoreStream in = new RecordStoreStream();
        in.setBuffer(bytes);
        assertEquals("\u00e9", in.readString());
        assertArrayEquals(new byte[] { 0, 3, 7, 8, 9 }, in.readBytes());
        assertEquals("", in.readString());
    }

    @Test
    public void overrunningLengthLeavesTheCursor()
    {
        RecordStoreStream in = new RecordStoreStream();
        in.setBuffer(new byte[] { 0, 9, 'a', 'b', 0, 0, 0, 1 });
        assertNull(in.readString());
        assertNull(in.readBytes());
        assertEquals(9 << 16 | 'a' << 8 | 'b', in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(-1, in.readInt());
    }
}
