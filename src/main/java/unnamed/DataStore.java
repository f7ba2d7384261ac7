/*
 * Lists the entries of a shared record store that belong to the configured scope and lets the user
 * open, rename or delete one. Store names have the form scope_name; buildList keeps those whose
 * part before the first underscore equals Config.getString((short) 106) and shows the rest of the
 * name. onCommand turns each command into a dispatch, a text prompt or a confirmation, and onEvent
 * applies the prompt's answer to the store.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class DataStore extends BaseScreen {

    private MenuScreen listScreen;
    private boolean noEntries = false;
    private boolean pending = false;
    private Command selectCommand;
    private Command editCommand;
    private Command infoCommand;
    private String selectedName;
    /**
     * Created by the first buildList and shared by all instances.
     */
    public static RecordStore2 store;
    public Object[] args;

    /**
     * params[1] must be an Object[]; it is dispatched again for any command not handled otherwise,
     * such as back. The screen is its own listener, so prompts return here.
     */
    public DataStore(Object[] params) {
        super(MainController.instance2, null);
        this.listener = this;
        this.args = (Object[]) params[1];
    }

    private void buildList() {
        int count = 0;
        this.scene = new MenuScreen(this);
        this.listScreen = (MenuScreen) this.scene;
        this.listScreen.addItem(FormItem.createStringItem(this.listScreen, Messages.get(1074)));
        this.listScreen.setBackCommand(MenuScreen.cancelCommand);
        if (store == null) {
            store = new RecordStore2("HST", Config.getInt((short) 18), Config.getInt((short) 20), false);
        }

        // Entries are stored under keys of the form <scope>_<name>
        String[] items;
        int scopeEnd;
        String scope;
        // The first pass only counts matches; names a_x, a_y and b_z with scope a give 2. Names
        // split at the first underscore, so a_b_c has scope a and name b_c.
        if ((items = store.listNames()).length > 0) {
            int idx = 0;
            scope = null;

            for (int i = 0; i < items.length; ++i) {
                if ((scopeEnd = items[i].indexOf("_")) > -1 && (scope = items[i].substring(0, scopeEnd)).equals(Config.getString((short) 106))) {
                    ++count;
                }
            }
        }

        if (count == 0) {
            this.listScreen.setAutoLayout(true);
            this.noEntries = true;
            this.listScreen.addItem(FormItem.createPlainText(this.listScreen, Messages.get(42), false, false));
        } else {
            // The second pass collects the names, which are then shown in the order
            // StringUtil.sortIndexes returns.
            Vector names = new Vector(items.length);

            for (int i = 0; i < items.length; ++i) {
                if ((scopeEnd = items[i].indexOf("_")) > -1 && (scope = items[i].substring(0, scopeEnd)).equals(Config.getString((short) 106))) {
                    String name = items[i].substring(scopeEnd + 1);
                    names.addElement(name);
                }
            }

            String[] nameList = new String[names.size()];

            for (int i = 0; i < nameList.length; ++i) {
                nameList[i] = (String) names.elementAt(i);
            }

            int[] order = StringUtil.sortIndexes(nameList, true);
            this.listScreen.setAutoLayout(false);

            for (int i = 0; order.length > i; ++i) {
                this.listScreen.addItem(FormItem.createCycleItemDefault(this.listScreen, nameList[order[i]]));
            }

            // Commands are added only on the first build.
            if (this.selectCommand == null) {
                this.selectCommand = this.listScreen.addBackResourceCommand(34);
                this.editCommand = this.listScreen.addBackResourceCommand(38);
                this.infoCommand = this.listScreen.addBackResourceCommand(1072);
            }

        }
    }

    /**
     * The focused entry's text names the target of every command; with no entries it is null.
     */
    public final void onCommand(Command command, Widget item, MenuScreen screen) {
        Widget focused;
        if ((focused = this.listScreen.focusedItem) != null && !this.noEntries) {
            this.selectedName = ((FormItem) focused).getText();
        } else {
            this.selectedName = null;
        }

        if (command == this.infoCommand) {
            String[] params = new String[]{this.selectedName};
            // The 1 passed here is the action that onEvent treats as delete.
            PromptScreen prompt;
            (prompt = new PromptScreen(this.midlet, this)).showConfirm(null, Messages.get(1069, params), false, null, 1, false);
            prompt.refreshView();
        } else {
            PromptScreen prompt;
            if (command != this.selectCommand && command != List.SELECT_COMMAND) {
                if (command == this.editCommand) {
                    this.selectedName = ((FormItem) this.listScreen.focusedItem).getText();
                    // onEvent treats action 0 as a rename; the field starts with the current name.
                    prompt = new PromptScreen(this.midlet, this);
                    prompt.showTextEntryWithTitle(Messages.get(1067), "", this.selectedName, Messages.get(33), 0, 30, false, null, 0, false, true, null);
                    prompt.refreshView();
                } else {
                    // Any other command goes back via the arguments given at construction.
                    ThreadedMidletApp.instance.dispatch(this.args);
                }
            } else if (this.noEntries) {
                this.listener.refreshView();
            } else {
                // Opens the entry under its full store key.
                String key = new StringBuffer(Config.getString((short) 106)).append("_").append(this.selectedName).toString();
                ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packLink(key, this.selectedName, true, false, ThreadedMidletApp.packSignal(this)));
            }
        }

    }

    public final void prepareScene() {
        this.buildList();
    }

    /**
     * For action 0, a confirmed non-null text builds a new key, refused with error 1073 if it
     * already exists, else store.save gets the old and new keys and message 1068 follows. For
     * action 1, a confirm removes the old key, shows 1070 and sets noEntries only when the whole
     * store, across all scopes, is empty. Anything else refreshes this screen.
     */
    public final void onEvent(String text, int code, int action, boolean confirmed) {
        String oldKey = new StringBuffer(Config.getString((short) 106)).append("_").append(this.selectedName).toString();
        String[] params;
        if (action == 0) {
            if (confirmed && text != null) {
                String newKey = new StringBuffer(Config.getString((short) 106)).append("_").append(text).toString();
                if (store.contains(newKey)) {
                    PromptScreen.showTimedAlert(null, Messages.get(1073), AlertType.ERROR, -2, this);
                    return;
                }

                store.save(oldKey, newKey);
                PromptScreen.showMessage(Messages.get(1068), AlertType.CONFIRMATION, this);
                return;
            }
        } else if (action == 1 && confirmed) {
            params = new String[]{this.selectedName};
            store.remove(oldKey);
            PromptScreen.showMessage(Messages.get(1070, params), AlertType.CONFIRMATION, this);
            if ((params = store.listNames()).length == 0) {
                this.noEntries = true;
            }

            return;
        }

        this.refreshView();
    }

    public final Command[] getCommands(Widget item, MenuScreen screen) {
        // Null rather than an empty array when there are no entries.
        return !this.noEntries ? new Command[]{this.selectCommand, this.editCommand, this.infoCommand} : null;
    }

    public final boolean beginRun() {
        return false;
    }
}
