/*
 * Holds two slots for session managers and a request dispatcher that is created and started at
 * construction. hasNoPending is true when no filled slot reports itself reachable. startTimer and
 * stopTimer manage a single repeating PollTask, and a start call while a timer is already running
 * is ignored.
 */
package unnamed;

import java.util.Timer;

public final class TimedUpdater {
	/**
	 * Each entry must be null or an ImSessionManager, because hasNoPending casts every filled
	 * slot.
	 */
	public Object[] slots = new Object[2];

	private Timer timer = null;

	private final RequestDispatcher scheduler;

	public TimedUpdater() {
		scheduler = RequestDispatcher.getInstance(this);
		scheduler.start();
	}

	public final void startScheduler() {
		scheduler.reset(true);
	}

	public final boolean hasNoPending() {
		for (int loop = 0; loop < slots.length; loop++) {
			if (slots[loop] == null)
				continue;
			if (((ImSessionManager) slots[loop]).isReachable((String) null))
				return false;
		}

		return true;
	}

	public final synchronized void startTimer(int ms) {
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new PollTask(this, this), ms, ms);
		}
	}

	public final synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public final RequestDispatcher getScheduler() {
		return scheduler;
	}
}
