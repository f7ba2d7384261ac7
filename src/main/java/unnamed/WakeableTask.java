package unnamed;

/**
 * A Runnable that can wait with a timeout and be woken up by a signal.
 */
public abstract class WakeableTask implements Runnable {
	public WakeableTask(int threadPause) {
		timeout = threadPause;
	}

	/**
	 * Sets the signaled flag and wakes a waiting thread.
	 */
	public final void signal() {
		signaled = true;
		notifyWaiters();
	}

	public final synchronized void notifyWaiters() {
		// May wake up other threads
		notify();
	}

	public final synchronized void waitFor(int timeout) {
		try {
			if (timeout <= 0) {
				wait();
			} else {
				wait(timeout);
			}
		} catch (InterruptedException ie) {
		}
	}

	public int timeout;
	/** Flags whether the task should execute ASAP. */
	public boolean signaled = false;

	public long lastRun = 0;
}
