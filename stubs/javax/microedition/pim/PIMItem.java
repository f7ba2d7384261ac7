/*
 * Stand-in for the phone's Personal Information Management API (JSR-75 PIM): one entry of a list.
 */
package javax.microedition.pim;

public interface PIMItem
{
    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    void removeValue(int field, int index);

    void commit() throws PIMException;
}
