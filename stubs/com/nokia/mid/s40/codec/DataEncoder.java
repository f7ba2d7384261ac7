/*
 * Stand-in for the phone maker's data codec API, which no Maven registry serves: writes the
 * messages the MIDlet sends to the phone's local services. The stand-in's own wire form: one record
 * per call, a kind byte (1 start, 2 end, 3 value), the type byte, the name in modified UTF-8 and,
 * for a value, the value (boolean byte, 8-byte integer, 8-byte float, or a length-prefixed UTF-8
 * string or byte array). DataDecoder reads it back.
 */
package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataEncoder
{
    static final int START = 1;
    static final int END = 2;
    static final int VALUE = 3;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * codec names the wire form; the stand-in has one ("Conv-BEB").
     */
    public DataEncoder(String codec)
    {
    }

    private void header(int kind, int type, int group, String name)
    {
        if (DataType.getTypeGroup(type) != group)
        {
            throw new IllegalArgumentException("type " + type + " is not of group " + group);
        }
        try
        {
            out.writeByte(kind);
            out.writeByte(type);
            out.writeUTF(name == null ? "" : name);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public void putStart(int type, String name)
    {
        header(START, type, 4, name);
    }

    public void putEnd(int type, String name)
    {
        header(END, type, 4, name);
    }

    public void put(int type, String name, boolean value)
    {
        header(VALUE, type, 0, name);
        try
        {
            out.writeBoolean(value);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public void put(int type, String name, long value)
    {
        header(VALUE, type, 1, name);
        try
        {
            out.writeLong(value);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public void put(int type, String name, String value)
    {
        header(VALUE, type, 3, name);
        try
        {
            byte[] utf = (value == null ? "" : value).getBytes("UTF-8");
            out.writeInt(utf.length);
            out.write(utf);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public void put(int type, String name, byte[] value)
    {
        header(VALUE, type, 5, name);
        try
        {
            out.writeInt(value.length);
            out.write(value);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * The message written so far.
     */
    public byte[] getData()
    {
        return bytes.toByteArray();
    }
}
