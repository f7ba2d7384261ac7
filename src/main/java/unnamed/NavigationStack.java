/*
 * Forwards title, status and entry changes to an optional AccountListScreen and sends navigation
 * requests to ThreadedMidletApp. Each instance method checks manager for null, so calls are
 * ignored until one is set and after reset. Navigation, alerts and going back dispatch only while
 * ThreadedMidletApp.instance.isPausable() is false.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class NavigationStack {
    public AccountListScreen manager;

    /**
     * Drops the manager before shutting down display and message state, then requests garbage
     * collection.
     */
    public final void reset() {
        manager = null;
        DisplayManager.shutdown();
        MessageScreen.clearCurrent();
        StringUtil.setEnabled(false);
        System.gc();
    }

    public final void setTitle(String title) {
        if (this.manager != null) {
            this.manager.setTitle(title);
        }

    }

    public final void setSubtitle(String subtitle) {
        if (this.manager != null) {
            this.manager.setSubtitle(subtitle);
        }
    }

    public final void setStatus(String status) {
        if (this.manager != null) {
            this.manager.setStatus(status);
        }

    }

    public final void showFeedback(String target, String label) {
        String shown = label;
        if (StringUtil.isEmpty(label)) {
            shown = target;
        }

        String[] params = new String[] { shown };
        String message = Messages.get(1091, params);
        this.navigateTo(target, label);
    }

    /**
     * Clears the screen first; a non-empty target is dispatched as a link carrying a ping, an
     * empty one as a ping alone.
     */
    private void navigateTo(String target, String label) {
        this.clearScreen();
        if (!ThreadedMidletApp.instance.isPausable()) {
            if (!StringUtil.isEmpty(target)) {
                ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packLink(target, label, false, false, ThreadedMidletApp.packPing()));
            } else {
                ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packPing());
            }
        }
    }

    /**
     * The alert reports back to MainController.instance2 along with args.
     */
    public static void showAlert(String message, AlertType type, int timeout, Object[] args) {
        if (!ThreadedMidletApp.instance.isPausable()) {
            ThreadedMidletApp.instance.dispatch(
                    ThreadedMidletApp.packSignal(PromptScreen.createDataAlert(null, message, type, timeout, MainController.instance2, args)));
        }
    }

    /**
     * Dispatches a bare ping, the same message navigateTo sends for an empty target.
     */
    public static void goBack() {
        if (!ThreadedMidletApp.instance.isPausable()) {
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packPing());
        }
    }

    public final void clearScreen() {
        if (this.manager != null) {
            this.manager.clearScreen();
        }

    }

    public final void removeEntry(String entry) {
        if (this.manager != null) {
            this.manager.removeEntry(entry);
        }

    }

    public final void setEntries(Vector entries) {
        if (this.manager != null) {
            this.manager.setEntries(entries);
        }

    }
}
