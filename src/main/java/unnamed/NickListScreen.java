/*
 * Shows the keys of the static nickBook store as a selectable list and reacts to its commands:
 * info opens a confirmation dialog for the chosen nick, select opens a ContactScreen filled with
 * the values stored under that nick, and rename opens a text input dialog. buildScreen must run
 * before commandAction or isCommandEnabled, because it creates the list and the Command objects
 * they compare against. Dialog outcomes come back through handleResult, which removes or renames
 * the nick kept in selectedNick, so selectedNick is the state shared between the two methods.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class NickListScreen extends AbstractScreen {

    // used controls
    private ChoiceList list;

    // flag containing information if there are contacts to display
    private boolean emptyList = false;

    /**
     * These Command objects are compared by identity in commandAction and isCommandEnabled, so the
     * same instances must be the ones added to the list.
     */
    private Command selectCommand;
    private Command renameCommand;
    private Command infoCommand;

    // field containing nick selected from list
    private String selectedNick;

    // field containing contact editor for nick editation
    private ContactScreen nickEditor;

    // nick storage
    public static RecordKeyValueStore nickBook = null;

    /**
     * Only passes app and host to the superclass; the list and commands are built later by
     * buildScreen.
     */
    public NickListScreen(App app, ScreenHost listener) {
        super(app, listener);
    }

    // Initialize screen contents and load the nicks from nickBook
    private final void buildList() {

        // The result is cast to ChoiceList on the next line, so createList must hand back a
        // ChoiceList or the cast throws ClassCastException.
        screen = DialogScreen.createList(StringTable.getString(21), null,
                CommandSet.backCommand, this);
        list = (ChoiceList) screen;

        CommandSet commands = list.attachListener(this);

        // The null checks keep one Command instance each across rebuilds, so identity comparisons
        // still match after buildScreen runs again.
        if (selectCommand == null) selectCommand = commands.addTextCommand(63);
        if (renameCommand == null) renameCommand = commands.addTextCommand(75);
        if (infoCommand == null) infoCommand = commands.addTextCommand(73);

        commands.addCommand(selectCommand);
        commands.addCommand(renameCommand);
        commands.addCommand(infoCommand);

        boolean contactsExists = false;

        // adding nicknames to screen
        String[] contacts = nickBook.getKeys();
        // Each key becomes one row with no image; that row label is what commandAction later reads
        // back as selectedNick.
        for (int i = 0; contacts.length > i; i++) {
            list.append(contacts[i], null);          // set formatted contact data
            contactsExists = true;
        }

        // With no keys, emptyList makes isCommandEnabled return false for every command and makes
        // the select command just dismiss.
        if (contactsExists == false) {
            emptyList = true;
        }
        // Called after all commands and rows are added, so command state is worked out against the
        // filled list.
        commands.refresh();
    }

    public final void commandAction(Command command, Displayable displayable) {

        host.touch();
        selectedIndex = list.getSelectedIndex();

        // No selection (index -1) or an empty list leaves selectedNick null, so the info text is
        // formatted with a null argument in that case.
        if (-1 == selectedIndex || emptyList) {
            selectedNick = null;
        } else {
            selectedNick = list.getLabel(selectedIndex);
        }

        // on info command
        if (command == infoCommand) {
            // String 55 is formatted with the nick as its single argument.
            final String[] formatArguments = new String[]{
                selectedNick
            };
            DialogScreen dialog = new DialogScreen(host, this);
            dialog.showConfirm(StringTable.getString(12),
                    StringTable.getFormattedString(55, formatArguments),
                    false, null, 1, false);
            dialog.dismiss();
            return;
        } //on select
        else if (command == selectCommand || command == List.SELECT_COMMAND) {
            // no command if list is empty
            if (emptyList) {
                // Select on an empty list has nothing to open and closes the screen through the
                // listener.
                listener.dismiss();
                return;
            }

            // The editor is built for the selected nick, then each value stored under that key is
            // added to it before it is shown.
            nickEditor = new ContactScreen(host, this, selectedNick,
                    EntryDirectory.displayTitle(selectedNick), true);

            String[] nicks = nickBook.getValues(selectedNick);
            for (int i = 0; i < nicks.length; i++) {
                nickEditor.setTitleAndItem(selectedNick, nicks[i]);
            }

            display.setCurrent(nickEditor.getDisplay());
        } //on rename
        else if (command == renameCommand) {
            // Reads the label again from the current selection, so a rename always targets the row
            // selected at this moment.
            selectedNick = list.getLabel(list.getSelectedIndex());
            DialogScreen dialog = new DialogScreen(host, this);

            dialog.showTextInputWithTitle(StringTable.getString(77),
                    "", selectedNick, StringTable.getString(62),
                    4, 30, false, null,
                    0, false, true);
            dialog.dismiss();
        }// other commands
        else {
            // Any command other than info, select or rename, such as the back command, closes the
            // screen.
            listener.dismiss();
        }
    }

    // Method constructing screen's graphics elements
    public final void buildScreen() {
        buildList();
    }

    public final void handleResult(String str, int id,
                                   int parameter, boolean action) {
        // parameter 1 with a confirmed action deletes selectedNick from nickBook; parameter 1
        // without confirmation falls through to dismiss.
        if (parameter == 1) {
            if (action) {
                nickBook.remove(selectedNick);
                App.showAlert(StringTable.getString(69),
                        AlertType.CONFIRMATION, getDisplay());
                return;
            }
        } else if (parameter == 0) {

            // A new name that is already a key gives an error alert and leaves nickBook unchanged;
            // otherwise selectedNick is renamed to str. A null str or an unconfirmed action falls
            // through to dismiss.
            if (action && str != null) {
                if (nickBook.contains(str)) {
                    App.showAlert(StringTable.getString
                            (13), AlertType.ERROR, getDisplay());
                    return;
                }
                nickBook.rename(selectedNick, str);
                App.showAlert(StringTable.getString(70),
                        AlertType.CONFIRMATION, getDisplay());
                return;
            }
        }
        // Reached for any parameter other than 0 or 1 and for every cancelled or null result.
        dismiss();
    }

    public final boolean isCommandEnabled(Command command) {
        // An empty list disables every command, including back; otherwise the three list commands
        // need at least one row and a selected index, and any other command stays enabled.
        if (emptyList) {
            return false;
        } else if (command == infoCommand
                || command == selectCommand
                || command == renameCommand) {
            if (list.itemCount != 0 &&
                    -1 != list.getSelectedIndex()) return true;
            return false;
        } else {
            return true;
        }
    }
}
