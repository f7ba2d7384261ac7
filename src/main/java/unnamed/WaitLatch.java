/*
 * Gives Runnable subclasses a monitor to block on. signal sets signaled and wakes one waiting
 * thread; await waits up to t milliseconds, or with no limit when t is zero or less, and returns
 * on interrupt.
 */
package unnamed;

public abstract class WaitLatch implements Runnable {
    public int timeout;
    public boolean signaled = false;
    public long timestamp;

    public WaitLatch(int timeout) {
        timestamp = 0L;
        this.timeout = timeout;
    }

    public final void signal() {
        signaled = true;
        wake();
    }

    public final synchronized void wake() {
        notify();
    }

    public final synchronized void await(int t) {
        try {
            if (t > 0) {
                wait(t);
                return;
            }
            wait();
            return;
        } catch (InterruptedException ignored) {
            return;
        }
    }
}
