/*
 * Builds the status form: an editable status text prefilled from setting 136, a row with the
 * current presence icon and name, the account name from setting 140 on Yahoo or 101 otherwise, and
 * a checkbox when flag 117 is set. The select command saves the text in the static selectedStatus
 * and sends it through host.setPresence with 800. Accept on the presence row opens the host's
 * contact screen, whose result returns through onEvent with command 800 and changes statusIndex.
 * build then refreshes the presence row from statusIndex.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import com.oz.mobile.libraries.application.AppContext;

/**
* Manages: Status changes
*/
public final class StatusScreen extends ScreenBase {
    private final MenuScreen form;
    private final Command selectCommand;
    /**
     * Last status text submitted; it is static, shared by all instances and read via
     * getSelectedStatus until cleared.
     */
    private static String selectedStatus = null;
    private final Command[] commands;
    private final ItemFactory statusList;
    private final ItemFactory flagList;
    private final String[] statusLabels;
    /**
     * statusIndex indexes both this array and statusLabels.
     */
    private final int[] statusCodes;
    private final IconLabelItem nameInput;
    private int statusIndex;

    public StatusScreen(ImMidlet app, ScreenCallback owner) {
        super(app, owner);
        commands = new Command[]{MenuScreen.acceptCommand};
        statusLabels = RecordCache.getCategoryNames();
        statusCodes = NetworkConfig.getTransportOptions();
        form = new MenuScreen(this);
        if (NetworkConfig.isMsnSelected()) {
            form.clearBackgroundImage();
        }
        form.setCenterRows(false);
        // Half the canvas height, given to each createCounter item between sections.
        int h = DisplayManager.getCanvas().getHeight() / 2;
        form.addItem(ItemFactory.createLabel(form, Strings.getString(1102), false, false));

        statusList = ItemFactory.createTextField(form, Strings.getString(1025),
                NetworkConfig.getStringSetting((short) 136),
                0, 129);
        form.addItem(statusList);
        form.addItem(ItemFactory.createCounter(h));
        form.addItem(ItemFactory.createLabel(form, Strings.getString(18), false, true));
        int ntype = NetworkConfig.getIntSetting((short) 154);
        // The start index is the position of the code stored in setting 154 within statusCodes.
        statusIndex = ImMidlet.indexOf(statusCodes, ntype);
        nameInput = IconLabelItem.create(form, "",
                MainWindow.lookupIcon(ntype),
                form.getContentWidth() + 20,
                true, false);
        form.addItem(nameInput);
        form.addItem(ItemFactory.createCounter(h));
        form.addItem(ItemFactory.createLabel(form, Strings.getString(54), false, true));
        if (NetworkConfig.isYahooSelected()) {
            form.addItem(ItemFactory.createStyled(form,
                    NetworkConfig.getStringSetting((short) 140), false, true, 0x808080,
                    ChatTextUtil.getHeavyFont()));
        } else {
            form.addItem(ItemFactory.createStyled(form,
                    NetworkConfig.getStringSetting((short) 101), false, true, 0x808080,
                    ChatTextUtil.getHeavyFont()));
        }
        form.addItem(ItemFactory.createCounter(h));

        int[] flags = {4, 3};
        // The checkbox exists only with flag 117 and starts checked; otherwise flagList is null.
        if (NetworkConfig.getFlag((short) 117)) {
            flagList = ItemFactory.createChoiceGroup(form, null, 2, new String[]{Strings.getString(31)}, flags);
            flagList.setSelected(0, true);
            form.addItem(flagList);
        } else {
            flagList = null;
        }

        selectCommand = form.addCommand(form.createCommand(Strings.getString(29)));
        form.setBackCommand(MenuScreen.exitCommand);
    }

    public final void addCommand(Command command, FormItem item, MenuScreen form) {
        if (command == MenuScreen.exitCommand) {
            this.callback.refresh();
        } else if (command == selectCommand) {
            // An empty status text does nothing. Otherwise the wait form is shown, an unchecked
            // box clears settings 117, 122 and 102, and the presence is sent with the typed text.
            if (!ChatTextUtil.isEmpty(statusList.getText())) {
                selectedStatus = statusList.getText();
                AppContext.engine.showScreen((Screen) PromptScreen.createForm(null, Strings.getString(1104), null, this));
                if (flagList != null && !flagList.isSelected(0)) {
                    NetworkConfig.setBooleanSetting((short) 117, false);
                    NetworkConfig.setBooleanSetting((short) 122, false);
                    NetworkConfig.setStringSetting((short) 102, "");
                }
                this.host.setPresence(statusIndex, selectedStatus, true, 800, false);
            }
        } else if (command == MenuScreen.acceptCommand) {
            // Accept acts only on the presence row, the one item getCommands offers it for.
            if (this.form.getFocusedItem() == nameInput) {
                this.host.buildContactScreen(this,
                        statusCodes[statusIndex], 800,
                        false, false).refresh();
            }
        }
    }

    /**
     * Attaches this form to the base class and calls setPresence with no text. It then shows the
     * label and icon for statusIndex, in bold on AIM.
     */
    protected final void build() {
        super.form = form;
        short icon = MainWindow.lookupIcon(statusCodes[statusIndex]);
        Image img = ChatTextUtil.getIcon(icon);
        if (img != null) {
            img.getWidth();
        }
        this.host.setPresence(statusIndex, null, false, 0, false);
        String text = statusLabels[statusIndex];
        boolean bold = NetworkConfig.isAimSelected();
        nameInput.setText(text, bold);
        nameInput.iconId = icon;
    }

    /**
     * Any outcome refreshes the screen, but only a confirmed result with command 800 changes the
     * index.
     */
    public final void onEvent(String name, int index, int command, boolean ok) {
        if (ok && command == 800) {
            Log.log("Changed the user status to: " + index);
            statusIndex = index;
        }
        refresh();
    }

    public final Command[] getCommands(FormItem item, MenuScreen form) {
        Command[] ret = null;
        if (item == nameInput) {
            ret = commands;
        }
        return ret;
    }

    public final boolean isEnabled() {
        return false;
    }

    public static String getSelectedStatus() {
        return selectedStatus;
    }

    public static void clearSelectedStatus() {
        selectedStatus = null;
    }
}
