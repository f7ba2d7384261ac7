/*
 * Presents a form that edits two stored settings: a URL field filled from the value stored under
 * the key held in string setting 0 (up to 255 characters) and a client ID field from string
 * setting 132 (up to 64). activate must run before the form becomes the shown view.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class ClientSettingsScreen extends BaseScreen {
    private ItemListScreen form;
    private BaseItem urlField;
    private BaseItem clientIdField;

    public ClientSettingsScreen(final ImMidlet midlet, final ViewHost host) {
        super(midlet, host);
        form = new ItemListScreen(this);
        final String prev = Settings.getString((short) 0);
        form.appendItem(BaseItem.create(form, Localizer.getString(20)));
        urlField = BaseItem.create(form, Localizer.getString(28), Settings.getValue(prev), 0, 255);
        form.appendItem(urlField);

        clientIdField = BaseItem.create(form, "Client ID:", Settings.getString((short) 132), 0, 64);
        form.appendItem(clientIdField);

        form.registerCommand(ItemListScreen.cmdCancel);
        form.setDefaultCommand(ItemListScreen.cmdNext); 
    }

    public final void activate() {
        view = form;
    }

    public final void handleCommand(final Command command, final Item item, final ItemListScreen screen) {
        if (command == ItemListScreen.cmdCancel) {
            final String prev = Settings.getString((short) 0);
            // The URL is written back under the same key the constructor read it from, so both
            // places must use string setting 0. flush persists both edits before the info alert is
            // shown. Any other command just resets the navigator.
            Settings.putValue(urlField.getText(), prev);
            Settings.setString((short) 132, clientIdField.getText());

            Settings.flush();
            Alerts.showAlert(Localizer.getString(10), AlertType.INFO, navigator);
            return;
        }
        navigator.reset();
    }

    public final boolean isFinished() {
        return false;
    }
}
