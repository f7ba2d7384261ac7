/*
 * A periodic task for a TimedUpdater. It stops the owner's timer when nothing is pending or flag
 * 155 is set, and still lets each reachable, non-busy session in the owner's slots run
 * checkTimers. If no slot is reachable, it stops the timer.
 */
package unnamed;

import java.util.TimerTask;

final class PollTask
  extends TimerTask
{
    private TimedUpdater owner;

    public PollTask(TimedUpdater updater, TimedUpdater owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        boolean idle = true;
        if ((this.owner.hasNoPending()) || (NetworkConfig.getFlag((short)155))) {
            this.owner.stopTimer();
        }
        for (int i = 0; i < this.owner.slots.length; i++)
        {
            if (this.owner.slots[i] == null) {
                continue;
            }
            if (((ImSessionManager)this.owner.slots[i]).isReachable(null)) {
                idle = false;
            }
            else {
                continue;
            }
            if (!((ImSessionManager)this.owner.slots[i]).isBusy()) {
                ((ImSessionManager)this.owner.slots[i]).checkTimers();
            }
        }
        if (idle) {
            this.owner.stopTimer();
        }
    }
}
