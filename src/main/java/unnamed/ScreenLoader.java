/*
 * Thread that syncs all accounts on the chat controller, then loads theme images for its current
 * account.
 */
package unnamed;

final class ScreenLoader extends Thread {

    ScreenLoader(SessionManager controller) {
	}

    public final void run() {
        ChatController controller = ChatController.getInstance();

        controller.syncAllAccounts();
        controller.loadThemeImages(controller.currentAccount);
    }
}
