/*
 * Runs a receive loop for an SmsSyncClient: while the client is listening and stop() has not been
 * called, it waits whenever pending is zero, and otherwise decrements pending and calls
 * runReceive; stop() sets the flag and wakes the waiting thread.
 */
package unnamed;

public final class IClosure implements Runnable {
    private int pending;
    private boolean stopped;
    private SmsSyncClient client;

    public final void run() {
        while (SmsSyncClient.isSmsListening(this.client) && !this.stopped) {
            synchronized (this) {
                if (this.pending == 0) {
                    try {
                        wait();
                    } catch (Exception ex) {
                        continue;
                    }
                }
            }
            if (SmsSyncClient.isSmsListening(this.client) && !this.stopped) {
                this.pending--;
                SmsSyncClient.runReceive(this.client);
            }
        }
    }

    public final synchronized void stop() {
        this.stopped = true;
        notify();
    }
}
