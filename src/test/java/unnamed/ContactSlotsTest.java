package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A name matches a slot that holds it while that slot's state is still unset. */
public class ContactSlotsTest
{
    @Test
    public void nameInAnotherSlotThanTheSelected()
    {
        ContactSlots slots = new ContactSlots(null, 3);
        slots.slotAt(1).userId = "bob";
        assertTrue(slots.matchesName("Bob"));
    }
}
