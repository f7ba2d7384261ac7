package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class ChatWindow extends Screen2 {
    public ChatScreen2 form;
    private FormItem inputBox;
    public String chatId;
    public String title;

    public Object[] extras;

    public Command loadCommand;
    public Command selectCommand;
    public Command sendCommand;
    public Command openCommand;
    public static Command composeCommand;
    public Command emailCommand;
    public Command urlCommand;
    public Command attachCommand;
    public Command pasteCommand;
    public Command backCommand;
    public static Command deleteCommand;
    public static Command clearCommand;
    private Command phoneCommand;
    private Command webCommand;
    private Command callCommand;

    public boolean firstMessage = true;
    public boolean isChatOnly = false;
    public boolean isReadOnly = false;
    public static boolean isBackground = false;

    public static ChatWindow current;

    public ChatWindow(Object[] args) {
        this(args, false);
    }

    public ChatWindow(Object[] args, boolean skipImport) {
        super(ImController.instance2, null);
        this.owner = this;
        // Slot layout read here: 1 chat id, 2 title, 3 to 5 Booleans (chat-only, read-only,
        // background), 6 the array dispatched when the form closes. A wrong type throws
        // ClassCastException, and a null Boolean slot throws NullPointerException on unboxing.
        this.chatId = (String) args[1];
        this.title = (String) args[2];
        this.isChatOnly = (Boolean) args[3];
        this.isReadOnly = (Boolean) args[4];
        // isBackground is static, so each new form overwrites it for every ChatForm, including the
        // checks in getItemCommands and onPromptResult.
        this.isBackground = (Boolean) args[5];
        this.extras = (Object[]) args[6];
        if (NetworkConfig.isYahooSelected() && !this.isChatOnly) {
            this.chatId = StringUtil.normalize(this.chatId);
        }
        if (StringUtil.table == null) {
            StringUtil.init();
        }
        this.buildUi();
        // current is set only after buildUi, so isActiveChat is false for this chat while the
        // history is being loaded.
        current = this;
        // appendLine does not scroll chat-only forms, so the view is scrolled once after all
        // entries are added.
        if (this.isChatOnly) {
            String[] entries = UserLinkListScreen.linkStore.getEntries(this.chatId);
            int i;
            for (i = 0; i < entries.length; i++) {
                this.appendLine(entries[i]);
            }
            this.form.scrollTo(this.form.bottomItem, false);
        }
        if (skipImport) {
            this.form.showNotice(1003, "", 0);
        }
    }

    private void buildUi() {
        this.form = null;
        this.form = new ChatScreen2(this);
        this.form.setAutoScroll(false);
        this.form.initLayout();
        if (NetworkConfig.isYahooSelected()) {
            this.form.leftKeyId = -1;
        } else {
            this.form.leftKeyId = 1005;
        }
        this.form.rightKeyId = 11;
        Font font = StringUtil.getFont();
        String heading = this.formatTitle(this.title, UiWindowManager.getCanvasWidth(), font);
        if (this.isChatOnly) {
            int iconWidth = Metrics.iconWidth();
            this.formatTitle(this.title, UiWindowManager.getCanvasWidth() - iconWidth - 30, font);
        }
        if (!this.isChatOnly || this.isBackground) {
            this.form.append(FormItem.createLabel(this.form, heading));
        }
        if (!this.isChatOnly) {
            int constraints = 17825792;
            if (this.isReadOnly) {
                constraints |= 0x2000000;
            }
            this.inputBox = FormItem.createInput(this.form, "", "", constraints, 256, (short) 1);
            if (this.isReadOnly) {
                ((Item) this.inputBox).predictive = false;
            }
            this.inputBox.setActive(true);
            this.form.append(this.inputBox);
            int inputMode;
            // A setting of -1 selects the automatic input mode. Yahoo and "none" then force mode 4
            // whatever the setting holds.
            if ((inputMode = NetworkConfig.getIntSetting((short) 21)) == -1) {
                this.inputBox.setAutoInputMode(true);
            } else {
                this.inputBox.inputMode = inputMode;
            }
            if (NetworkConfig.isYahooSelected() || NetworkConfig.isNoneSelected()) {
                this.inputBox.inputMode = 4;
            }
            // The draft is loaded only after inputBox exists, because setInputText dereferences
            // it.
            this.loadDraft();
        }
        this.selectCommand = this.form.addItemCommand(1085);
        this.loadCommand = this.form.addItemCommand(1045);
        this.attachCommand = this.form.addItemCommand(1047);
        this.pasteCommand = this.form.addItemCommand(1076);
        // openCommand is created only for ids missing from a loaded contact list, so it may stay
        // null.
        if (this.controller.session.contactList != null
                && !this.controller.session.contactList.contains(this.chatId)) {
            this.openCommand = this.form.addCommand(1000);
        }
        if (this.controller.session.isLoggedIn()) {
            if (!NetworkConfig.isAimSelected()
                    || NetworkConfig.isAimSelected() && this.controller.session != null
                            && this.controller.session.contactList != null
                            && !this.controller.session.contactList.contains(this.chatId)) {
                this.emailCommand = this.form.addCommand(1029);
                this.urlCommand = this.form.addCommand(1054);
            }
        }
        this.sendCommand = this.form.addCommand(95);
        composeCommand = this.form.addCommand(29);
        this.form.addCommand(89);
        deleteCommand = this.form.addCommand(1081);
        clearCommand = this.form.addCommand(110);
        this.phoneCommand = this.form.addCommand(57);
        this.webCommand = this.form.addCommand(58);
        this.callCommand = this.form.addCommand(59);
        if (this.isBackground) {
            this.form.registerCommand(composeCommand);
        }
        this.backCommand = this.form.createCommand(MessageResources.getMessage(24), MessageResources
                .getMessage(1101));
        this.form.setExitCommand(this.backCommand);
        if (!this.isChatOnly || this.isBackground) {
            ChatManager.setChatRead(this.chatId, false);
            String[] history = ChatManager.loadMessages(this.chatId);
            // Builds the main window if it does not exist yet. ImController.state is set to 3 for
            // the build and restored before refresh.
            if (!this.isBackground && ImController.instance2.mainWindow == null) {
                int state = ImController.state;
                // The previous state is kept in a local and put back right after createScreen, so
                // the override lasts only for the build.
                ImController.state = 3;
                ImController.instance2.createScreen();
                ImController.state = state;
                ImController.instance2.mainWindow.refresh();
            }
            if (history != null && history.length > 0) {
                Item lastItem = null;
                int i;
                for (i = 0; i < history.length; i++) {
                    Log.log(new StringBuffer().append("append(chathistory[i]):").append(history[i])
                            .toString());
                    Item[] lines = NetworkConfig
                            .layoutText(this.form, history[i].toCharArray(), false, true, StringUtil
                                    .getStyle());
                    // Room is made for the whole laid-out line before appending, so that line is
                    // never split across a trim.
                    if (!this.form.hasRoom(lines.length)) {
                        this.form.makeRoom(lines.length);
                    }
                    this.form.appendItems(lines, false);
                    if (lines.length > 0) {
                        lastItem = lines[lines.length - 1];
                    }
                }
                if (lastItem != null) {
                    this.form.scrollTo(lastItem, false);
                }
                // firstMessage is cleared only when history lines exist. getItemCommands hides
                // composeCommand while it is still true.
                this.firstMessage = false;
            }
        }
        // Only a foreground full chat takes focus in its input box.
        if (!this.isChatOnly && !this.isBackground && this.inputBox != null) {
            this.form.focus(this.inputBox);
        }
    }

    private String formatTitle(String text, int width, Font font) {
        // A chat-only foreground title is fitted to the width as plain text. Every other case uses
        // template 1041.
        if (this.isChatOnly && !this.isBackground) {
            return Prompt.fitText(text, width, 0);
        }
        return Prompt.formatTemplate(1041, text, width, font);
    }

    public static void resetCurrent() {
        current = null;
    }

    public final void itemSelected(Item item) {

    }

    public final void commandAction(Command command, Item item, ChatScreen2 screen) {
        String newChat;
        if (command != this.selectCommand && command != List.SELECT_COMMAND) {
            if (command == composeCommand) {
                String[] messages;
                // Compose is refused with an alert when the chat has no stored messages.
                if ((messages = ChatManager.loadMessages(this.chatId)).length < 1) {
                    Prompt.showAlert(null, MessageResources.getMessage(12), AlertType.ERROR, -2,
                            this);
                } else {
                    startChat(this.controller, this, this.chatId, this.title, 110);
                }
            } else if (command != this.emailCommand && command != this.urlCommand) {
                if (command == this.openCommand) {
                    if (NetworkConfig.isMsnSelected() && StringUtil.isNumeric(this.chatId)) {
                        Prompt prompt = new Prompt(this.controller, this);
                        prompt.showConfirm(null, MessageResources.formatMessage(71, new String[]{
                                this.chatId}), false, null, 120, false);
                        prompt.openScreen();
                    } else {
                        // Non-MSN ids, and MSN ids that are not numeric, skip the confirmation and
                        // take the confirmed path of prompt 120 at once.
                        this.onPromptResult(null, -1, 120, true);
                    }
                } else if (command == this.loadCommand) {
                    Prompt prompt = new Prompt(this.controller, this);
                    MessageResources.getMessage(1046);
                    prompt.showGrid(false, 112, true, (short) -1);
                    prompt.openScreen();
                } else if (command == this.attachCommand) {
                    String[] quickTexts = NetworkConfig.getQuickTexts();
                    Prompt prompt;
                    (prompt = new Prompt(this.controller, this)).showList(MessageResources.getMessage(1048),
                            quickTexts, null, 0, false, 111, true, (short) -1, true);
                    prompt.prepareList();
                    prompt.openScreen();
                } else if (command == this.pasteCommand) {
                    String text;
                    // Empty input is ignored. If addQuickText returns false, message 66 is shown
                    // instead of the confirmation.
                    if ((text = this.getInputText()).length() > 0) {
                        if (NetworkConfig.addQuickText(text)) {
                            Prompt
                                    .alert(MessageResources.getMessage(1077),
                                            AlertType.CONFIRMATION, this);
                        } else {
                            Prompt.alert(MessageResources.getMessage(66),
                                    AlertType.CONFIRMATION, this);
                        }
                    }
                } else if (command == deleteCommand) {
                    Prompt prompt = new Prompt(this.controller, this);
                    prompt.showConfirm(null, MessageResources.getMessage(1082), false, MessageResources
                            .getMessage(27), 667, false);
                    prompt.openScreen();
                } else if (command == clearCommand) {
                    Prompt prompt = new Prompt(this.controller, this);
                    prompt.showConfirm(null, MessageResources.getMessage(109), false, MessageResources
                            .getMessage(27), 668, false);
                    prompt.openScreen();
                } else if (command == this.phoneCommand) {
                    // Items with link type 12 get this command. Their link text is handed to the
                    // platform as a mailto: URI.
                    try {
                        MobileClient.midlet.platformRequest(new StringBuffer().append("mailto:")
                                .append(item.linkText).toString());
                    } catch (ConnectionNotFoundException e) {
                        Log.logError("Platformrequest failed (email)", e);
                    }
                } else if (command == this.webCommand) {
                    try {
                        newChat = item.linkText;
                        String lower = newChat.toLowerCase();
                        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                            newChat = new StringBuffer().append("http://").append(newChat).toString();
                        }
                        MobileClient.midlet.platformRequest(newChat);
                        ImController.ensureTimer();
                    } catch (ConnectionNotFoundException e) {
                        Log.logError("Platformrequest failed (open URL)", e);
                    }
                } else if (command == this.callCommand) {
                    try {
                        newChat = item.linkText;
                        // Numeric text is dialed as it is. Other text is passed through
                        // replaceCharsIn for '-' and then for '.'.
                        if (!StringUtil.isNumeric(newChat)) {
                            newChat = StringUtil
                                    .replaceCharsIn('.', StringUtil.replaceCharsIn('-', newChat));
                        }
                        MobileClient.midlet.platformRequest(new StringBuffer().append("tel:")
                                .append(newChat).toString());
                    } catch (ConnectionNotFoundException e) {
                        Log.logError("Platformrequest failed (call)", e);
                    }
                } else if (command == sendCommand) {
                    if (this.inputBox != null) {
                        this.inputBox.edit();
                    }
                } else if (command == ChatScreen2.closeCommand || command == this.backCommand) {
                    // A close coming from a sub-screen returns to this form. Only closing the form
                    // itself saves the draft, clears current and dispatches extras.
                    if (screen != this.form) {
                        this.openScreen();
                    } else {
                        if (!this.isChatOnly) {
                            this.saveDraft();
                        }
                        current = null;
                        MobileClient.instance.dispatch(this.extras);
                    }
                } else if (!this.isChatOnly) {
                    this.saveDraft();
                }
            } else {
                // The email command opens BlockUserScreen in mode 1, the url command in mode 2.
                short mode = (short) (command == this.emailCommand ? 1 : 2);
                this.controller.mainWindow.screen = new BlockUserScreen(this.controller, this, mode,
                        this.chatId, this.title, null);
                this.controller.mainWindow.screen.openScreen();
            }
        } else {
            // Empty input sends nothing and just reshows the form. Otherwise the line is stored as
            // type 1 before it goes to the session, so it appears even if sending fails later.
            if ((newChat = this.getInputText()).length() > 0) {
                String account = NetworkConfig.getStringSetting((short) 101);
                // On Yahoo the stored sender comes from setting 140, not the account from setting
                // 101. The message is still sent from the account.
                if (NetworkConfig.isYahooSelected()) {
                    storeIncomingMessage(this.chatId, NetworkConfig
                            .getStringSetting((short) 140), newChat, (short) 1);
                } else {
                    storeIncomingMessage(this.chatId, account, newChat, (short) 1);
                }
                this.controller.session.sendMessage(account, this.chatId, newChat, "text/plain", null,
                        3);
                this.clearInput();
                this.firstMessage = false;
                // Setting 154 is reset to 0 after the AVAILABLE update, so this runs only once per
                // time the setting is set to 1.
                if (NetworkConfig.isYahooSelected() && NetworkConfig.getIntSetting((short) 154) == 1) {
                    this.controller.session.sendContactUpdate("", "AVAILABLE", "", "", null, false, null,
                            false, false, false, 3);
                    NetworkConfig.setIntSetting((short) 154, 0);
                    ImController.instance2.sendPresence(0, null, true, 0, false);
                    if (this.controller.mainWindow != null) {
                        this.controller.mainWindow.update();
                    }
                }
                screen.invalidate(true);
            }
            this.openScreen();
        }
    }

    public final void activate() {
        displayedForm = this.form;
        if (this.form != null) {
            this.form.invalidate(true);
        }
    }

    public static void startChat(ImController controller, PromptListener listener, String chatId,
            String title, int promptId) {
        if (UserLinkListScreen.linkStore.getMaxEntries() <= ChatManager.getMessageCount(chatId)) {
            Prompt.showAlert(null, MessageResources.getMessage(1086), AlertType.ERROR,
                    -2, listener);
        } else {
            Prompt prompt = new Prompt(controller, listener);
            prompt.showInput(MessageResources.getMessage(1075), "", NetworkConfig.getTransportOptions(title),
                    MessageResources.getMessage(29), 0, 30, false, null, promptId, false, true,
                    MessageResources.getMessage(25), null);
            prompt.openScreen();
        }
    }

    public static void storeIncomingMessage(String chatId, String sender, String text, short type) {
        boolean isIncoming = false;
        boolean numericChat = false;
        String prefix = "";
        String suffix = "";
        if (StringUtil.isNumeric(chatId)) {
            numericChat = true;
        }
        // Types 2, 5 and 6 count as incoming. Types 1 and 4 get the outgoing arrow. Any other type
        // gets no prefix when flag 112 is set.
        if (type == 2 || type == 5 || type == 6) {
            isIncoming = true;
        }
        if (NetworkConfig.getFlag((short) 112)) {
            if (isIncoming) {
                if (!NetworkConfig.isMsnSelected()) {
                    prefix = "> ";
                } else {
                    prefix = ">>";
                }
            } else if (type == 1 || type == 4) {
                if (NetworkConfig.isMsnSelected()) {
                    prefix = "<<";
                } else {
                    prefix = "< ";
                }
            } else {
                prefix = "";
            }
        } else if (type == 2 || type == 1) {
            prefix = new StringBuffer().append(sender).append(": ").toString();
        }
        StringBuffer line;
        StringUtil.appendPrefix(line = new StringBuffer(), '\ue003', type);
        // Types 4, 5 and 6 are appended as raw characters. Every other type goes through
        // StringUtil.toDisplay first.
        if (type == 5 || type == 6 || type == 4) {
            line.append(new StringBuffer().append(prefix).append(text).append(suffix).toString()
                    .toCharArray());
        } else {
            line.append((Object) StringUtil.toDisplay(new StringBuffer().append(prefix).append(text)
                    .append(suffix).toString().toCharArray(), false));
        }
        // Newlines become spaces, so each stored entry holds exactly one line.
        String displayLine = line.toString().replace('\n', ' ');
        // Numeric chat ids are never stored. They are still shown on the open form even when it
        // belongs to another chat.
        if (!numericChat) {
            ChatManager.storeMessage(chatId, displayLine);
        }
        ChatWindow chatForm;
        // With no open form the message is only stored.
        if ((chatForm = current) == null) {
            return;
        }
        Item[] lines;
        if ((isActiveChat(chatId) || numericChat)
                && (lines = NetworkConfig.layoutText(chatForm.form, displayLine.toCharArray(), false, true,
                StringUtil.getStyle())).length > 0) {
            if (chatForm.firstMessage) {
                chatForm.firstMessage = false;
            }
            if (!chatForm.form.hasRoom(lines.length)) {
                chatForm.form.makeRoom(lines.length);
            }
            chatForm.form.appendItems(lines, false);
            Item lastItem = lines[lines.length - 1];
            chatForm.form.scrollTo(lastItem, false);
        }
        if (ImController.instance2.mainWindow != null) {
            ImController.instance2.mainWindow.refresh();
            Log.log(new StringBuffer()
                    .append("ChatForm.storeMessageAndUpdateUi::    received new  message for chatID :    ")
                    .append(chatId).toString());
        }
    }

    public static boolean isActiveChat(String chatId) {
        ChatWindow chatForm;
        if ((chatForm = current) != null && chatForm.chatId.equals(chatId)) {
            return true;
        }
        return false;
    }

    private void appendLine(String text) {
        // firstMessage is cleared even when the text lays out to no items.
        if (this.firstMessage) {
            this.firstMessage = false;
        }
        Item[] lines;
        if (!this.form.hasRoom((lines = NetworkConfig.layoutText(this.form, text.toCharArray(),
                false, true, StringUtil.getStyle())).length)) {
            this.form.makeRoom(lines.length);
        }
        this.form.appendItems(lines, false);
        // Only full chats jump to the end after each appended line.
        if (!this.isChatOnly) {
            this.form.scrollToEnd();
        }
    }

    public final void onPromptResult(String text, int index, int promptId, boolean confirmed) {
        // The caret is read before anything is inserted, so the text lands where the cursor was
        // when the prompt opened.
        int caret = this.getCaretPosition();
        if (promptId == 112 && confirmed) {
            this.setInputCursor(StringUtil.symbolAt(index), caret);
            if (caret == 0) {
                this.form.invalidate(true);
            }
        } else if (promptId == 111 && confirmed) {
            // A quick text is inserted with a trailing space.
            this.setInputCursor(new StringBuffer().append(text).append(" ").toString(),
                    caret);
            if (caret == 0) {
                this.form.invalidate(true);
            }
        } else if (promptId == 110) {
            // A cancelled prompt, or one with no text, returns to the form instead of adding an
            // entry.
            if (confirmed && text != null) {
                ChatManager.addEntry(this.chatId, text, this, UserLinkListScreen.linkStore);
            } else {
                MobileClient.instance.showScreen(this.form);
            }
        } else if (promptId == 667) {
            // Deleting removes the chat from the main window and shows a prompt carrying extras.
            // Cancelling in the foreground also saves the draft.
            if (confirmed) {
                if (this.controller.mainWindow != null) {
                    this.controller.mainWindow.removeChat(this.chatId);
                }
                Prompt.showPrompt(null, MessageResources.getMessage(2), AlertType.CONFIRMATION,
                        1500, this, this.extras);
                return;
            }
            if (!isBackground) {
                this.showForm();
                if (this.inputBox != null) {
                    this.saveDraft();
                }
            } else {
                MobileClient.instance.showScreen(this.form);
            }
        } else if (promptId == 668) {
            if (confirmed) {
                String[] chatNames = ChatManager.getChatNames();
                if (chatNames != null) {
                    for (int i = 0; i < chatNames.length; i++) {
                        // Chat names are stored with a prefix that is stripped first. The
                        // foreground removes each chat from the main window, while the background
                        // opens each one through ChatManager.
                        String name = ChatManager.stripPrefix(chatNames[i]);
                        if (!isBackground) {
                            if (this.controller.mainWindow != null) {
                                this.controller.mainWindow.removeChat(name);
                            }
                        } else {
                            ChatManager.openChat(name);
                        }
                    }
                }
                Prompt.alert(MessageResources.getMessage(108), AlertType.CONFIRMATION, this);
                return;
            }
            if (!isBackground) {
                this.showForm();
            } else {
                MobileClient.instance.showScreen(this.form);
            }
        } else {
            // Prompt ids this form does not know are ignored.
            if (promptId != 120) {
                return;
            }
            if (confirmed) {
                BlockUserScreen blockScreen;
                (blockScreen = new BlockUserScreen(this.controller, this,
                        (short) 4, this.chatId, this.title, null))
                        .openScreen();
                return;
            }
            this.showForm();
        }

    }

    private void showForm() {
        MobileClient.instance.showScreen(this.form);
    }

    public final Command[] getItemCommands(Item item, ChatScreen2 screen) {
        // Link items get only their own command, and type 13 gets none. Every other item gets a
        // fixed 12-slot array in which hidden commands are null.
        if (item.linkType == 13) {
            return new Command[0];
        }
        if (item.linkType == 12) {
            return new Command[]{this.phoneCommand};
        } else if (item.linkType == 10) {
            return new Command[]{this.webCommand};
        } else if (item.linkType == 11) {
            return new Command[]{this.callCommand};
        } else {
            boolean blocked = false;
            boolean inList = false;
            int blockMode = NetworkConfig.getIntSetting((short) 106);
            boolean canBlock = false;
            boolean hasText = false;
            // Without a contact list, blocked, inList, canBlock and hasText all stay false, so
            // email, url and paste are hidden.
            if (this.controller.session.contactList != null) {
                blocked = this.controller.session.contactList.isBlocked(this.chatId);
                inList = this.controller.session.contactList.contains(this.chatId);
                // With block mode 2, contacts already in the list cannot be blocked.
                canBlock = !(2 == blockMode && inList);
                if (this.inputBox != null) {
                    hasText = this.inputBox.getText().length() > 0;
                }
            }
            if (NetworkConfig.isMsnSelected()) {
                String account;
                if ((account = NetworkConfig.getStringSetting((short) 101)
                        .toLowerCase()).indexOf("@hotmail.com") == -1
                        && account.indexOf("@msn.com") == -1) {
                    account.indexOf("@hotmail-ppe.com");
                }
            }
            Command[] commands;
            return commands = new Command[]{
                    this.isChatOnly || (NetworkConfig.isMsnSelected() && blocked) ? null
                            : this.selectCommand, this.isChatOnly || inList ? null : this.openCommand,
                    !canBlock || this.isChatOnly || blocked ? null : this.emailCommand,
                    !canBlock || this.isChatOnly || !blocked ? null : this.urlCommand,
                    this.isChatOnly ? null : this.sendCommand,
                    this.isChatOnly || (NetworkConfig.isMsnSelected() && blocked) ? null
                            : this.loadCommand, this.isChatOnly ? null : this.attachCommand,
                    this.isChatOnly || !hasText ? null : this.pasteCommand,
                    this.isChatOnly || this.firstMessage ? null : composeCommand,
                    !this.isChatOnly || isBackground ? deleteCommand : null,
                    isBackground || !this.isChatOnly && NetworkConfig
                            .isAimSelected() ? clearCommand : null, this.isChatOnly ? null
                            : this.backCommand};
        }
    }

    private void saveDraft() {
        ImController.instance2.storeDraft(this.chatId, this.getInputText());
    }

    private void loadDraft() {
        String draft;
        if ((draft = ImController.instance2.getDraft(this.chatId)) != null) {
            this.setInputText(draft);
        }
    }

    private String getInputText() {
        return this.inputBox.getText();
    }

    /**
     * The box is cleared first, so the inserted text replaces the contents rather than adding to
     * them.
     */
    private void setInputText(String text) {
        this.inputBox.setText("");
        this.inputBox.insert(text, 0);
    }

    private void setInputCursor(String text, int position) {
        this.inputBox.insert(text, position);
    }

    private void clearInput() {
        if (this.inputBox != null) {
            this.inputBox.setText("");
            this.inputBox.setActive(true);
        }
    }

    private int getCaretPosition() {
        if (this.inputBox != null) {
            return this.inputBox.caretPosition;
        }
        return 0;
    }

    public final boolean isDialog() {
        return false;
    }

    /**
     * Private queries and plain chats are dropped, and the rest are joined with ';' and split
     * again. Example: ["a","q","b"] with "q" dropped gives "a;b", then the split result.
     */
    public static String[] filterRecipients(String[] recipients) {
        StringBuffer joined = new StringBuffer();
        boolean first = true;
        boolean filtered = false;
        int i;
        for (i = 0; i < recipients.length; i++) {
            if (ChatManager.isPrivateQuery(recipients[i]) || ChatManager.isPlainChat(recipients[i])) {
                filtered = true;
            } else {
                if (!first) {
                    joined.append(';');
                } else {
                    first = false;
                }
                joined.append(recipients[i]);
            }
        }
        StringUtil.splitList(joined.toString());
        // If nothing was dropped, the same array is returned. If everything was dropped, the
        // result is an empty array.
        if (!filtered) {
            return recipients;
        }
        if (joined.length() == 0) {
            return new String[0];
        }
        return StringUtil.splitList(joined.toString());
    }
}
