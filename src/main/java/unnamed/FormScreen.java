/*
 * Lists the stored forms whose store keys start with the prefix held in Settings value 106
 * followed by an underscore. Names are shown sorted, with commands to open, rename or delete the
 * focused one. onShow rebuilds the list each time. onCommand records the focused name and either
 * navigates or opens a TextScreen dialog. Dialog outcomes come back to onDialogResult, where
 * dialog type 0 renames and type 1 deletes, using the same prefix plus underscore key scheme. The
 * static store must be assigned before the screen is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class FormScreen extends BaseScreen {
    /**
     * The same object as content, kept under its concrete type.
     */
    private ItemListScreen form;
    /**
     * True when no matching entries were found. It hides the commands and makes OK and select just
     * redisplay the screen.
     */
    private boolean empty = false;
    private boolean loaded = false;
    private Command okCommand;
    private Command editCommand;
    private Command deleteCommand;
    /**
     * Captured in onCommand and read back in onDialogResult to rebuild the key of the form being
     * renamed or deleted.
     */
    private String selectedName;

    public static RecordStoreCache store;
    public Object[] args;

    public FormScreen(Object[] navState) {
        super(ImMidlet.display, null);
        this.navigator = this;
        // navState[1] must be an Object array. It is passed to showScreen to leave this screen.
        this.args = (Object[])(Object[]) navState[1];
    }

    /**
     * Replaces content on every call, so each onShow starts from an empty list.
     */
    private void buildForm() {
        this.content = new ItemListScreen(this);
        this.form = (ItemListScreen) this.content;
        this.form.appendItem(BaseItem.createTitle(this.form, Localizer.getString(1077)));
        this.form.appendItem(ItemListScreen.cmdHelp);

        // count stored entries whose key prefix matches this application's prefix
        int formCount = 0;
        String[] keys;
        // The first pass only counts keys with a matching prefix, so the empty case can return
        // before any names are collected.
        if ((keys = FormScreen.store.listKeys()).length > 0) {
            int prefixIdx = 0;
            Object unused = null;

            for (int i = 0; i < keys.length; i++) {
                int idx;
                if ((idx = keys[i].indexOf("_")) > -1) {
                    String prefix = keys[i].substring(0, idx);
                    if (prefix.equals(Settings.getValue((short) 106))) {
                        formCount++;
                    }
                }
            }
        }

        // Returns before the commands are created, so with no forms okCommand and the others can
        // still be null.
        if (formCount == 0) {
            this.form.setPressed(true);
            this.empty = true;
            this.form.appendItem(BaseItem.createText(this.form,
                Localizer.getString(51), false, false));
            return;
        }

        // Only the first underscore splits the key, so a name may itself contain underscores. For
        // example, with prefix "abc" the key "abc_my_trip" lists as "my_trip".
        Vector formNames = new Vector(keys.length);
        for (int i = 0; i < keys.length; i++) {
            int idx;
            if ((idx = keys[i].indexOf("_")) > -1) {
                String prefix = keys[i].substring(0, idx);
                if (prefix.equals(Settings.getValue((short) 106))) {
                    formNames.addElement(keys[i].substring(idx + 1));
                }
            }
        }

        int count = formNames.size();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = (String) formNames.elementAt(i);
        }

        // Entries are appended in the order given by the sorted index array, while names keeps the
        // store's order.
        int[] sortOrder = Misc.sortedIndices(names, false);
        this.form.setPressed(false);
        for (int i = 0; sortOrder.length > i; i++) {
            this.form.appendItem(BaseItem.createEntry(this.form, names[sortOrder[i]]));
        }

        // Commands are created once and reused by later rebuilds.
        if (this.okCommand == null) {
            this.okCommand = this.form.createCommand(Localizer.getString(42),
                Localizer.getString(223));
            this.editCommand = this.form.createCommand(Localizer.getString(257),
                Localizer.getString(47));
            this.deleteCommand = this.form.createCommand(Localizer.getString(1144),
                Localizer.getString(1075));
        }
    }

    public final void onCommand(Command cmd, Item focusedItem, ItemListScreen list) {
        Item currentItem;
        // With no focus, or when the list only shows the empty message, no name is selected.
        if ((currentItem = this.form.focusItem) != null && !this.empty) {
            this.selectedName = ((BaseItem) currentItem).getValue();
        } else {
            this.selectedName = null;
        }

        // The confirmation text is formatted with the selected name; the deletion itself happens
        // only when the dialog reports back to onDialogResult.
        if (cmd == this.deleteCommand) {
            String[] params = new String[]{this.selectedName};
            TextScreen confirm;
            (confirm = new TextScreen(this.display, this)).prepareDialog(null,
                Localizer.getFormattedString(1072, params), false, null, 1, false);
            confirm.show();
            return;
        }

        // Any command other than OK, select, edit or delete leaves the screen through the
        // navigation state stored in args.
        if (cmd != this.okCommand && cmd != List.SELECT_COMMAND) {
            if (cmd == this.editCommand) {
                this.selectedName = ((BaseItem) this.form.focusItem).getValue();
                TextScreen rename;
                (rename = new TextScreen(this.display, this)).showFormFields(
                    Localizer.getString(1070), "",
                    this.selectedName, Localizer.getString(41), 0, 30,
                    false, null, 0, false, true, Localizer.getString(36));
                rename.show();
                return;
            }
            MidletApp.app.showScreen(this.args);
            return;
        }

        // Any exception while building or showing the next screen is caught and discarded, leaving
        // this screen in place.
        try {
            if (this.empty) {
                this.navigator.show();
                return;
            }

            // Rebuilt the same way buildForm splits keys: the prefix, an underscore, then the
            // name.
            String formId = new StringBuffer(Settings.getValue((short) 106))
                .append("_").append(this.selectedName).toString();
            MidletApp.app.showScreen(MidletApp.buildState(formId,
                this.selectedName, true, false, false,
                MidletApp.stateOf(this)));
        } catch (Exception ex) {
        }
    }

    public final void onShow() {
        this.buildForm();
    }

    public final void onDialogResult(String result, int choice, int dialogType, boolean confirmed) {
        String formId = new StringBuffer(Settings.getValue((short) 106))
            .append("_").append(this.selectedName).toString();

        // A rename to a key that already exists shows an error and leaves the store untouched. A
        // cancelled dialog or a null result falls through to redisplaying this screen.
        if (dialogType == 0) {
            if (confirmed && result != null) {
                String newId = new StringBuffer(Settings.getValue((short) 106))
                    .append("_").append(result).toString();

                if (FormScreen.store.contains(newId)) {
                    TextScreen.showAlert(null,
                        Localizer.getString(1076), AlertType.ERROR, -2, this);
                    return;
                }

                FormScreen.store.rename(formId, newId);
                TextScreen.showMessage(Localizer.getString(1071),
                    AlertType.CONFIRMATION, this);
                return;
            }
        } else if (dialogType == 1 && confirmed) {
            String[] params = new String[]{this.selectedName};
            FormScreen.store.remove(formId);
            TextScreen.showMessage(Localizer.getFormattedString(1073, params),
                AlertType.CONFIRMATION, this);

            String[] keys;
            // Checks every key in the store, not just those with this prefix, so empty is set only
            // when the whole store is empty.
            if ((keys = FormScreen.store.listKeys()).length == 0) {
                this.empty = true;
            }
            return;
        }

        this.show();
    }

    /**
     * No commands while the empty message is shown.
     */
    public final Command[] getCommands(Item focusedItem, ItemListScreen owner) {
        if (!this.empty) {
            return new Command[]{this.okCommand, this.editCommand,
                this.deleteCommand};
        }
        return null;
    }

    public final boolean allowsBack() {
        return false;
    }
}
