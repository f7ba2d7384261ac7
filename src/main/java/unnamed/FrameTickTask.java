package unnamed;

import java.util.TimerTask;

/** steps through the host table while the progress view is shown */
final class FrameTickTask extends TimerTask {
	private final ImMidlet owner;

	FrameTickTask(ImMidlet imMidlet) {
		owner = imMidlet;
	}

	public final void run() {
		synchronized (ImMidlet.instance) {
			// The indices advance only while the progress view exists; otherwise the task cancels
			// its own timer and clears it.
			if (ImMidlet.getProgressView(owner) != null) {
				// increase sub-index
				ImMidlet.setHostSlot(owner, (ImMidlet.getHostSlot(owner) + 1)
						% ImMidlet.getHostTable(owner)[ImMidlet.getHostIndex(owner)].length);

				// increase main index
				if (ImMidlet.getHostSlot(owner) == 0)
				{
					// The main index advances only when the slot wraps to 0; both indices stay
					// within the table because of the modulo.
					ImMidlet.setHostIndex(owner, (ImMidlet.getHostIndex(owner) + 1) % ImMidlet.getHostTable(owner).length);
				}

				owner.updateStatus(ImMidlet.getHostTable(owner)[ImMidlet.getHostIndex(owner)][ImMidlet
						.getHostSlot(owner)]);

				// repaint the screen
				ImMidlet.getScreenBuilder(owner).repaint();
			} else
			// nothing to show -- stop the timer
			{
				ImMidlet.getKeepAliveTimer(owner).cancel();
				ImMidlet.clearKeepAliveTimer(owner, null);
			}
		}
	}
}
