/*
 * Connection settings form opened from the login form: the server address (setting 103) of the
 * selected network.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * OK stores the address, with the "http://" scheme added when it is missing, and returns to the
 * login form. Back returns without storing.
 */
public final class HelpForm extends ScreenBase {
    private MenuScreen menu;
    private ItemFactory addressField;

    public HelpForm(ImMidlet host, ScreenCallback callback) {
        super(host, callback);
    }

    protected final void build() {
        menu = new MenuScreen(this);
        menu.setCenterRows(false);
        menu.clearBackgroundImage();

        menu.addItem(ItemFactory.createLabel(menu, Strings.getString(11), false, false));

        addressField = ItemFactory.createTextField(menu, "", NetworkConfig.getStringSetting((short) 103),
                TextField.URL, 255);
        menu.addItem(addressField);
        menu.setFocusedItem(addressField);

        menu.addCommand(MenuScreen.okCommand);
        menu.setBackCommand(MenuScreen.returnCommand);

        form = menu;
    }

    public final void addCommand(Command command, FormItem item, MenuScreen source) {
        if (command == MenuScreen.okCommand) {
            String address = addressField.getText().trim();
            if (!ChatTextUtil.isEmpty(address)) {
                if (!address.toLowerCase().startsWith("http://")) {
                    address = "http://" + address;
                }
                NetworkConfig.setStringSetting((short) 103, address);
                NetworkConfig.saveSettings();
            }
        }
        callback.refresh();
    }
}
