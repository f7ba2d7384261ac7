/*
 * Stand-in for the phone maker's data codec API, which no Maven registry serves: the value types
 * DataEncoder and DataDecoder carry. 0 is a boolean, 1 to 7 integers, 8 and 9 floats, 10 to 13
 * strings (13 the name of an event), 14 to 16 containers (14 a structure, 15 an array, 16 a list)
 * and 17 a byte array.
 */
package com.nokia.mid.s40.codec;

public class DataType
{
    /**
     * The group of a type: 0 boolean, 1 integer, 2 float, 3 string, 4 container, 5 byte array,
     * -1 none.
     */
    public static int getTypeGroup(int type)
    {
        if (type == 0)
        {
            return 0;
        }
        if (type >= 1 && type <= 7)
        {
            return 1;
        }
        if (type == 8 || type == 9)
        {
            return 2;
        }
        if (type >= 10 && type <= 13)
        {
            return 3;
        }
        if (type >= 14 && type <= 16)
        {
            return 4;
        }
        return type == 17 ? 5 : -1;
    }
}
