/*
 * Builds a form that edits a text value and a choice from AppConfig.getAvailableStatuses(), then
 * sends the change through the app. The constructor lays out a header, a text field seeded from
 * config string 138, an image row for the current choice and a network label. When config flag 118
 * is set it also adds a ticked checkbox. Picking the row opens a selection form tagged 800,
 * onItemPicked keeps the chosen index, and refresh redraws the row from it. Saving shows a wait
 * screen and calls applyAvailability, and onResponse stores the text and reports success or
 * failure.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ConfigScreen extends BaseScreen {

    private final Command saveCommand;
    private final ItemFactory valueField, toggleField;
    private final ImageTextItem listItem;
    /**
     * Index into icons and labels, which are read in parallel; it starts at the position of config
     * int 7 in icons.
     */
    private int selectedIndex;
    private final MenuScreen form;
    /**
     * Offered only for the image row through getCommands, where handleCommand treats it as the
     * row's open action.
     */
    private final Command commands[] = {MenuScreen.backCommand};
    private final String labels[] = Styles.getLabels();
    private final int icons[] = AppConfig.getAvailableStatuses();

    public ConfigScreen(App dispatcher, EventHandler parentScreen) {
        super(dispatcher, parentScreen);

        this.form = new MenuScreen(this);
        if (AppConfig.isNetworkOne()) this.form.resetIcon();
        this.form.setCenterItems(false);
        int spacing = (AppConfig.getMonospaceTextFont().getHeight() / 2);

        this.form.addItem(ItemFactory.createHeader(this.form, Messages.getString(1099)));
        this.valueField = ItemFactory.createInputField(this.form, Messages.getString(1023), AppConfig.getString((short) 138), 0, 130);
        this.form.addItem(valueField);
        this.form.addItem(ItemFactory.createSpacer(spacing));

        this.form.addItem(ItemFactory.createLabel(this.form, Messages.getString(25), false, true));

        int key = AppConfig.getInt((short) 7);
        this.selectedIndex = App.indexOf(this.icons, key);
        short img = FolderScreen.getStyle(key);
        int width = MenuScreen.getPreferredWidth() + 20;
        this.listItem = ImageTextItem.create(this.form, "", img, width, true);
        this.form.addItem(this.listItem);

        this.form.addItem(ItemFactory.createSpacer(spacing));
        form.addItem(ItemFactory.createLabel(this.form, Messages.getString(57), false, true));
        // The label text comes from config string 140 on the default network and from string 101
        // otherwise.
        if (AppConfig.isDefaultNetwork())
            form.addItem(ItemFactory.createLabel(this.form, AppConfig.getString((short) 140), false, true, 0x808080, FontStyles.boldFont()));
        else
            form.addItem(ItemFactory.createLabel(this.form, AppConfig.getString((short) 101), false, true, 0x808080, FontStyles.boldFont()));
        this.form.addItem(ItemFactory.createSpacer(spacing));

        String caps[] = {Messages.getString(36)};
        int colors[] = {0x00001400, 0x00001300};
        // The checkbox exists only while flag 118 is set and starts ticked, so saving without
        // unticking it keeps the stored settings.
        if (AppConfig.getFlag((short) 118)) {
            this.toggleField = ItemFactory.createChoiceGroup(this.form, null, 2, caps, colors);
            this.toggleField.setSelected(0, true);
            this.form.addItem(this.toggleField);
        } else this.toggleField = null;

        //setup commands
        this.saveCommand = this.form.addCommand(this.form.createCommand(Messages.getString(34)));
        // The menu command is the default, and handleCommand returns to the parent screen on it
        // without saving anything.
        this.form.setDefaultCommand(MenuScreen.menuCommand);

    }

    public final void handleCommand(Command c, BaseItem i, MenuScreen s) {

        if (c == MenuScreen.menuCommand) {
            this.parentScreen.goBack();
        } else if (c == this.saveCommand) { //settings saved
            String status = this.valueField.getText();
            int id = this.selectedIndex;
            // The wait screen goes up before the request is made; onResponse ends the exchange
            // with an alert.
            DisplayHost.show(Dialog.createWaitScreen(null, Messages.getString(1101), null, this));

            // option unticked: clear the related stored settings
            if (this.toggleField != null && !this.toggleField.isSelected(0)) {
                AppConfig.setFlag((short) 118, false);
                AppConfig.setFlag((short) 124, false);
                AppConfig.setString((short) 102, "");
            }
            // The true flag, this screen and code 800 set this send apart from the call in
            // refresh, which passes false, null and 0.
            this.app.applyAvailability(id, status, true, this, 800);
        } else if (c == MenuScreen.backCommand) {
            // Acts only on the image row: it opens a selection form for the current icon id,
            // tagged 800, and calls onTimeout on it at once.
            if (this.form.selectedItem == this.listItem) {
                int id = this.icons[this.selectedIndex];
                MenuScreen m = this.app.createSelectionForm(this, id, 800, false, false);
                m.onTimeout();
            }
        }
    }

    /**
     * Points currentScreen at the form, reapplies the current index without a callback, and
     * updates the row's text and icon from labels and icons at selectedIndex.
     */
    public final void refresh() {
        this.currentScreen = this.form;
        short id = FolderScreen.getStyle(this.icons[this.selectedIndex]);
        Image img = IconText.getIcon(id);
        if (img != null) img.getWidth();
        this.app.applyAvailability(selectedIndex, null, false, null, 0);
        String txt = this.labels[this.selectedIndex];
        boolean hl = AppConfig.isSpecialNetwork();
        // On special networks the text is passed as highlighted, which makes ImageTextItem draw it
        // as given rather than truncated.
        this.listItem.setText(txt, hl);
        this.listItem.imageId = id;
    }

    public final void onItemPicked(String str, int anchor, int secondary, boolean ok) {
        // Only a confirmed pick tagged 800, the tag used when the selection form was opened,
        // changes the index; every pick then returns through goBack.
        if (ok && secondary == 800) this.selectedIndex = anchor;
        goBack();
    }

    public final Command[] getCommands(BaseItem i, MenuScreen g) {
        if (i == this.listItem) return this.commands;
        return null;
    }

    public final void onResponse(int code, String url, Callback t, Object context) throws Exception {
        Element msg = (Element) t;
        // Fails when the code is non-zero or the response's first string is not a success code.
        // Only on success is the field text stored under key 138, the key the field was seeded
        // from, so the next open shows it.
        if (code != 0 || !AppConfig.isSuccessCode(msg.getFirstString())) {
            Dialog.showAlert(Messages.getString(1102), AlertType.ERROR, this.parentScreen);
        } else {
            AppConfig.setString((short) 138, this.valueField.getText());
            if (this.parentScreen instanceof FolderScreen)
                ((FolderScreen) this.parentScreen).refreshHeader();
            Dialog.showAlert(Messages.getString(1100), AlertType.CONFIRMATION, this.parentScreen);
        }
    }

}
