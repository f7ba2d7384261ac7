/*
 * Lists the user ids saved in a shared link store for the current protocol, and lets the user log
 * in as one, rename it or delete it. Keys have the form "<protocol>_<user id>", and only keys
 * whose prefix equals string setting 106 are shown. onShow rebuilds the form each time,
 * handleCommand opens prompts or dispatches a login, and onDialogResult applies the rename or
 * delete the prompt returns. selectedUserId carries the chosen id from handleCommand to
 * onDialogResult.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class UserLinkListScreen extends BaseScreen {
    private ChatScreen2 listForm;

    private boolean noLinks = false;

    private boolean loaded = false;

    private Command selectCommand;

    private Command renameCommand;

    private Command deleteCommand;

    private String selectedUserId;

    /**
     * Static store, so every instance reads and changes the same links.
     */
    public static ChatList linkStore;

    public Object[] startArgs;

    public UserLinkListScreen(Object[] args) {
        super(ImController.instance, null);
        screen = this;
        // args[1] must be an Object[]. It is dispatched unchanged for any command this screen does
        // not handle itself.
        startArgs = (Object[]) args[1];
    }

    private void loadLinks() {
        display = new ChatScreen2(this);
        listForm = (ChatScreen2) display;

        FormItem labelItem = FormItem.createLabel(listForm, MessageResources.getMessage(1073));
        listForm.addItem(labelItem);
        listForm.setDefaultCommand(ChatScreen2.DEFAULT_COMMAND);

        // links are stored as "<protocol>_<user id>"
        int count = 0;
        // The first pass only counts matching links, to decide between the empty message and a
        // list. For example, with setting "abc", the link "abc_joe" counts, while "xyz_ann" and a
        // link with no underscore are skipped.
        String[] links = linkStore.getLinks();
        if (links.length > 0) {
            int j = 0;
            String prot = null;
            for (j = 0; j < links.length; j++) {
                int index = links[j].indexOf("_");
                if (index > -1) {
                    prot = links[j].substring(0, index);
                    if (prot.equals(NetworkConfig.getStringSetting((short) 106))) {
                        count++;
                    }
                }
            }
        }

        if (count == 0) {
            listForm.setReadOnly(true);
            noLinks = true;
            labelItem = FormItem.createInfoItem(listForm, MessageResources.getMessage(36), false,
                false);
            listForm.addItem(labelItem);
            return;
        }

        // The second pass keeps only the id after the first underscore, so "abc_joe" becomes
        // "joe".
        Vector vector = new Vector(links.length);
        for (int i = 0; i < links.length; i++) {
            int index = links[i].indexOf("_");
            if (index > -1) {
                String prot = links[i].substring(0, index);
                if (prot.equals(NetworkConfig.getStringSetting((short) 106))) vector.addElement(links[i]
                    .substring(index + 1));
            }

        }

        String[] list = new String[vector.size()];
        for (int j = 0; j < list.length; j++) {
            list[j] = (String) vector.elementAt(j);
        }
        // The rows are added in the order given by the returned index array, not in store order.
        int[] selected = StringUtil.selectIndexes(list, false);

        listForm.setReadOnly(false);

        for (int j = 0; selected.length > j; j++) {
            FormItem item = FormItem.createChoiceItem(listForm, list[selected[j]]);
            listForm.addItem(item);
        }

        // The form is new on every show, but the commands are created only once and then reused.
        if (selectCommand == null) {
            selectCommand = listForm.addMessageCommand(28);
            renameCommand = listForm.addMessageCommand(32);
            deleteCommand = listForm.addMessageCommand(1071);
        }
    }

    public void handleCommand(Command command, Item item, ChatScreen2 displ) {
        // The chosen id is the focused row's text, or null when only the empty message is shown.
        if ((listForm.currentItem != null) && !noLinks) {
            selectedUserId = ((FormItem) listForm.currentItem).getText();
        }
        else {
            selectedUserId = null;
        }
        if (command == deleteCommand) {
            String[] args = { selectedUserId };
            Prompt deleteQuestion = new Prompt(controller, this);
            // The delete question uses type 1, which onDialogResult treats as removal.
            deleteQuestion.initList(null, MessageResources.getMessage(1068, args), false, null,
                1, false);
            deleteQuestion.show();
        }
        else if ((command == selectCommand) || (command == List.SELECT_COMMAND)) {
            if (noLinks) {
                screen.show();
            }
            else {
                // Logs in with the full stored key rebuilt from the current protocol and the
                // chosen id.
                String key = new StringBuffer(NetworkConfig.getStringSetting((short) 106)).append("_")
                    .append(selectedUserId).toString();
                MobileClient.instance.dispatch(MobileClient.newLoginMessage(key, selectedUserId, true, false, false,
                    MobileClient.newScreenMessage(this)));
            }
        }
        else if (command == renameCommand) {
            selectedUserId = ((FormItem) listForm.currentItem).getText();
            Prompt prompt = new Prompt(controller, this);
            // The rename prompt uses type 0 and is pre-filled with the current id.
            prompt.initAlert(MessageResources.getMessage(1066), "", selectedUserId,
                MessageResources.getMessage(27), 0, 30, false, null, 0, false, true,
                MessageResources.getMessage(25));
            prompt.show();
        }
        else {
            MobileClient.instance.dispatch(startArgs);
        }
    }

    public void onShow() {
        loadLinks();
    }

    public void onDialogResult(String input, int type, int selected, boolean ok) {
        String oldKey = new StringBuffer(NetworkConfig.getStringSetting((short) 106)).append("_")
            .append(selectedUserId).toString();
        // Type 0 is a rename. It is refused with an error when the new key already exists, so no
        // two entries end up with the same key.
        if (selected == 0) {
            if (ok && (input != null)) {
                // A rename to the same id also hits the existing-key error, since the new key
                // equals the old one.
                String newKey = new StringBuffer(NetworkConfig.getStringSetting((short) 106)).append("_")
                    .append(input).toString();
                if (linkStore.hasLink(newKey)) {
                    Prompt.showAlert(null, MessageResources.getMessage(1072),
                        AlertType.ERROR, -2, this);
                    return;
                }
                linkStore.replaceLink(oldKey, newKey);
                Prompt.alert(MessageResources.getMessage(1067),
                    AlertType.CONFIRMATION, this);
                return;
            }
        }
        else if (selected == 1) {
            // Type 1 is a delete. noLinks is set only when the store holds no links at all, of any
            // protocol.
            if (ok) {
                String[] args = { selectedUserId };
                linkStore.removeLink(oldKey);
                Prompt.alert(MessageResources.getMessage(1069, args), AlertType.CONFIRMATION, this);
                String[] links = linkStore.getLinks();
                if (links.length == 0) {
                    noLinks = true;
                }
                return;
            }
        }
        // A cancelled or empty-input answer shows this screen again without changing anything.
        show();
    }

    public Command[] getCommands(Item item, ChatScreen2 displ) {
        // When there are no links, null means no commands are offered.
        if (noLinks) return null;
        Command[] commands = { selectCommand, renameCommand, deleteCommand };
        return commands;
    }

    public boolean allowsBack() {
        return false;
    }
}
