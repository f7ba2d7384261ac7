package unnamed;

final class BackgroundTask implements Runnable {

    BackgroundTask(SessionManager controller) {
	}

    public final void run() {
        try {
            DualSimAccountManager.getInstance().syncSimAccounts();
            ChatController.getInstance().notifier.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
