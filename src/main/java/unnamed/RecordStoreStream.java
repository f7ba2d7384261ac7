package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Cursor-based reader over a byte buffer, plus a writer into a ByteArrayOutputStream. Numbers are
 * big-endian. Strings and blobs carry an unsigned 2-byte length prefix.
 */
public final class RecordStoreStream
{
    private byte buffer[];
    private int position;
    private ByteArrayOutputStream output;
    private static byte zeroHeader[] = {
        0, 0
    };
    private static String lastError = null;

    public final void setBuffer(byte abyte0[])
    {
        buffer = abyte0;
        position = 0;
    }

    /**
     * Must be called before any write, because output starts null.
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
     * Returns null without moving the cursor when the declared length overruns the buffer. A
     * decode failure yields "" but still advances.
     */
    public final String readString()
    {
        int i = readShortAt(buffer, position);
        if(position + i + 2 > buffer.length)
        {
            return null;
        }
        String s = "";
        try
        {
            s = new String(buffer, position + 2, i, "UTF-8");
        }
        catch(Exception exception) { }
        position += i + 2;
        return s;
    }

    /**
     * The returned array includes the 2-byte prefix, i + 2 bytes in all.
     */
    public final byte[] readBytes()
    {
        int i = readShortAt(buffer, position);
        byte abyte0[] = new byte[i + 2];
        if(position + i + 2 > buffer.length)
        {
            return null;
        } else
        {
            System.arraycopy(buffer, position, abyte0, 0, i + 2);
            position += i + 2;
            return abyte0;
        }
    }

    /**
     * The first byte is sign-extended, so FF FF FF FE reads as -2. The short-buffer result -1 is
     * indistinguishable from a stored -1.
     */
    public final int readInt()
    {
        if(position + 4 > buffer.length)
        {
            return -1;
        }
        int i = buffer[position];
        for(int j = 1; j < 4; j++)
        {
            i = i << 8 | buffer[position + j] & 0xff;
        }

        position += 4;
        return i;
    }

    public final long readLong()
    {
        if(position + 8 > buffer.length)
        {
            return -1L;
        }
        long l = buffer[position];
        for(int i = 1; i < 8; i++)
        {
            l = l << 8L | (long)(buffer[position + i] & 0xff);
        }

        position += 8;
        return l;
    }

    public final byte readByte()
    {
        if(position + 1 > buffer.length)
        {
            return -1;
        } else
        {
            return buffer[position++];
        }
    }

    /**
     * The length is the UTF-8 byte count and must fit in 16 bits. For example, "é" is written as
     * 00 02 C3 A9.
     */
    public final boolean writeString(String s)
    {
        if(s == null)
        {
            s = "";
        }
        try
        {
            byte abyte0[] = s.getBytes("UTF-8");
            output.write((byte)(abyte0.length >> 8));
            output.write((byte)abyte0.length);
            output.write(abyte0, 0, abyte0.length);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Expects an array that already starts with its length prefix. It writes the prefix plus that
     * many bytes. Null writes two zero bytes.
     */
    public final boolean writeLengthPrefixed(byte abyte0[])
    {
        if(abyte0 == null)
        {
            abyte0 = zeroHeader;
        }
        int i = readShortAt(abyte0, 0) + 2;
        output.write(abyte0, 0, i);
        return true;
    }

    public final boolean writeBytes(byte abyte0[], int i, int j)
    {
        if(abyte0 == null)
        {
            return writeLengthPrefixed(null);
        }
        output.write((byte)(j >> 8));
        output.write((byte)j);
        output.write(abyte0, i, j);
        return true;
    }

    public final boolean writeLong(long l)
    {
        for(int i = 56; i >= 0; i -= 8)
        {
            output.write((byte)(int)((l >> i) & 255L));
        }

        return true;
    }

    public final boolean writeInt(int i)
    {
        for(int j = 24; j >= 0; j -= 8)
        {
            output.write((byte)(i >> j));
        }

        return true;
    }

    public final boolean writeByte(byte byte0)
    {
        output.write(byte0);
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

    public static boolean deleteStore(String s)
    {
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    /**
     * Unsigned 16-bit big-endian, so 01 02 gives 258. Returns 0 for null or when fewer than two
     * bytes remain at i.
     */
    public static int readShortAt(byte abyte0[], int i)
    {
        if(abyte0 == null)
        {
            return 0;
        }
        if(i + 1 >= abyte0.length)
        {
            return 0;
        } else
        {
            return ((abyte0[i] & 0xff) << 8) + (abyte0[i + 1] & 0xff);
        }
    }

    /**
     * Builds a new array of i + 2 bytes: the prefix, then the first i bytes.
     */
    public static byte[] withLengthPrefix(byte abyte0[], int i)
    {
        if(abyte0 == null)
        {
            return null;
        } else
        {
            byte abyte1[] = new byte[i + 2];
            abyte1[0] = (byte)(i >> 8);
            abyte1[1] = (byte)i;
            System.arraycopy(abyte0, 0, abyte1, 2, i);
            return abyte1;
        }
    }

    /**
     * Shifts the payload to index 0 in place. The array keeps its length, and its tail bytes are
     * left as they were.
     */
    public static void stripLengthPrefix(byte abyte0[])
    {
        if(abyte0 == null)
        {
            return;
        } else
        {
            int i = readShortAt(abyte0, 0);
            System.arraycopy(abyte0, 2, abyte0, 0, i);
            return;
        }
    } 
}
