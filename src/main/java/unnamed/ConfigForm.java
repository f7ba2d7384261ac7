package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class ConfigForm extends AbstractScreen {

    private MenuScreen screen;
    private ChatItem levelSlider;
    private ChatItem rateSlider;
    private ChatItem modeChoice;
    private ChatItem typeChoice;
    private ChatItem channelChoice;
    private ChatItem contactListField;
    private ChatItem clientIdField;

    public ConfigForm(ImMidlet midlet, ScreenCallback callback) {
        super(midlet, callback);
        screen = new MenuScreen(this);
        screen.addItem(ChatItem.createLabel(screen, Strings.get(20)));
        // Level takes 0 to 255 and rate 0 to 25; both are stored as strings under keys 103 and
        // 104.
        levelSlider = ChatItem.createTextField(screen, Strings.get(35), Config.getString((short) 103), 0, 255);
        rateSlider = ChatItem.createTextField(screen, Strings.get(37), Config.getString((short) 104), 0, 25);

        // Shared by both single-choice groups; the channel group uses the grid array instead.
        int[] buttons = new int[] { 13, 14 };

        int[] grid = new int[] { 4, 3 };
        modeChoice = ChatItem.createChoiceGroup(screen, Strings.get(24), 1, new String[] {
                Strings.get(27), Strings.get(28), Strings.get(29)
        }, buttons);
        // Stored indices are applied unchecked, so a stored value outside 0..2 depends on how
        // setSelected handles it.
        modeChoice.setSelected(Config.getInt((short) 119), true);

        typeChoice = ChatItem.createChoiceGroup(screen, Strings.get(23), 1, new String[] {
                Strings.get(26), Strings.get(25), Strings.get(30)
        }, buttons);
        typeChoice.setSelected(Config.getInt((short) 105), true);

        channelChoice = ChatItem.createChoiceGroup(screen, "CIR channels", 2, new String[] {
                "SMS", "TCP", "UDP", "WAP/SMS", "WAP/UDP"
        }, grid);
        // Stored bit mask: SMS = 0x02, TCP = 0x01, UDP = 0x04, WAP/SMS = 0x08, WAP/UDP = 0x10
        int channels = Config.getInt((short) 121);
        // Checkbox order differs from bit order: index 0 (SMS) maps to 0x02 and index 1 (TCP) to
        // 0x01, so the two lists must be kept in step when either changes.
        channelChoice.setSelected(0, (channels & 0x02) != 0);
        channelChoice.setSelected(1, (channels & 0x01) != 0);
        channelChoice.setSelected(2, (channels & 0x04) != 0);
        channelChoice.setSelected(3, (channels & 0x08) != 0);
        channelChoice.setSelected(4, (channels & 0x10) != 0);

        // Items are added after all are built, so on-screen order follows these calls, not
        // creation order.
        screen.addItem(levelSlider);
        screen.addItem(rateSlider);
        screen.addItem(modeChoice);
        screen.addItem(typeChoice);
        screen.addItem(channelChoice);

        clientIdField = ChatItem.createTextField(screen, "Client ID:", Config.getString((short) 132), 0, 0x40);
        screen.addItem(clientIdField);
        contactListField = ChatItem.createTextField(screen, "Contact list:",
                Config.getString((short) 108), 0, 0x40);
        screen.addItem(contactListField);
        screen.addCommand(MenuScreen.okCommand);
        screen.setBackCommand(MenuScreen.backCommand);
    }

    protected final void build() {
        form = screen;
    }

    /**
     * OK writes every field back to Config and shows a confirmation; any other command only
     * refreshes the callback.
     */
    public final void addCommand(Command cmd, FormItem item, MenuScreen menu) {
        if (cmd == MenuScreen.okCommand) {
            rateSlider.getText();
            int options = 0;
            // Rebuilds the same mask the constructor reads, e.g. SMS plus UDP gives 0x02 | 0x04 =
            // 6.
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
            Config.setString((short) 103, levelSlider.getText());
            Config.setString((short) 104, rateSlider.getText());
            Config.setInt((short) 119, modeChoice.getSelectedIndex());
            Config.setInt((short) 105, typeChoice.getSelectedIndex());
            Config.setInt((short) 121, options);
            Config.setString((short) 108, contactListField.getText());
            Config.setString((short) 132, clientIdField.getText());
            // Runs after all settings are written.
            Config.copyAlertSetting();
            DialogScreen.showMessageSimple(Strings.get(10), AlertType.INFO, callback);
        } else {
            callback.refresh();
        }
    }

    /**
     * Always false for this screen.
     */
    public final boolean isEnabled() {
        return false;
    }

}
