package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Base of the canvas screens: a subclass builds its Screen into form in build(), refresh() shows
 * it through the engine, and results go back to the callback.
 */
public abstract class ScreenBase implements ScreenCallback, CommandHandler {
    public ImMidlet host;
    public ScreenCallback callback;
    public Screen form;
    public Command okCommand;
    public Command backCommand;
    public int state = 0;

    public ScreenBase(ImMidlet host, ScreenCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    protected abstract void build();

    public void refresh() {
        build();
        host.showScreen(form);
    }

    public Screen getDisplay() {
        build();
        return form;
    }

    public final void showError() {
        PromptScreen.showMessage(Strings.getString(19), AlertType.ERROR, callback);
    }

    public void onEvent(String text, int id, int length, boolean validData) {
    }

    public Command[] getCommands(FormItem item, MenuScreen screen) {
        return null;
    }

    public boolean isEnabled() {
        return false;
    }

    public void removeCommands(FormItem item) {
    }
}
