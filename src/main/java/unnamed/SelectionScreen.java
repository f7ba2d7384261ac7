package unnamed;

import com.oz.mobile.libraries.application.AppContext;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class SelectionScreen
extends AbstractScreen {
    private static String pendingInput = null;
    private final MenuScreen menu;
    private final FormItem nameField;
    private final FormItem optionField;
    private final Command[] screenCommands = {MenuScreen.SELECT_COMMAND};
    private final String[] itemNames = RecordCache.getItemNames();
    private final int[] itemIds = FeatureFlags.getItemIds();
    private final Command confirmCommand;
    private final LabelItem listField;
    private int selectedIndex3;

    public SelectionScreen(ImMidlet app, ScreenCallback parent) {
        super(app, parent);
        String[] optionLabels;
        this.menu = new MenuScreen(this);
        if (FeatureFlags.shouldHideImage()) {
            this.menu.clearImage();
        }
        this.menu.setCentered(false);
        int verticalSpacing = ConnUtil.getMonoFont().getHeight() / 2;
        this.menu.addItem(FormItem.createLabel(this.menu, StringTable.get(1110)));
        this.nameField = FormItem.createTextField(this.menu, StringTable.get(1025), FeatureFlags.getString((short)136), 0, 129);
        this.menu.addItem(this.nameField);
        this.menu.addItem(FormItem.createSpacer(this.menu, verticalSpacing, true));
        this.menu.addItem(FormItem.createText(this.menu, StringTable.get(34), false, true));
        int iconId = FeatureFlags.getInt((short)154);
        this.selectedIndex3 = ImMidlet.indexOf(this.itemIds, iconId);
        this.listField = LabelItem.create(this.menu, "", ContactListScreen.toIconId(iconId), this.menu.getInnerViewWidth() + 20, true, false);
        this.menu.addItem(this.listField);
        this.menu.addItem(FormItem.createSpacer(this.menu, verticalSpacing, true));
        this.menu.addItem(FormItem.createText(this.menu, StringTable.get(71), false, true));
        if (FeatureFlags.hasAlternateHint()) {
            this.menu.addItem(FormItem.createStyledText(this.menu, FeatureFlags.getString((short)140), false, true, 8421504, ConnUtil.getSmallFont()));
        } else {
            this.menu.addItem(FormItem.createStyledText(this.menu, FeatureFlags.getString((short)101), false, true, 8421504, ConnUtil.getSmallFont()));
        }
        this.menu.addItem(FormItem.createSpacer(this.menu, verticalSpacing, true));
        int[] radioColumnWidths = new int[]{'\u0004', '\u0003'};
        if (FeatureFlags.getBoolean((short)117)) {
            optionLabels = new String[]{StringTable.get(48)};
            this.optionField = FormItem.createChoiceGroup(this.menu, null, 2, (String[])optionLabels, radioColumnWidths);
            this.optionField.setSelected(0, true);
            this.menu.addItem(this.optionField);
        } else {
            this.optionField = null;
        }
        this.confirmCommand = this.menu.addCommand(this.menu.createCommand(StringTable.get(46)));
        this.menu.setBackCommand(MenuScreen.BACK_COMMAND);
    }

    public final void addCommand(Command command, MenuItem tappedItem, MenuScreen source) {
        if (command == MenuScreen.BACK_COMMAND) {
            this.parent.refresh();
            return;
        }
        if (command == this.confirmCommand) {
            if (ConnUtil.isEmpty(this.nameField.getText())) return;
            pendingInput = this.nameField.getText();
            AppContext.display.show((Screen) DialogScreen.createScreen(null, StringTable.get(1112), null, this));
            if (this.optionField != null && !this.optionField.isSelected(0)) {
                FeatureFlags.setBoolean((short)117, false);
                FeatureFlags.setBoolean((short)122, false);
                FeatureFlags.setString((short)102, "");
            }
            WorkerThread.enqueue(this.selectedIndex3, pendingInput, true, 800, false);
            return;
        } else if (command == MenuScreen.SELECT_COMMAND && this.menu.getSelectedItem() == this.listField) {
            WorkerThread.createChooser(this, this.itemIds[this.selectedIndex3], 800, false, false).refresh();
            return;
        }
    }

    protected final void build() {
        Image icon;
        this.form = this.menu;
        short selectedContactId = ContactListScreen.toIconId(this.itemIds[this.selectedIndex3]);
        if ((icon = ConnUtil.getIcon(selectedContactId)) != null) {
            icon.getWidth();
        }
        WorkerThread.enqueue(this.selectedIndex3, null, false, 0, false);
        String selectedLabel = this.itemNames[this.selectedIndex3];
        boolean leftAligned = FeatureFlags.isLeftAligned();
        this.listField.setText(selectedLabel, leftAligned);
        this.listField.setIcon(selectedContactId);
    }

    public final void onEvent(String eventName, int iconResId, int typeId, boolean success) {
        if (success && typeId == 800) {
            this.selectedIndex3 = iconResId;
        }
        this.refresh();
    }

    public final Command[] getCommands(MenuItem item, MenuScreen menu) {
        if (item == this.listField) return this.screenCommands;
        return null;
    }

    public final boolean isEnabled() {
        return false;
    }

    public static String getPendingInput() {
        return pendingInput;
    }

    public static void clearPendingInput() {
        pendingInput = null;
    }
}
