/*
 * Stand-in for the phone's Personal Information Management API (JSR-75 PIM): an opened list.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList
{
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int[] getSupportedAttributes(int field);

    String getAttributeLabel(int attribute);

    void close() throws PIMException;
}
