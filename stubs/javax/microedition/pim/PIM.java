/*
 * Stand-in for the phone's Personal Information Management API (JSR-75 PIM), which no Maven
 * registry serves: the emulated phone has one contact list, and it is empty.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM
{
    public static final int CONTACT_LIST = 1;

    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM()
    {
    }

    public static PIM getInstance()
    {
        if (instance == null)
        {
            instance = new PhonePIM();
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;

    /**
     * The phone's only store: one contact list without items.
     */
    private static final class PhonePIM extends PIM
    {
        public String[] listPIMLists(int pimListType)
        {
            if (pimListType == CONTACT_LIST)
            {
                return new String[] { "Contacts" };
            }
            return new String[0];
        }

        public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException
        {
            if (pimListType != CONTACT_LIST)
            {
                throw new PIMException("no such list");
            }
            return new EmptyContactList();
        }
    }

    private static final class EmptyContactList implements ContactList
    {
        public Enumeration items() throws PIMException
        {
            return new Vector().elements();
        }

        public boolean isSupportedField(int field)
        {
            return field == Contact.EMAIL || field == Contact.FORMATTED_NAME || field == Contact.NAME
                    || field == Contact.TEL;
        }

        public int[] getSupportedAttributes(int field)
        {
            return new int[0];
        }

        public String getAttributeLabel(int attribute)
        {
            return "";
        }

        public void close()
        {
        }
    }
}
