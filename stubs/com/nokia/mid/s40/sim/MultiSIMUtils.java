/*
 * Stand-in for the dual-SIM helper of Nokia Series 40 phones, which no Maven registry serves: the
 * active SIM slot, read from the system property com.nokia.multisim.activeslot (1 when unset) and
 * changed by setActiveSIMSlot for the rest of the run.
 */
package com.nokia.mid.s40.sim;

public final class MultiSIMUtils {
    private static int activeSlot = -1;

    private MultiSIMUtils() {
    }

    /** The active slot (1 or 2; 0 when none is chosen yet) for the given service type. */
    public static int getActiveSIMSlot(int type) {
        if (activeSlot == -1) {
            try {
                activeSlot = Integer.parseInt(System.getProperty("com.nokia.multisim.activeslot", "1").trim());
            } catch (NumberFormatException e) {
                activeSlot = 1;
            }
        }
        return activeSlot;
    }

    /** Makes slot the active one; 99 asks the phone to pick its default slot (slot 1 here). */
    public static void setActiveSIMSlot(int slot, int type, boolean persist) {
        activeSlot = slot == 99 ? 1 : slot;
    }
}
