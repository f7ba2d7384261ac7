/*
 * Settings screen that loads stored network settings into text fields and choice groups on a
 * MenuScreen, and writes them back when OK is chosen. The constructor reads each setting by its
 * short key, and build hands the finished screen to the base class as its form. The command
 * handler either saves everything, validates the transport settings and shows an info message, or
 * only asks the callback to refresh. The channel checkboxes are not in the stored mask's bit
 * order, so loading and saving each map every index to its own bit.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class ConfigForm extends ScreenBase {

    private MenuScreen screen;
    private ItemFactory levelSlider;
    private ItemFactory rateSlider;
    private ItemFactory modeChoice;
    private ItemFactory typeChoice;
    private ItemFactory channelChoice;
    private ItemFactory contactListField;
    private ItemFactory clientIdField;

    public ConfigForm(ImMidlet midlet, ScreenCallback callback) {
        super(midlet, callback);
        // Only the label is added here; the other items are created first and added further down,
        // which fixes the on-screen order: label, the two text fields, mode, type, channels,
        // client ID, contact list.
        screen = new MenuScreen(this);
        screen.addItem(ItemFactory.createLabel(screen, Strings.getString(20), false, false));
        levelSlider = ItemFactory.createTextField(screen, Strings.getString(35), NetworkConfig.getStringSetting((short) 103), 0, 255);
        rateSlider = ItemFactory.createTextField(screen, Strings.getString(37), NetworkConfig.getStringSetting((short) 104), 0, 25);

        int[] buttons = new int[] { 13, 14 };

        int[] grid = new int[] { 4, 3 };
        modeChoice = ItemFactory.createChoiceGroup(screen, Strings.getString(24), 1, new String[] {
                Strings.getString(27), Strings.getString(28), Strings.getString(29)
        }, buttons);
        // Preselects the option whose index is the stored value of setting 119; the type group
        // below does the same with setting 105.
        modeChoice.setSelected(NetworkConfig.getIntSetting((short) 119), true);

        typeChoice = ItemFactory.createChoiceGroup(screen, Strings.getString(23), 1, new String[] {
                Strings.getString(26), Strings.getString(25), Strings.getString(30)
        }, buttons);
        typeChoice.setSelected(NetworkConfig.getIntSetting((short) 105), true);

        channelChoice = ItemFactory.createChoiceGroup(screen, "CIR channels", 2, new String[] {
                "SMS", "TCP", "UDP", "WAP/SMS", "WAP/UDP"
        }, grid);
        // Stored bit mask: SMS = 0x02, TCP = 0x01, UDP = 0x04, WAP/SMS = 0x08, WAP/UDP = 0x10
        int channels = NetworkConfig.getIntSetting((short) 121);
        // Unpacks the mask by index; a stored 0x05 checks TCP and UDP and clears the other three.
        channelChoice.setSelected(0, (channels & 0x02) != 0);
        channelChoice.setSelected(1, (channels & 0x01) != 0);
        channelChoice.setSelected(2, (channels & 0x04) != 0);
        channelChoice.setSelected(3, (channels & 0x08) != 0);
        channelChoice.setSelected(4, (channels & 0x10) != 0);

        screen.addItem(levelSlider);
        screen.addItem(rateSlider);
        screen.addItem(modeChoice);
        screen.addItem(typeChoice);
        screen.addItem(channelChoice);

        clientIdField = ItemFactory.createTextField(screen, "Client ID:", NetworkConfig.getStringSetting((short) 132), 0, 0x40);
        screen.addItem(clientIdField);
        contactListField = ItemFactory.createTextField(screen, "Contact list:",
                NetworkConfig.getStringSetting((short) 108), 0, 0x40);
        screen.addItem(contactListField);
        screen.addCommand(MenuScreen.okCommand);
        screen.setBackCommand(MenuScreen.returnCommand);
    }

    protected final void build() {
        // Exposes the screen built in the constructor as the base class's form.
        form = screen;
    }

    public final void addCommand(Command cmd, FormItem item, MenuScreen menu) {
        if (cmd == MenuScreen.okCommand) {
            rateSlider.getText();
            // Rebuilds the mask with the same index-to-bit mapping used when loading; with SMS and
            // WAP/UDP checked it becomes 0x02 | 0x10 = 0x12.
            int options = 0;
            if (channelChoice.isSelected(0)) {
                options |= 2;
            }
            if (channelChoice.isSelected(1)) {
                options |= 1;
            }
            if (channelChoice.isSelected(2)) {
                options |= 4;
            }
            if (channelChoice.isSelected(3)) {
                options |= 8;
            }
            if (channelChoice.isSelected(4)) {
                options |= 0x10;
            }
            // Every value is stored before validateTransportSettings is called.
            NetworkConfig.setStringSetting((short) 103, levelSlider.getText());
            NetworkConfig.setStringSetting((short) 104, rateSlider.getText());
            NetworkConfig.setIntSetting((short) 119, modeChoice.getSelectedIndex());
            NetworkConfig.setIntSetting((short) 105, typeChoice.getSelectedIndex());
            NetworkConfig.setIntSetting((short) 121, options);
            NetworkConfig.setStringSetting((short) 108, contactListField.getText());
            NetworkConfig.setStringSetting((short) 132, clientIdField.getText());
            NetworkConfig.validateTransportSettings();
            PromptScreen.showMessage(Strings.getString(10), AlertType.INFO, callback);
        } else {
            // Any other command, such as the back command, saves nothing.
            callback.refresh();
        }
    }

    public final boolean isEnabled() {
        return false;
    }

}
