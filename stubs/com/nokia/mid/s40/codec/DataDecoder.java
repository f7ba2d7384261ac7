/*
 * Stand-in for the phone maker's data codec API, which no Maven registry serves: reads a message
 * from one of the phone's local services, in the wire form DataEncoder writes. Every getter takes
 * the next record only when it is of the kind and type asked for; otherwise it throws IOException
 * and leaves the record to be read again (so a reader finds the end of a list by a failing
 * getStart).
 */
package com.nokia.mid.s40.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DataDecoder
{
    private final DataInputStream in;
    private int kind;
    private int type;
    private String name;
    private Object value;
    private boolean peeked;

    /**
     * Reads the length bytes of data from offset; codec names the wire form ("Conv-BEB").
     */
    public DataDecoder(String codec, byte[] data, int offset, int length)
    {
        in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    private boolean peek() throws IOException
    {
        if (peeked)
        {
            return true;
        }
        if (in.available() <= 0)
        {
            return false;
        }
        kind = in.readUnsignedByte();
        type = in.readUnsignedByte();
        name = in.readUTF();
        value = null;
        if (kind == DataEncoder.VALUE)
        {
            switch (DataType.getTypeGroup(type))
            {
                case 0:
                    value = in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
                    break;
                case 1:
                    value = new Long(in.readLong());
                    break;
                case 2:
                    value = new Double(in.readDouble());
                    break;
                case 3:
                case 5:
                    byte[] raw = new byte[in.readInt()];
                    in.readFully(raw);
                    value = type == 17 ? (Object) raw : new String(raw, "UTF-8");
                    break;
                default:
                    throw new IOException("bad value type " + type);
            }
        }
        else if (kind != DataEncoder.START && kind != DataEncoder.END)
        {
            throw new IOException("bad record " + kind);
        }
        peeked = true;
        return true;
    }

    private Object take(int wantKind, int wantType) throws IOException
    {
        if (!peek())
        {
            throw new IOException("end of data");
        }
        if (kind != wantKind || type != wantType)
        {
            throw new IOException("expected " + wantKind + "/" + wantType + ", found " + kind + "/" + type);
        }
        peeked = false;
        return value;
    }

    public void getStart(int type) throws IOException
    {
        take(DataEncoder.START, type);
    }

    public void getEnd(int type) throws IOException
    {
        take(DataEncoder.END, type);
    }

    public String getString(int type) throws IOException
    {
        return (String) take(DataEncoder.VALUE, type);
    }

    public long getInteger(int type) throws IOException
    {
        return ((Long) take(DataEncoder.VALUE, type)).longValue();
    }

    public double getFloat(int type) throws IOException
    {
        return ((Double) take(DataEncoder.VALUE, type)).doubleValue();
    }

    public boolean getBoolean() throws IOException
    {
        return ((Boolean) take(DataEncoder.VALUE, 0)).booleanValue();
    }

    public byte[] getByteArray() throws IOException
    {
        return (byte[]) take(DataEncoder.VALUE, 17);
    }

    /**
     * The name of the next record, which stays unread.
     */
    public String getName() throws IOException
    {
        if (!peek())
        {
            throw new IOException("end of data");
        }
        return name;
    }

    /**
     * The type of the next record, which stays unread.
     */
    public int getType() throws IOException
    {
        if (!peek())
        {
            throw new IOException("end of data");
        }
        return type;
    }

    /**
     * Whether the container being read has a record left before its end.
     */
    public boolean listHasMoreItems() throws IOException
    {
        return peek() && kind != DataEncoder.END;
    }
}
