/*
 * Runnable that calls the dispatcher's processIncoming once per signal, for as long as the
 * dispatcher is listening and stop has not been called. signal counts pending work and wakes the
 * loop; stop sets a flag and wakes it so it can exit. running is true only while run executes.
 */
package unnamed;

final class WorkerLoop implements Runnable {

    private int pending;
    private boolean stopped;
    public boolean running;
    private final RequestDispatcher owner;

    WorkerLoop(RequestDispatcher owner) {
        this.owner = owner;
        pending = 0;
        stopped = false;
        running = false;
    }

    public final void run() {
        running = true;
        for (; RequestDispatcher.isListening(owner) && !stopped;) {
            synchronized (this) {
                // Waits only when nothing is pending, so signals sent before the wait are not
                // lost; an interrupted wait just restarts the loop check.
                if (pending == 0) {
                    try {
                        wait();
                    } catch (Exception exception) {
                        continue;
                    }
                }
            }
            if (RequestDispatcher.isListening(owner) && !stopped) {
                // Decremented inside the monitor, and only when work is pending, so a
                // wakeup with nothing pending processes nothing.
                synchronized (this) {
                    if (pending == 0) {
                        continue;
                    }
                    pending--;
                }
                // Runs outside the monitor, so callers of signal and stop are not blocked while
                // work is processed.
                owner.processIncoming();
            }
        }
        running = false;
    }

    public final synchronized void signal() {
        pending++;
        notify();
    }

    public final synchronized void stop() {
        stopped = true;
        notify();
    }
}
