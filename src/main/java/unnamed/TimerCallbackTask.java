/*
 * TimerTask that refreshes its held screen each time the timer runs it; clearTarget drops the
 * screen reference.
 */
package unnamed;

import java.util.TimerTask;

final class TimerCallbackTask
extends TimerTask {
    private Screen target;

    // The scheduler argument is not used.
    public TimerCallbackTask(TimerScheduler scheduler, Screen target) {
        this.target = target;
    }

    public final void run() {
        this.target.refresh();
    }

    public final void clearTarget() {
        this.target = null;
    }
}
