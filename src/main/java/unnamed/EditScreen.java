/*
 * Runs a chat editing screen on a native LCDUI Form that holds a message list item and, unless the
 * screen is read-only, a 256-character text field. The constructor wires the screen up as command,
 * item-command and item-state listener. It also stores itself in the static instance, which the
 * static helpers use to refresh the list. updateCommands rebuilds the form's command set from
 * readOnly, whether the input is empty, and whether the address is blocked or has a key in the
 * host connection's cache. build must wrap the form before refresh or onEvent can show it.
 */
package unnamed;

import com.oz.mobile.libraries.application.AppContext;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class EditScreen
        extends ConversationScreen implements CommandListener,
        ItemCommandListener, ItemStateListener {
    /**
     * Created in the constructor; updateCommands makes no command changes while this is still
     * null.
     */
    private Form nativeForm = null;
    private FormCanvasItem contentList = null;
    /**
     * Recomputed on every updateCommands call; true when there is no input field or it holds
     * nothing, and it hides infoCommand.
     */
    private boolean empty = true;

    public Command primaryCommand;
    private Command secondaryCommand, listCommand;

    public TextField inputField;

    /**
     * Empty/non-empty state last seen by itemStateChanged; onEnter resets it to false after
     * clearing the field.
     */
    private boolean hasContent = false;

    /**
     * Most recently constructed screen; the static helpers act on it and do nothing while it is
     * null.
     */
    public static EditScreen instance = null;

    public EditScreen(Object[] data) {
        super(data);

        chatForm.softKeysHidden = true;
        chatForm.setWrapAround(false);
        chatForm.setOverlayMinDistance(4);

        nativeForm = new Form(null);
        nativeForm.setItemStateListener(this);

        contentList = new FormCanvasItem(this, false);

        chatForm.hideOverlays(false);

        // primaryCommand is the BACK-type command; updateCommands always re-adds it to the form.
        primaryCommand = new Command(Strings.getString(39), Strings
                .getString(1109), Command.BACK, 1);
        secondaryCommand = new Command(Strings.getString(1085),
                Strings.getString(1085), Command.ITEM, 1);

        listCommand = new Command(Strings.getString(47),
                Strings.getString(47), Command.ITEM, 1);

        nativeForm.append(contentList);

        if (!readOnly) {
            inputField = new TextField("", "", 256, TextField.ANY);
            // The draft is loaded before the field is appended to nativeForm.
            loadDraft();

            nativeForm.append(inputField);
        }

        contentList.addCommand(listCommand);
        contentList.setItemCommandListener(this);
        // a read-only screen has no input field
        if (inputField != null) {
            inputField.addCommand(secondaryCommand);
            inputField.setItemCommandListener(this);
        }

        updateCommands();

        nativeForm.setCommandListener(this);
        // An editable screen sizes chatForm to the list's minimum content width, while a read-only
        // one uses the view width minus one; both use the list's minimum height.
        if (!readOnly)
            chatForm.setFixedSize(contentList.getMinContentWidth(), contentList
                    .getMinContentHeight());
        else
            chatForm.setFixedSize(chatForm.getViewWidth() - 1, contentList
                    .getMinContentHeight());
        // Must come before the block below, which changes the field through instance.inputField.
        instance = this;

        // Focus moves to the input field only when the screen currently shown is a
        // DisplayableWrapper. In that case the field is made uneditable if isMsnSelected is true
        // and the cache reports the address as blocked.
        if (inputField != null && DisplayManager.getCurrentScreen() instanceof DisplayableWrapper) {
            AppContext.setCurrentItem(inputField);
            chatForm.setFocusedItem(null);
            if (NetworkConfig.isMsnSelected() && host.connection.cache != null
                    && host.connection.cache.isBlocked(address)) {
                instance.inputField.setConstraints(TextField.UNEDITABLE);
            }
        }
        session.setListener(contentList);
    }

    /**
     * When secondaryCommand arrives, openCommand is dispatched first and then secondaryCommand
     * itself falls through to the final addCommand, so both are handled.
     */
    public void commandAction(Command c, Displayable d) {
        // The native form takes the keys in a chat, so its commands and typing count as activity.
        AppContext.touchActivity();
        if (c == secondaryCommand) {
            addCommand(openCommand, null, chatForm);
        }
        // selecting while the list is being traversed is handled by the list itself
        if (c == openCommand || c == List.SELECT_COMMAND) {
            if (contentList.traversing) {
                return;
            }
        }
        addCommand(c, null, chatForm);
    }

    /**
     * Item commands only react to secondaryCommand; listCommand reaches this method but is
     * ignored.
     */
    public void commandAction(Command c, Item item) {
        AppContext.touchActivity();
        if (c == secondaryCommand) {
            addCommand(openCommand, null, chatForm);
        }
    }

    /**
     * Acts only while the list is traversing or the input is empty. It then moves the session
     * selection by chatForm's last key, saves the draft and syncs the address and title from the
     * session.
     */
    public final void removeCommands(FormItem item) {
        if (contentList.traversing || inputField.size() == 0) {
            System.currentTimeMillis();
            session.moveSelection(chatForm.getLastKey());
            session.updateIcon();
            instance.saveDraft();
            instance.syncFromSession();
            session.notifyListener();
        }
    }

    public final String getText() {
        if (inputField != null)
            return inputField.getString();
        return "";
    }

    public final void setText(String text) {
        if (inputField != null)
            inputField.setString(text);
    }

    /**
     * Needs a non-null inputField. For "abc" with "X": position 1 gives "aXbc", position 5 gives
     * "abcX", and position -1 leaves "abc".
     */
    public final void insertText(String addition, int position) {
        StringBuffer buffer = new StringBuffer(inputField.getString());
        // Appends when the position is at or past the end, inserts for 0 up to length
        // minus 1, and ignores negative positions.
        if (position >= buffer.length()) {
            buffer.append(addition);
        } else if (position > -1) {
            buffer.insert(position, addition);
        }
        // Results of more than 256 characters are dropped, matching the 256-character limit of
        // inputField.
        if (buffer.length() <= 256)
            inputField.setString(buffer.toString());
    }

    /**
     * Returns the caret position of the input field, or 0 when the screen has no field.
     */
    public final int getMode() {
        if (inputField != null)
            return inputField.getCaretPosition();
        return 0;
    }

    public final void onEnter() {
        inputField.setString("");
        hasContent = false;
    }

    /**
     * Delegates to ConversationScreen, then refreshes the current instance's list so the new
     * message appears.
     */
    public static void appendMessage(String data, String name, String port,
                                     short cacheIndex) {
        ConversationScreen.appendMessage(data, name, port, cacheIndex);
        updateListState();
    }

    public final void addCommand(Command command, FormItem item,
                                 MenuScreen menu) {
        super.addCommand(command, item, menu);
        updateListState();
    }

    /**
     * Refreshes the list and, when FormCanvasItem reports a saved URL, shows progress with its
     * pending message.
     */
    private static void updateListState() {
        if (instance != null && instance.contentList != null) {
            instance.contentList.refresh();
            if (FormCanvasItem.hasSavedUrl())
                instance.contentList.showProgress(true,
                        FormCanvasItem.pendingMessage);
        }
    }

    public final void onEvent(final String source, final int id, int code,
                              final boolean select) {
        // Codes 110, 667 and 668 with select false bring this screen's form back instead of reaching
        // the superclass; 667 and 668 also save the draft.
        if (code == 110) {
            if (!select) {
                DisplayManager.show(form);
                return;
            }
        } else if (code == 667
                || code == 668) {
            if (!select) {
                DisplayManager.show(form);
                saveDraft();
                return;
            }
        }
        super.onEvent(source, id, code, select);
    }

    /**
     * Wraps nativeForm only once, so every later show reuses the same DisplayableWrapper.
     */
    public final void build() {
        if (form == null)
            form = new DisplayableWrapper(nativeForm);
    }

    public final void refresh() {
        // build runs first so that form is non-null when it is shown.
        build();
        DisplayManager.show(form);
        if (inputField != null && DisplayManager.getCurrentScreen() instanceof DisplayableWrapper) {
            AppContext.setCurrentItem(inputField);
        }
        chatForm.setFocusedItem(null);
        updateCommands();
    }

    /**
     * Each command is removed before it is conditionally re-added. This keeps the form from
     * holding duplicates and lets a command disappear when its condition turns false.
     */
    private void updateCommands() {
        empty = inputField == null || inputField.size() == 0;
        if (nativeForm == null)
            return;

        boolean blocked, known;
        // Without a cache, the address counts as neither blocked nor known.
        if (host.connection.cache != null) {
            blocked = host.connection.cache.isBlocked(address);
            known = host.connection.cache.hasKey(address);
        } else {
            blocked = false;
            known = false;
        }

        // decrypted is false only when isYahooSelected is true and the cache holds no key for the
        // address.
        boolean decrypted = !NetworkConfig.isYahooSelected() || known;

        if (primaryCommand != null) {
            nativeForm.removeCommand(primaryCommand);
            nativeForm.addCommand(primaryCommand);
        }

        // The send command goes on the form itself: a phone need not offer the input field's
        // item command (the emulator's soft keys show only the form's commands).
        if (openCommand != null) {
            nativeForm.removeCommand(openCommand);
            if (!readOnly && !(NetworkConfig.isMsnSelected() && blocked))
                nativeForm.addCommand(openCommand);
        }

        if (copyCommand != null) {
            nativeForm.removeCommand(copyCommand);
            if (decrypted && !readOnly && !blocked)
                nativeForm.addCommand(copyCommand);
        }

        if (moveCommand != null) {
            nativeForm.removeCommand(moveCommand);
            // copyCommand and moveCommand exclude each other: blocked chooses moveCommand,
            // unblocked chooses copyCommand.
            if (decrypted && !readOnly && blocked)
                nativeForm.addCommand(moveCommand);
        }


        if (replyCommand != null) {
            nativeForm.removeCommand(replyCommand);
            if (!readOnly && !(NetworkConfig.isMsnSelected() && blocked)) {
                nativeForm.addCommand(replyCommand);
            }
        }

        if (folderCommand != null) {
            nativeForm.removeCommand(folderCommand);
            if (!readOnly && !(NetworkConfig.isMsnSelected() && blocked)) {
                nativeForm.addCommand(folderCommand);
            }
        }

        if (infoCommand != null) {
            nativeForm.removeCommand(infoCommand);
            if (!readOnly && !empty)
                nativeForm.addCommand(infoCommand);
        }

        if (exportCommand != null) {
            nativeForm.removeCommand(exportCommand);
            if (!readOnly)
                nativeForm.addCommand(exportCommand);
        }

        if (sendCommand != null) {
            nativeForm.removeCommand(sendCommand);
            // sendCommand is offered only while the cache has no key for the address.
            if (!readOnly && !known) {
                nativeForm.addCommand(sendCommand);
            }
        }

        if (deleteCommand != null) {
            nativeForm.removeCommand(deleteCommand);
            if (!readOnly) {
                nativeForm.addCommand(deleteCommand);
            }
        }

        // deleteAllCommand is used only when isYahooSelected is true. Example: with a session
        // holding 1 item and ChatManager counting 3 messages, the second check adds it.
        if (NetworkConfig.isYahooSelected()) {
            if (deleteAllCommand != null) {
                nativeForm.removeCommand(deleteAllCommand);
                if (!readOnly) {
                    if (session != null && session.getItemCount() > 1) {
                        nativeForm.addCommand(deleteAllCommand);
                    } else if (ChatManager.countMessages() > 1) {
                        nativeForm.addCommand(deleteAllCommand);
                    }
                }
            }
        }
    }

    public void itemStateChanged(Item item) {
        AppContext.touchActivity();
        if (item == inputField) {
            // Example: typing the first character gives hasText true against hasContent false, so
            // the XOR below is true and commands rebuild; a second character leaves both true, so
            // nothing rebuilds.
            boolean hasText = !ChatTextUtil.isEmpty(inputField.getString());
            // rebuild the menu only when the field switches between empty and non-empty
            if (hasText ^ hasContent) {
                updateCommands();
                hasContent = hasText;
            }
        }
    }

    /**
     * Reports whether the list is traversing.
     */
    public final boolean returnToMain() {
        return contentList.traversing;
    }

    /**
     * Shows or updates the progress entry on the current instance's list; this is skipped when no
     * screen exists.
     */
    public static void updateListEntry(boolean connected, String label) {
        if (instance != null && instance.contentList != null) {
            instance.contentList.showProgress(connected, label);
        }
    }

    /**
     * Runs only when the session's key differs from address. It then adopts the new key and label,
     * clears the input through onEnter, calls refresh3 and refreshes the list.
     */
    protected final void syncFromSession() {
        if (address != session.getKey()) {
            address = session.getKey();
            title = session.getCurrentLabel();
            onEnter();
            refresh3();
            updateListState();
        }
    }
}
