package unnamed;

/**
 * Callback interface used by screens and dialogs
 * to report user actions.
 */
public interface ScreenCallback
{
    /**
     * Notification from a dialog.
     *
     * @param text entered text, if any
     * @param id dialog specific value
     * @param length dialog type
     * @param validData true if the dialog was confirmed
     */
    void onEvent(String text, int id, int length, boolean validData);

    /**
     * Request to return the screen of this callback.
     */
    Screen getDisplay();

    /**
     * Request to show the view associated
     * with this callback again.
     */
    void refresh();
}
