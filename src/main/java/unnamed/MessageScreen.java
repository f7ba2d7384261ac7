/*
 * Runs a chat screen for one contact. The constructor reads its settings from an argument array,
 * builds a MenuScreen holding a header, an optional text field and the stored history, and then
 * records itself in the static current field. Incoming and outgoing lines go through the static
 * appendMessage, which stores each line and, when the current screen shows that contact, wraps it
 * onto that screen's form. onCommand handles menu choices, and many of them open a PromptScreen
 * whose answer comes back to onEvent tagged with a request code. Typed drafts are saved and
 * restored per contact through MainController properties.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class MessageScreen 
extends BaseScreen
{

    /**
     * The form built by buildForm. prepareScene shows it, and appendMessage writes into it through
     * the static current reference.
     */
    public MenuScreen form;

    /**
     * Stays null on readOnly screens. getInputText, setInputText and insertText dereference it
     * without a check, while clearInput, getCaretPosition and getCommands test for null first.
     */
    private FormItem input;
    public String contact;
    public String body;
    /**
     * Payload handed to ThreadedMidletApp.dispatch or showDataAlert when the screen is left.
     */
    public Object[] params;
    public Command attachCommand;
    public Command sendCommand;
    public Command backCommand2;
    public Command renameCommand;
    public Command copyCommand;
    public Command replyCommand;
    public Command forwardCommand;
    public Command addressCommand;
    public Command clearCommand;
    public Command cancelCommand;
    public Command moveCommand;
    /**
     * Stays true until a message line is added. While it is set, getCommands leaves out
     * copyCommand.
     */
    public boolean empty;
    public boolean readOnly;

    /**
     * When set, the text field is created hidden and one extra constraint bit is ORed into its
     * constraints.
     */
    public boolean noEdit;
    /**
     * The single live instance that appendMessage and isCurrent route through. It is set after the
     * form is built and cleared on leaving the screen, on a confirmed move, or by clearCurrent.
     */
    private static MessageScreen current;
    /**
     * Holds the quick-text index picked under request 113 until the confirmation answer arrives
     * under request 114.
     */
    private int pendingIndex;

    /**
     * Expects args[1] as the contact, args[2] as the body, args[3] and args[4] as Booleans for
     * readOnly and noEdit, and args[5] as the params array. A wrong type makes the casts throw.
     */
    public MessageScreen(Object[] args)
    {
        super(MainController.instance2, null);
        empty = true;
        readOnly = false;
        noEdit = false;
        pendingIndex = 0;
        listener = this;
        contact = (String)args[1];
        body = (String)args[2];
        readOnly = ((Boolean)args[3]).booleanValue();
        noEdit = ((Boolean)args[4]).booleanValue();
        params = (Object[])args[5];
        // On editable AIM screens the contact is normalized first, so drafts, history and
        // isCurrent comparisons all use the normalized name.
        if(Config.isAim() && !readOnly)
            contact = StringUtil.normalizeName(contact);
        if(StringUtil.lookupTable == null)
            StringUtil.initLookupTable();
        buildForm();
        // This is assigned only after buildForm, so appendMessage never finds this screen while
        // its form is still null.
        current = this;
        // A readOnly screen shows the stored log from DataStore instead of live history, then
        // focuses the last item so the view opens at the end.
        if(readOnly)
        {
            String[] lines = DataStore.store.readLines(contact);
            for(int i = 0; i < lines.length; i++)
                addLine(lines[i]);

            form.setFocusedItem(form.lastItem);
        }
    }

    private void buildForm()
    {
        form = null;
        form = new MenuScreen(this);
        form.setWrapAround(false);
        form.clearIcon();
        form.setLayout(1280, 0);
        Font font = StringUtil.getFont();
        // The header text is truncated to the display width on readOnly screens and formatted
        // through PromptScreen otherwise, as decided by formatBody.
        String title = formatBody(body, DisplayInfo.getWidth(), font);
        form.append(FormItem.createStringItem(form, title));
        if(!readOnly)
        {
            int constraints = 17825792;
            if(noEdit)
                constraints |= 0x2000000;
            input = FormItem.createTextField(form, "", "", constraints, 256, (short)1);
            if(noEdit)
                input.visible = false;
            input.setActive(true);
            form.append(input);
            int mode;
            // A stored value of -1 for setting 42 means automatic input mode. For AIM or ICQ, mode
            // 4 then overrides whatever was chosen.
            if((mode = Config.getInt((short)42)) == -1)
                input.setAutoInputMode(true);
            else
                input.inputMode = mode;
            if(Config.isAim() || Config.isIcq())
                input.inputMode = 4;
            // Runs after the field exists, because setInputText writes into input.
            loadDraft();
        }
        sendCommand = form.createCommandById(1086);
        if(!readOnly)
        {
            // Offered only when a contact list exists and does not yet contain this contact.
            if(midlet.mainView.contactList != null && !midlet.mainView.contactList.contains(contact))
                renameCommand = form.createCommandById(1000);
            // Reply and forward need an online session. On Yahoo they additionally require the
            // contact to be absent from the contact list.
            if(midlet.mainView.isOnline() && (!Config.isYahoo() || Config.isYahoo() && midlet.mainView != null && midlet.mainView.contactList != null && !midlet.mainView.contactList.contains(contact)))
            {
                replyCommand = form.createCommandById(1028);
                forwardCommand = form.createCommandById(1053);
            }
        }
        backCommand2 = form.createCommand(Messages.get(96));
        attachCommand = form.createCommandById(1045);
        addressCommand = form.createCommandById(1047);
        clearCommand = form.createCommandById(1077);
        copyCommand = form.createCommandById(35);
        // No reference is kept, so onCommand has no branch for this command. Selecting it falls to
        // the final else, which only saves the draft.
        form.createCommand(Messages.get(90));
        if(midlet.session2 != null)
            moveCommand = form.createCommandById(1082);
        cancelCommand = form.createLabeledCommand(Messages.get(30), Messages.get(1108));
        form.addCommand(cancelCommand);
        if(!readOnly)
        {
            // Editable screens mark the chat entry, load the contact's history and make sure a
            // session screen exists before startSession is called.
            Chat.updateEntry(contact, false);
            String[] history = Chat.loadMessages(contact);
            if(MainController.instance2.session2 == null)
            {
                // create the session screen with a temporary state
                int savedState = MainController.state;
                MainController.state = 3;
                MainController.instance2.createScreen();
                MainController.state = savedState;
            }
            MainController.instance2.session2.startSession();
            if(history != null && history.length > 0)
            {
                Widget focusItem = null;
                for(int idx = 0; idx < history.length; idx++)
                {
                    // Each history line is wrapped into widgets. If the form lacks room, trimItems
                    // first frees as many slots as the new line needs. Focus ends on the last
                    // widget of the last non-empty line.
                    Widget items[] = Config.wrapText(form, history[idx].toCharArray(), false, true, StringUtil.getWrapStyle());
                    if(!form.hasRoom(items.length))
                        form.trimItems(items.length);
                    form.addItems(items, true);
                    if(items.length > 0)
                        focusItem = items[items.length - 1];
                }

                if(focusItem != null)
                    form.setFocusedItem(focusItem);
                empty = false;
            }
        }
    }

    private String formatBody(String text, int width, Font font)
    {
        if(readOnly)
            return PromptScreen.truncateText(text, width, 0);
        else
            return PromptScreen.formatText(1041, text, width, font);
    }

    /**
     * Lets other code drop the static reference, so appendMessage stops writing into that form.
     */
    public static void clearCurrent()
    {

        current = null;
    }


    public final void onCommand(Command cmd, Widget item, MenuScreen screen)
    {
        // Only non-empty text on an editable screen is sent. The screen then echoes the line with
        // kind 1, using setting 142 as the name on AIM and setting 101 otherwise. It sends the
        // text as text/plain and clears the field. refreshView runs even when nothing was sent.
        if(cmd == sendCommand || cmd == List.SELECT_COMMAND)
        {
            String text;
            if(!readOnly && (text = getInputText()).length() > 0)
            {
                String user = Config.getString((short)101);
                if(Config.isAim())
                    appendMessage(contact, Config.getString((short)142), text, (short)1);
                else
                    appendMessage(contact, user, text, (short)1);
                midlet.mainView.sendRaw(user, contact, text, "text/plain", null, midlet.mainView, 3, false);
                clearInput();
                empty = false;
                // On AIM with setting 7 equal to 1, sending also posts an AVAILABLE status, resets
                // the setting to 0 and selects status 0.
                if(Config.isAim() && Config.getInt((short)7) == 1)
                {
                    midlet.mainView.sendStatus("", "AVAILABLE", "", "", null, false, null, false, false, false, null, 3, false);
                    Config.setInt((short)7, 0);
                    MainController.instance2.selectStatus(0, null, true, null, 0);
                    if(midlet.session2 != null)
                        midlet.session2.tick();
                }
                screen.rebuildCommands(true);
            }
            refreshView();
        } else
        if(cmd == copyCommand)
        {
            // Copying needs at least one stored message for the contact. Otherwise the dialog's
            // answer returns to onEvent under request code 110, which exports the chat.
            if(Chat.loadMessages(contact).length < 1)
            {
                PromptScreen.showTimedAlert(null, Messages.get(10), AlertType.ERROR, -2, this);
                return;
            }
            showAttachDialog(midlet, this, contact, body, 110);
        } else
        if(cmd == replyCommand || cmd == forwardCommand)
        {
            // Reply opens ConnectForm in mode 1 and forward in mode 2. Rename reaches mode 4
            // through onEvent with code 120.
            int mode;
            if(cmd == replyCommand)
                mode = 1;
            else
                mode = 2;
            ConnectForm connectForm;
            (connectForm = new ConnectForm(midlet, this, (short)mode, contact, body, null)).refreshView();
        } else
        if(cmd == renameCommand)
        {
            // On MSN with an empty contact, the user is asked to confirm first. Otherwise onEvent
            // is called directly as if code 120 had been confirmed.
            if(Config.isMsn() && (contact.equals("") || contact == null))
            {
                PromptScreen prompt;
                (prompt = new PromptScreen(midlet, this)).showConfirm(null, Messages.format(73, new String[] {
                    contact
                }), false, null, 120, false);
                prompt.refreshView();
            } else
            {
                onEvent(null, -1, 120, true);
            }
        } else
        if(cmd == attachCommand)
        {
            PromptScreen prompt;
            prompt = new PromptScreen(midlet, this);
            Messages.get(1046);
            // The chosen list entry comes back under code 112 and is inserted at the caret.
            prompt.showNumberedList(false, 112, true, (short)-1);
            prompt.refreshView();
        } else
        if(cmd == addressCommand)
        {
            String quickTexts[] = Config.getQuickTexts();
            PromptScreen prompt;
            (prompt = new PromptScreen(midlet, this)).buildChoice(Messages.get(1048), quickTexts, null, 0, false, 111, true, (short)-1, true);
            prompt.refreshView();
        } else
        if(cmd == clearCommand)
        {
            // Adds the typed text as a new quick text, showing one message on success and another
            // on failure. Empty text does nothing.
            String text = getInputText();
            if(text.length() > 0)
            {
                if(Config.addQuickText(text))
                {
                    PromptScreen.showMessage(Messages.get(1078), AlertType.CONFIRMATION, this);
                    return;
                } else
                {
                    PromptScreen.showMessage(Messages.get(68), AlertType.CONFIRMATION, this);
                    return;
                }
            }
        } else
        if(cmd == moveCommand)
        {

            PromptScreen prompt;
            (prompt = new PromptScreen(midlet, this)).showConfirm(null, Messages.get(1083), false, Messages.get(33), 667, false);
            prompt.refreshView();
        } else
        if(cmd == backCommand2)
        {

            if(input != null)
                input.erase();
        } else
        {
            // A back or cancel coming from some other screen only redisplays this one. From this
            // form, the draft is saved, current is cleared and params are dispatched.
            if(cmd == MenuScreen.backCommand || cmd == cancelCommand)
            {
                if(screen != form)
                {
                    refreshView();
                    return;
                }
                if(!readOnly)
                    saveDraft();
                current = null;
                ThreadedMidletApp.instance.dispatch(params);
                return;
            }
            // Every other command falls through here and saves the draft on editable screens.
            if(!readOnly)
                saveDraft();
        }
    }

    public final void prepareScene()
    {
        scene = form;
    }

    public final boolean beginRun()
    {
        return false;
    }

    /**
     * Example: with 10 units of free space and 12 unread messages for the contact, 10 > 12 fails
     * and an error alert is shown. Otherwise a text entry is shown, seeded with a unique file name
     * derived from the body, and its answer returns under requestCode.
     */
    public static void showAttachDialog(MainController controller, AppCallback callback, String contact, String body, int requestCode)
    {
        boolean hasSpace;
        
        hasSpace = false;
        if(DataStore.store.getFreeSpace() > Chat.getUnreadCount(contact))
        {
            hasSpace = true;
        }
        if(!hasSpace)
        {
            PromptScreen.showTimedAlert(null, Messages.get(1087), AlertType.ERROR, -2, callback);
            return;
        }
        else
        {
            PromptScreen prompt;
            (prompt = new PromptScreen(controller, callback)).showTextEntry(
            	Messages.get(1076),
            	"",
            	Config.uniqueFileName(body),
            	Messages.get(35),
            	0,
            	30,
            	false,
            	null, requestCode, false, true);
            prompt.refreshView();
            return;
        }
    }

    public static void appendMessage(String contact, String sender, String text, short kind)
    {
        boolean isSelf = false;
        boolean outgoing = false;
        if(StringUtil.isSelf(contact))
            isSelf = true;
        String prefix = "";
        String suffix = "";
        // Kinds 2, 5 and 6 count as outgoing. With setting 113 on, outgoing lines get "> ", kinds
        // 1 and 4 get "< ", and others get none. With it off, kinds 1 and 2 get "sender: ", so
        // kind 1 from "bob" saying "hi" becomes "bob: hi".
        if(kind == 2 || kind == 5 || kind == 6)
            outgoing = true;
        if(Config.getBoolean((short)113))
        {
            if(outgoing)
            {
                outgoing = true;
                prefix = "> ";
            } else
            if(kind == 1 || kind == 4)
                prefix = "< ";
            else
                prefix = "";
        } else
        if(kind == 2 || kind == 1)
            prefix = sender + ": ";
        StringBuffer buffer;
        StringUtil.appendPrefix(buffer = new StringBuffer(), '\uE003', kind);
        // Kinds 4, 5 and 6 are appended as raw characters. Every other kind passes through
        // StringUtil.formatChars first.
        if(kind == 5 || kind == 6 || kind == 4)
            buffer.append((prefix + text + suffix).toCharArray());
        else
            buffer.append((Object)StringUtil.formatChars((prefix + text + suffix).toCharArray(), false));
        String line;
        // Newlines become spaces, so each message is stored and wrapped as a single line.
        line = buffer.toString().replace('\n', ' ');
        // Lines for the self contact are never stored. They are still displayed when a current
        // screen exists.
        if(!isSelf)
            Chat.saveMessage(contact, line);
        MessageScreen screen;
        if((screen = current) == null)
            return;
        Widget items[];
        // Lines are displayed only on the current screen, and only when it shows this contact or
        // the contact is the self contact. Room is freed the same way as for history before the
        // widgets are added.
        if((isCurrent(contact) || isSelf) && (items = Config.wrapText(screen.form, line.toCharArray(), false, true, StringUtil.getWrapStyle())).length > 0)
        {
            if(screen.empty)
                screen.empty = false;
            if(!screen.form.hasRoom(items.length))
                screen.form.trimItems(items.length);
            screen.form.addItems(items, true);
            Widget lastItem;
            lastItem = items[items.length - 1];
            // keep the scroll position for outgoing lines while the user reads older ones
            if(!outgoing || !screen.form.hasMoreBelow)
                screen.form.setFocusedItem(lastItem);
        }
        // The session is restarted after every message, even when no screen is open.
        if(MainController.instance2.session2 != null)
            MainController.instance2.session2.startSession();
    }

    public static boolean isCurrent(String contact)
    {
        // Compares with equals on the screen's contact, so a null argument yields false rather
        // than an exception.
        MessageScreen screen;
        if((screen = current) != null && screen.contact.equals(contact))
            return true;
        else
            return false;
    }

    /**
     * Uses the same wrap-and-trim steps as history loading. Only editable screens trigger
     * relayout.
     */
    private void addLine(String line)
    {
        if(empty)
            empty = false;
        Widget items[] = Config.wrapText(form, line.toCharArray(), false, true, StringUtil.getWrapStyle());
        if(!form.hasRoom(items.length))
            form.trimItems(items.length);
        form.addItems(items, true);
        if(!readOnly)
            form.relayout();
    }

    public final void onEvent(String text, int index, int requestCode, boolean confirmed)
    {
        // The caret is read before any insertion, because both insert branches place text at this
        // position.
        int caret = getCaretPosition();
        if(requestCode == 112 && confirmed)
        {
            insertText(StringUtil.getEntry(index), caret);
            // A caret at 0 is the case where the field may have been empty. Rebuilding the
            // commands lets clearCommand appear, since getCommands shows it only when text exists.
            if(caret == 0)
                form.rebuildCommands(true);
        } else
        if(requestCode == 111 && confirmed)
        {
            insertText(text + " ", caret);
            if(caret == 0)
                form.rebuildCommands(true);
        } else
        if(requestCode == 113 && confirmed)
        {
            PromptScreen prompt;
            (prompt = new PromptScreen(midlet, this)).showConfirm(null, Messages.get(1106), false, null, 114, true);
            pendingIndex = index;
            prompt.refreshView();
        } else
        if(requestCode == 114 && confirmed)
        {
            if(Config.removeQuickText(pendingIndex))
            {
                PromptScreen.showMessage(Messages.get(1078), AlertType.CONFIRMATION, this);
                return;
            } else
            {
                PromptScreen.showMessage(Messages.get(69), AlertType.CONFIRMATION, this);
                return;
            }
        } else
        if(requestCode == 110)
        {
            // A confirmed file name exports the chat to DataStore. A cancel redisplays the form.
            if(confirmed && text != null)
                Chat.exportChat(contact, text, this, DataStore.store);
            else
                ThreadedMidletApp.instance.showScreen(form);
        } else
        if(requestCode == 667)
        {
            // A confirmed move clears current, selects the chat, updates the session entry and
            // then shows an alert that carries params. A declined move redisplays the form and
            // saves the draft.
            if(confirmed)
            {
                current = null;
                Chat.selectChat(contact);
                if(midlet.session2 != null)
                    midlet.session2.updateEntry(contact, false);
                PromptScreen.showDataAlert(null, Messages.get(0), AlertType.CONFIRMATION, 1500, this, params);
            } else
            {
                returnToList();
                saveDraft();
            }
        } else
        if(requestCode == 120)
            if(confirmed)
            {
                ConnectForm connectForm;
                (connectForm = new ConnectForm(midlet, this, (short)4, contact, body, null)).refreshView();
            } else
            {
                returnToList();
            }
    }

    private void returnToList()
    {
        ThreadedMidletApp.instance.showScreen(form);
    }

    /**
     * Returns a fixed array of 11 slots, with null in each hidden slot. On readOnly screens every
     * slot is null. Items with code 13 get no commands at all.
     */
    public final Command[] getCommands(Widget item, MenuScreen screen)
    {
        if(item.code == 13)
            return new Command[0];
        boolean marked = midlet.mainView.contactList != null && midlet.mainView.contactList.isMarked(contact);
        boolean inList = midlet.mainView.contactList != null && midlet.mainView.contactList.contains(contact);
        // When setting 106 equals 3 and the contact is in the list, both reply and forward are
        // hidden. Otherwise reply shows for unmarked contacts and forward for marked ones, and on
        // MSN a marked contact also hides send and attach.
        int showToggle = 1;
        if(3 == Config.getInt((short)106) && inList)
            showToggle = 0;
        int hasText = 0;
        if(input != null)
            if(input.getText().length() > 0)
                hasText = 1;
        String account;
        if(Config.isMsn() && (account = Config.getString((short)101).toLowerCase()).indexOf("@hotmail.com") == -1 && account.indexOf("@msn.com") == -1)
            account.indexOf("@hotmail-ppe.com");
        return new Command[] {
            readOnly || Config.isMsn() && marked ? null : sendCommand, readOnly || inList ? null : renameCommand, showToggle == 0 || readOnly || marked ? null : replyCommand, showToggle == 0 || readOnly || !marked ? null : forwardCommand, readOnly ? null : backCommand2, readOnly || Config.isMsn() && marked ? null : attachCommand, readOnly ? null : addressCommand, readOnly || hasText == 0 ? null : clearCommand, readOnly || empty ? null : copyCommand, readOnly ? null : moveCommand, readOnly ? null : cancelCommand
        };
    }

    /**
     * Stores the text under the contact's key even when it is empty, so an empty draft replaces an
     * earlier one.
     */
    private void saveDraft()
    {
        MainController.instance2.putProperty(contact, getInputText());
    }

    private void loadDraft()
    {
        String draft;
        if((draft = MainController.instance2.getProperty(contact)) != null)
            setInputText(draft);
    }

    private String getInputText()
    {
        return input.getText();
    }

    private void setInputText(String text)
    {
        // The field is emptied before inserting at offset 0, so the draft replaces any existing
        // text rather than joining it.
        input.setTextAndCursor("");
        input.insertString(text, 0);
    }

    private void insertText(String text, int position)
    {
        input.insertString(text, position);
    }

    /**
     * Reactivates the field after clearing, so it is ready for the next message after a send.
     */
    private void clearInput() {
        if (input != null) {
            input.setTextAndCursor("");
            input.setActive(true);
        }
    }

    private int getCaretPosition() {
        if (input != null) {
            return input.cursorPos;
        }
        return 0;
    }





}
