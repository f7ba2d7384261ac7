/*
 * Groups a fixed number of Credentials slots under one Account and keeps a presence value and a
 * sequence number beside them. Slots are created lazily by slotAt, so the array can hold nulls
 * until each index is touched. setPresence writes through to the account before caching the value.
 * The query methods scan every slot's userId: hasAnyText and matchesName skip null slots, while
 * allEmpty creates them.
 */
package unnamed;

public final class ContactSlots
{
    private Account buddy;
    /**
     * Static and overwritten by every constructor call, so it holds the slot count of the last
     * instance built. Each instance's own count is slots.length.
     */
    private static int maxSlots = 5;
    private int presence;
    public Credentials slots[];
    private int sequence;

    public ContactSlots(Account account, int slotCount)
    {
        presence = 0;
        // Stays -1 until setSequence is called.
        sequence = -1;
        buddy = account;
        maxSlots = slotCount;
        slots = new Credentials[maxSlots];
    }

    public final Account getBuddy()
    {
        return buddy;
    }

    public final int getPresence()
    {
        return presence;
    }

    public final void setPresence(int i)
    {
        buddy.setPresence(i);
        presence = i;
    }

    /**
     * Returns true at the first non-null slot whose userId MiscUtil.isEmptyText rejects. Null
     * slots are skipped and not created here.
     */
    public final boolean hasAnyText()
    {
        for(int i = 0; i < slots.length; i++)
        {
            if(slots[i] == null)
            {
                continue;
            }
            Credentials slot = slots[i];
            if(MiscUtil.isEmptyText(slot.userId))
            {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * Fills an empty index with a new Credentials bound to this group, so later calls return that
     * same object. An index outside 0 to slots.length-1 throws ArrayIndexOutOfBoundsException.
     */
    public final Credentials slotAt(int i)
    {
        if(slots[i] != null)
        {
            return slots[i];
        } else
        {
            slots[i] = new Credentials(this);
            return slots[i];
        }
    }

    public final int getSequence()
    {
        return sequence;
    }

    public final void setSequence(int i)
    {
        sequence = i;
    }

    /**
     * A name match counts only when the matching slot has state -1.
     */
    public final boolean matchesName(String name)
    {
        for(int i = 0; i < slots.length; i++)
        {
            boolean matches = false;
            if(slots[i] != null)
            {
                Credentials slot = slots[i];
                if(slot.userId != null)
                {
                    matches = MiscUtil.matchesText(slot.userId.trim(), name);
                }
            }
            if(!matches)
            {
                continue;
            }
            if(slots[i].getState() == -1)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Requires every slot to be non-null, since slot.userId is read without a check. A null userId
     * becomes "", so the result contains no nulls.
     */
    public final String[] slotTexts()
    {
        String texts[] = new String[slots.length];
        for(int i = 0; i < slots.length; i++)
        {
            Credentials slot = slots[i];
            if(slot.userId != null)
            {
                texts[i] = slot.userId;
            } else
            {
                texts[i] = "";
            }
        }

        return texts;
    }

    /**
     * Goes through slotAt, so every missing slot is created as a side effect before its userId is
     * checked.
     */
    public final boolean allEmpty()
    {
        boolean empty = true;
        for(int i = 0; i < slots.length; i++)
        {
            String userId = "";
            if(slotAt(i) != null)
            {
                Credentials slot = slotAt(i);
                userId = slot.userId;
            }
            if(MiscUtil.isEmptyText(userId))
            {
                continue;
            }
            empty = false;
            break;
        }

        return empty;
    }
}
