package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
* Manages: Status changes
*/
public final class StatusScreen extends BaseScreen {
    private final ChatScreen2 form;
    private final Command selectCommand;
    /**
     * Static, so the last text sent outlives this screen. It is read through getSelectedStatus and
     * cleared through clearSelectedStatus.
     */
    private static String selectedStatus = null;
    private final Command[] commands;
    private final FormItem statusList;
    private final FormItem flagList;
    private final String[] statusLabels;
    private final int[] statusCodes;
    private final IconLabelItem nameInput;
    private int statusIndex;

    public StatusScreen(ImController app, DisplayableSource owner) {
        super(app, owner);
        commands = new Command[]{ChatScreen2.selectCmd};
        statusLabels = ContactList.getOptionLabels();
        statusCodes = NetworkConfig.getTransportOptions();
        form = new ChatScreen2(this);
        if (NetworkConfig.isMsnSelected()) {
            form.reset();
        }
        form.setScrollable(false);
        // Half the canvas height, used as the height of every spacer below.
        int h = StringUtil.getCanvas().getHeight() / 2;
        form.append(FormItem.createLabel(form, MessageResources.getMessage(1102)));

        statusList = FormItem.createTextField(form, MessageResources.getMessage(1025),
                NetworkConfig.getStringSetting((short) 136),
                0, 129);
        form.append(statusList);
        form.append(FormItem.createSpacer(form, h, true));
        form.append(FormItem.createInfoLabel(form, MessageResources.getMessage(18), false, true));
        int ntype = NetworkConfig.getIntSetting((short) 154);
        // onShow indexes both statusCodes and statusLabels with this, so the two arrays must line
        // up by position.
        statusIndex = ImController.indexOf(statusCodes, ntype);
        nameInput = IconLabelItem.create(form, "",
                MainWindow.lookupIcon(ntype),
                form.getContentWidth() + 20,
                true, false);
        form.append(nameInput);
        form.append(FormItem.createSpacer(form, h, true));
        form.append(FormItem.createInfoLabel(form, MessageResources.getMessage(54), false, true));
        if (NetworkConfig.isYahooSelected()) {
            form.append(FormItem.createColoredLabel(form,
                    NetworkConfig.getStringSetting((short) 140), false, true, 0x808080,
                    StringUtil.getLabelFont()));
        } else {
            form.append(FormItem.createColoredLabel(form,
                    NetworkConfig.getStringSetting((short) 101), false, true, 0x808080,
                    StringUtil.getLabelFont()));
        }
        form.append(FormItem.createSpacer(form, h, true));

        int[] flags = {4, 3};
        // Flag 117 adds a box that is checked by default. Unchecking it clears settings 117, 122
        // and 102 when the status is sent.
        if (NetworkConfig.getFlag((short) 117)) {
            flagList = FormItem.createChoice(form, null, 2, new String[]{MessageResources.getMessage(31)}, flags);
            flagList.setChecked(0, true);
            form.append(flagList);
        } else {
            flagList = null;
        }

        selectCommand = form.addCommand(form.createCommand(MessageResources.getMessage(29)));
        form.setDefaultCommand(ChatScreen2.cancelCmd);
    }

    public final void handleCommand(Command command, Item item, ChatScreen2 form) {
        if (command == ChatScreen2.cancelCmd) {
            this.owner.show();
        } else if (command == selectCommand) {
            // An empty status text is ignored and nothing is sent.
            if (!StringUtil.isEmpty(statusList.getText())) {
                selectedStatus = statusList.getText();
                MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1104), null, this));
                if (flagList != null && !flagList.isChecked(0)) {
                    NetworkConfig.setBooleanSetting((short) 117, false);
                    NetworkConfig.setBooleanSetting((short) 122, false);
                    NetworkConfig.setStringSetting((short) 102, "");
                }
                this.app.sendPresence(statusIndex, selectedStatus, true, 800, false);
            }
        } else if (command == ChatScreen2.selectCmd) {
            if (this.form.focused == nameInput) {
                // 800 is the command value onCommit accepts to take the chosen index from this
                // picker.
                this.app.createContactList(this,
                        statusCodes[statusIndex], 800,
                        false, false).show();
            }
        }
    }

    public final void onShow() {
        this.displayed = form;
        short icon = MainWindow.lookupIcon(statusCodes[statusIndex]);
        Image img = StringUtil.getImage(icon);
        if (img != null) {
            img.getWidth();
        }
        // Every show sends presence for the current index with no text.
        this.app.sendPresence(statusIndex, null, false, 0, false);
        String text = statusLabels[statusIndex];
        boolean bold = NetworkConfig.isAimSelected();
        nameInput.setText(text, bold);
        nameInput.iconId = icon;
    }

    public final void onCommit(String name, int index, int command, boolean ok) {
        if (ok && command == 800) {
            Log.log("Changed the user status to: " + index);
            statusIndex = index;
        }
        // The screen reopens whether or not a choice was made.
        openScreen();
    }

    public final Command[] getCommands(Item item, ChatScreen2 form) {
        Command[] ret = null;
        // The select command is offered only on the status row.
        if (item == nameInput) {
            ret = commands;
        }
        return ret;
    }

    public final boolean isCancelable() {
        return false;
    }

    public static String getSelectedStatus() {
        return selectedStatus;
    }

    public static void clearSelectedStatus() {
        selectedStatus = null;
    }
}
