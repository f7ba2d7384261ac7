/*
 * Serialises values into bytes and reads them back, and saves or deletes whole RMS record stores.
 * Reads walk a buffer given to setBuffer with a single cursor. Writes append to an output stream
 * that reset must create before the first write. Strings and byte blocks carry a two-byte
 * big-endian unsigned length before their bytes, ints and longs are big-endian, and reads must
 * follow the order of the matching writes. Reads past the end return null or -1 instead of
 * throwing, so a stored -1 cannot be told from a short buffer by value alone.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreStream
{
    private byte buffer[];
    private int position;
    private ByteArrayOutputStream output;
    /**
     * Two zero bytes read as a length of 0, so writing them records an empty block.
     */
    private static byte zeroHeader[] = {
        0, 0
    };
    private static String lastError = null;

    public final void setBuffer(byte data[])
    {
        buffer = data;
        position = 0;
    }

    /**
     * Must run before any write method. It creates the stream once and empties it on later calls.
     */
    public final void reset()
    {
        if(output == null)
        {
            output = new ByteArrayOutputStream();
        } else
        {
            output.reset();
        }
    }

    /**
     * A prefix of 0 returns "" and moves the cursor by 2. If fewer than two bytes remain,
     * readShortAt gives 0 and the bounds check returns null. If decoding fails, the cursor still
     * advances and "" is returned.
     */
    public final String readString()
    {
        int length = readShortAt(buffer, position);
        if(position + length + 2 > buffer.length)
        {
            return null;
        }
        String text = "";
        try
        {
            text = new String(buffer, position + 2, length, "UTF-8");
        }
        catch(Exception exception) { }
        position += length + 2;
        return text;
    }

    /**
     * The returned array includes the 2-byte prefix, length + 2 bytes in all.
     */
    public final byte[] readBytes()
    {
        // Returns null, with the cursor left where it was, when the block would run past the end.
        int length = readShortAt(buffer, position);
        byte bytes[] = new byte[length + 2];
        if(position + length + 2 > buffer.length)
        {
            return null;
        } else
        {
            System.arraycopy(buffer, position, bytes, 0, length + 2);
            position += length + 2;
            return bytes;
        }
    }

    public final int readInt()
    {
        if(position + 4 > buffer.length)
        {
            return -1;
        }
        // The first byte keeps its sign and later bytes are masked to 0-255, so FF FF FF FE reads
        // as -2.
        int value = buffer[position];
        for(int j = 1; j < 4; j++)
        {
            value = value << 8 | buffer[position + j] & 0xff;
        }

        position += 4;
        return value;
    }

    public final long readLong()
    {
        if(position + 8 > buffer.length)
        {
            return -1L;
        }
        long value = buffer[position];
        for(int i = 1; i < 8; i++)
        {
            value = value << 8L | (long)(buffer[position + i] & 0xff);
        }

        position += 8;
        return value;
    }

    public final byte readByte()
    {
        if(position + 1 > buffer.length)
        {
            return -1;
        } else
        {
            // Returns -1 with no cursor move when the buffer is used up, the same value as a
            // stored 0xFF byte.
            return buffer[position++];
        }
    }

    public final boolean writeString(String text)
    {
        if(text == null)
        {
            text = "";
        }
        try
        {
            // The prefix counts UTF-8 bytes, not characters, so "é" writes 00 02 C3 A9. A null
            // text writes the empty block 00 00.
            byte bytes[] = text.getBytes("UTF-8");
            output.write((byte)(bytes.length >> 8));
            output.write((byte)bytes.length);
            output.write(bytes, 0, bytes.length);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public final boolean writeLengthPrefixed(byte data[])
    {
        if(data == null)
        {
            data = zeroHeader;
        }
        // Copies the prefix plus the length it declares, so data must already be in the
        // withLengthPrefix form. A null writes the two zero bytes.
        int totalLength = readShortAt(data, 0) + 2;
        output.write(data, 0, totalLength);
        return true;
    }

    public final boolean writeBytes(byte data[], int offset, int length)
    {
        if(data == null)
        {
            return writeLengthPrefixed(null);
        }
        // Writes a new prefix from length, then length bytes starting at offset. Null data writes
        // an empty block and ignores offset and length.
        output.write((byte)(length >> 8));
        output.write((byte)length);
        output.write(data, offset, length);
        return true;
    }

    public final boolean writeLong(long value)
    {
        // Most significant byte first, so 258L writes 00 00 00 00 00 00 01 02.
        for(int i = 56; i >= 0; i -= 8)
        {
            output.write((byte)(int)((value >> i) & 255L));
        }

        return true;
    }

    public final boolean writeInt(int value)
    {
        // Same layout as writeLong over four bytes: 258 writes 00 00 01 02.
        for(int j = 24; j >= 0; j -= 8)
        {
            output.write((byte)(value >> j));
        }

        return true;
    }

    public final boolean writeByte(byte value)
    {
        output.write(value);
        return true;
    }

    public final int size()
    {
        return output.size();
    }

    public final byte[] toByteArray()
    {
        return output.toByteArray();
    }

    /**
     * Overwrites record recordId when 0 < recordId < nextRecordID, otherwise appends and returns the new id.
     * Returns -1 on store errors. The store is always closed in finally.
     */
    public static int saveRecord(String storeName, int recordId, byte data[], int length)
    {
        int savedId = recordId;
        RecordStore recordstore = null;
        lastError = null;
        try
        {
            // Passing true creates the store if it does not exist yet.
            recordstore = RecordStore.openRecordStore(storeName, true);
            if(recordstore.getNextRecordID() > recordId && recordId > 0)
            {
                recordstore.setRecord(recordId, data, 0, length);
            } else
            {
                savedId = recordstore.addRecord(data, 0, length);
            }
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            savedId = -1;
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(RecordStoreNotOpenException recordstorenotopenexception2) { }
            catch(RecordStoreException recordstoreexception2) { }
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception)
        {
            savedId = -1;
        }
        catch(RecordStoreException recordstoreexception)
        {
            savedId = -1;
        }
        finally
        {
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(Exception exception) { }
        }
        return savedId;
    }

    public static boolean deleteStore(String storeName)
    {
        try
        {
            // Any failure, including a store that does not exist, returns false.
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    /**
     * Unsigned 16-bit big-endian, so 01 02 gives 258. Returns 0 for null or when fewer than two
     * bytes remain at offset.
     */
    public static int readShortAt(byte data[], int offset)
    {
        if(data == null)
        {
            return 0;
        }
        if(offset + 1 >= data.length)
        {
            return 0;
        } else
        {
            return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
        }
    }

    /**
     * Builds a new array of length + 2 bytes: the prefix, then the first length bytes.
     */
    public static byte[] withLengthPrefix(byte data[], int length)
    {
        if(data == null)
        {
            return null;
        } else
        {
            // length must not exceed data.length, or arraycopy throws. Bytes after length are
            // dropped.
            byte prefixed[] = new byte[length + 2];
            prefixed[0] = (byte)(length >> 8);
            prefixed[1] = (byte)length;
            System.arraycopy(data, 0, prefixed, 2, length);
            return prefixed;
        }
    }

    /**
     * Moves the payload to the front in place, and the array keeps its length, so 00 02 41 42
     * becomes 41 42 41 42. The caller must track the payload length itself.
     */
    public static void stripLengthPrefix(byte data[])
    {
        if(data == null)
        {
            return;
        } else
        {
            int length = readShortAt(data, 0);
            System.arraycopy(data, 2, data, 0, length);
            return;
        }
    } 
}
