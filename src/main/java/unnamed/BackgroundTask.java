/*
 * Runnable that runs dual-SIM handling on the account manager, then clears the chat notifier's
 * content, printing any exception.
 */
package unnamed;

final class BackgroundTask implements Runnable {

    BackgroundTask(SessionManager controller) {
	}

    public final void run() {
        try {
            DualSimAccountManager.getInstance().HandleDualSIMCard();
            ChatController.getInstance().notifier.clearContent();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
