package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * One screen class builds several kinds of form: lists, text prompts, confirmations and alerts.
 * The mode field records which one is showing, and onCommand dispatches on it. Results go back
 * through listener.onEvent(text, index, returnCode, flag), where flag is false when the form was
 * dismissed.
 */
public final class PromptScreen extends BaseScreen {
    private int returnCode;
    private MenuScreen form;
    private FormItem textItem;
    private FormItem listItem;
    private boolean confirmFirst;
    private String confirmText;
    private boolean closeOnSelect = true;
    private FormItem checkItem;
    private int mode;
    private Object[] payload;
    private boolean dispatched = false;

    private short storeKey;
    private boolean numericOnly;
    private FormItem choiceGroup;
    private boolean hasTextEntry = false;

    private Command selectCommand;
    private Command secondCommand;
    private Command thirdCommand;
    private Command helpCommand = new Command(Messages.get(1072), Command.SCREEN, 30);
    private Command optionsCommand;
    private Command restartCommand;

    public final void refreshScene() {
    }

    public final void onCommand(Command command, Widget activeItem, MenuScreen form) {
        try {
            if (command == restartCommand) {
                PromptScreen promptScreen = new PromptScreen(this.midlet, this);
                // The looked-up text is not used
                Messages.get(1046);
                // The result arrives in onEvent with code 112. The -1 key means it goes to the
                // listener rather than being stored.
                promptScreen.showNumberedList(false, 112, true, (short) -1);
                promptScreen.refreshView();
                return;
            }
            if (command == optionsCommand) {
                String[] options = {
                        Messages.get(44)
                        , Messages.get(45)
                        , Messages.get(46)
                        , Messages.get(47)
                        , Messages.get(48)
                        , Messages.get(49)
                        , Messages.get(50)
                        , Messages.get(51)
                        , Messages.get(52)
                        , Messages.get(53)
                };
                PromptScreen promptScreen = new PromptScreen(this.midlet, this);
                // The choice arrives in onEvent with code 111, and the help command is added for
                // that code.
                promptScreen.showChoice(Messages.get(1048), options, null, 0, false, 111, true, (short) -1);
                promptScreen.refreshView();
                return;
            }
            // This check runs before the mode branches, so these commands always report a
            // dismissal (index 0, flag false) whatever form is showing.
            if (command == okCommand
                    || command == thirdCommand
                    || command == MenuScreen.deleteCommand) {
                listener.onEvent(null, 0, returnCode, false);
                if (closeOnSelect) {
                    listener.refreshView();
                }
            } else if (mode == PromptScreen.Forms.LIST || mode == PromptScreen.Forms.NUMBERED_LIST) {
                if (command == List.SELECT_COMMAND
                        || command == MenuScreen.okCommand
                        || command == helpCommand
                        || command == backCommand) {
                    FormItem formItem = (FormItem) this.form.focusedItem;
                    String val = null;
                    val = formItem.getText();
                    // List items carry their option index in label as a decimal string, set when
                    // they are added. A label that is not a number throws, and the catch below
                    // then refreshes this screen.
                    int index = Integer.parseInt(formItem.label);

                    // The help command changes returnCode to 113 before the result is reported, so
                    // the listener sees 113. The screen then stays open because 113 is excluded
                    // from closing below.
                    if (command == helpCommand) {
                        returnCode = 113;
                    }

                    // With a config key the chosen index is stored and the listener is not told.
                    // Without one (-1) the listener gets the text and index.
                    if (storeKey != -1) {
                        Config.setInt(storeKey, index);
                    } else {
                        listener.onEvent(val, index, returnCode, true);
                    }
                    if (confirmFirst) {
                        // In list mode the confirmation shows the selected item's text, not
                        // confirmText.
                        PromptScreen.showMessage(val, AlertType.CONFIRMATION, listener);
                    } else if (closeOnSelect && returnCode != 113) {
                        listener.refreshView();
                    }
                }
            } else if (mode == PromptScreen.Forms.PROMPT
                    || mode == PromptScreen.Forms.URI
                    || mode == PromptScreen.Forms.PROMPT3) {
                if (command == selectCommand
                        || command == secondCommand) {
                    String str = textItem.getText().trim();
                    int maxLength = textItem.maxLength;

                    if (hasTextEntry && !Config.isValidInput(str)) {
                        showMessage(Messages.get(1011), AlertType.ERROR, this);
                        return;
                    }

                    // Limit user's input
                    if (str.length() > maxLength
                            // Check mandatory argument
                            || (numericOnly && str.length() == 0)) {
                        // Too-long input, or empty input while numericOnly is set, is ignored and
                        // the form stays open with no message.
                        return;
                    } else {
                        if (storeKey != -1) {
                            // Apply "http://" scheme
                            if (storeKey == 103 && !str.toLowerCase().startsWith("http://")) {
                                str = "http://" + str;
                            }
                            Config.setString(storeKey, str);
                        } else if (command == selectCommand) {
                            // The primary command reports the selected choice index, or 0 when
                            // there is no choice group. The second command always reports index 1.
                            if (choiceGroup != null) {
                                listener.onEvent(str, choiceGroup.getSelectedIndex(), returnCode, true);
                            } else {
                                listener.onEvent(str, 0, returnCode, true);
                            }
                        } else {
                            listener.onEvent(str, 1, returnCode, true);
                        }
                    }
                    if (confirmFirst) {
                        PromptScreen.showMessage(confirmText, AlertType.CONFIRMATION, listener);
                    } else if (closeOnSelect) {
                        listener.refreshView();
                    }
                }
            } else if (mode == PromptScreen.Forms.CONFIRM) {
                if (command == selectCommand
                        || command == List.SELECT_COMMAND) {
                    listener.onEvent(null, 0, returnCode, true);
                    if (confirmFirst) {
                        PromptScreen.showMessage(confirmText, AlertType.CONFIRMATION, listener);
                    } else if (closeOnSelect) {
                        listener.refreshView();
                    }
                }
            } else if (mode == PromptScreen.Forms.CONFIRM_TEXT) {
                if (command == selectCommand) {
                    int selectedIndex = 0;
                    // Any non-negative selected index of the single check option is reported as 1;
                    // otherwise 0 is reported.
                    if (checkItem.getSelectedIndex() >= 0) {
                        selectedIndex = 1;
                    }
                    listener.onEvent(null, selectedIndex, returnCode, true);
                    if (confirmFirst) {
                        PromptScreen.showMessage(confirmText, AlertType.CONFIRMATION, listener);
                    } else if (closeOnSelect) {
                        listener.refreshView();
                    }
                }
            } else if (mode == PromptScreen.Forms.LIST2) {
                // This form never closes itself; the listener decides what happens next.
                if (command == selectCommand) {
                    listener.onEvent(null, listItem.getSelectedIndex(), returnCode, true);
                } else if (command == okCommand
                        || command == MenuScreen.deleteCommand) {
                    listener.onEvent(null, 0, returnCode, false);
                }
            } else if (mode == PromptScreen.Forms.ALERT) {
                listener.refreshView();
            } else if (mode == PromptScreen.Forms.DATA_ALERT) {
                // The dispatched flag lets the payload go out at most once per screen, even if
                // more commands arrive. The timeout is cleared first so the alert does not also
                // close by itself.
                if (!dispatched) {
                    dispatched = true;
                    this.form.setTimeout2(0);
                    ThreadedMidletApp.instance.dispatch(payload);
                }
            }
        } catch (Throwable t) {
            // Any failure while handling a command falls back to redrawing this screen.
            refreshView();
        }
    }

    public final void onChanged(Widget item) {
        // Update the text field's label when the last choice is selected
        if (item == choiceGroup) {
            if (item == choiceGroup) {
                if (choiceGroup.getSelectedIndex() == choiceGroup.getChoiceCount() - 1) {
                    textItem.label2 = Messages.get(71);
                } else {
                    textItem.label2 = Messages.get(1023);
                }
            }
        }
    }

    public final Command[] getCommands(Widget item, MenuScreen form) {
        if (mode == PromptScreen.Forms.NUMBERED_LIST) {
            // For focused items of type 6, the label is parsed as the option index, so it must
            // hold a number.
            if (item != null && item.itemType == 6) {
                int index = Integer.parseInt(item.label);
                String prefix = "";
                // Only the first ten options get a key prefix, numbered cyclically: index 0 gives
                // "1. ", index 8 gives "9. " and index 9 gives "0. ". Index 10 and above gets
                // none.
                if (index < 10) {
                    prefix = ((index + 1) % 10) + ". ";
                }
                // Replace the caption with the focused option
                this.form.setItem(1, FormItem.createStringItem(this.form,
                        prefix + StringUtil.labels[index] + " " + StringUtil.optionText(index)));
                ScreenView view = DisplayManager.getCurrentView();
                if (view != null) {
                    view.redraw();
                }
            }
        }
        return super.getCommands(item, form);
    }

    private static final class Forms {
        static final int LIST = 0;
        static final int PROMPT = 1;
        static final int CONFIRM = 2;
        static final int URI = 4;
        static final int CONFIRM_TEXT = 5;
        static final int PROMPT3 = 7;
        static final int ALERT = 8;
        static final int NUMBERED_LIST = 9;
        static final int DATA_ALERT = 10;
        static final int LIST2 = 11;
    }

    private static MenuScreen buildSelectForm(String title, String text, Command backCommand, CommandHandler commandHandler) {
        MenuScreen form = new MenuScreen(commandHandler);
        form.addItem(FormItem.createStringItem(form, title));

        Widget[] items = FormItem.splitTextWithFont(form, text, StringUtil.getFont(), false, true, -1, false, false, false);
        if (items != null) {
            form.addItems(items, true);
        }

        if (backCommand != null) {
            form.setBackCommand(backCommand);
        }
        return form;
    }

    // For AppCallback
    public final void onEvent(String text, int index, int code, boolean flag) {
        // Code 112 comes back from the numbered list opened by the restart command. Index 0
        // appends suffixes[0]; index n appends suffixes[suffixIndexes[n - 1]], e.g. index 3 uses
        // suffixIndexes[2].
        if (code == 112
                && flag) {
            String enc = null;
            if (index == 0) {
                enc = " " + StringUtil.suffixes[0];
            } else if (index - 1 < StringUtil.suffixIndexes.length) {
                try {
                    enc = " " + StringUtil.suffixes[StringUtil.suffixIndexes[index - 1]];
                } catch (ArrayIndexOutOfBoundsException ignore) {
                }
            }
            textItem.setTextAndCursor(textItem.getText() + enc);
            return;
        }

        // Code 111 comes back from the options choice list. The chosen text is appended to the
        // text field as it is.
        if (code == 111
                && flag) {
            textItem.setTextAndCursor(textItem.getText() + text);
            return;
        }
    }

    public PromptScreen(MainController midlet, AppCallback listener) {
        super(midlet, listener);
        numericOnly = false;
        selectCommand = MenuScreen.editCommand;
        // Defaults for every form kind. okCommand doubles as the back command, so pressing back
        // reports a dismissal.
        okCommand = MenuScreen.cancelCommand;
    }

    /**
     * Builds the numbered list. A stored config value, when a key is given, replaces state. The
     * caption item shows option 0 until another option takes focus.
     */
    public final void showNumberedList(boolean isFirst, int eventId, boolean isBack, short option) {
        if (StringUtil.labels == null) {
            StringUtil.init();
        }

        confirmFirst = isFirst;
        returnCode = eventId;
        mode = PromptScreen.Forms.NUMBERED_LIST;
        closeOnSelect = isBack;
        storeKey = option;

        if (storeKey != -1) {
            state = Config.getInt(storeKey);
        }

        form = new MenuScreen(this);
        form.setAutoLayout(false);
        form.iconId = -1;

        FormItem item = FormItem.createStringItem(form, "1. " + StringUtil.labels[0] + " " + StringUtil.optionText(0));
        form.addItem(item);

        // Each option item stores its index in label so onCommand and getCommands can parse it
        // back.
        for (int i = 0; i < StringUtil.optionCount; i++) {
            FormItem customItem = FormItem.createFramedImage(form, 1536, null, i, StringUtil.optionCount, false, true, true);
            // Store the index of its associated option
            customItem.label = String.valueOf(i);
            customItem.index = 1;
            customItem.foregroundColor = MenuScreen.foregroundColor;

            if (i == 0) {
                form.setNumberedList(customItem);
            }

            form.addItem(customItem);
        }

        form.addCommand(MenuScreen.okCommand);
        form.setBackCommand(MenuScreen.cancelCommand);

        scene = form;
    }

    public final void showChoice(String title, String[] titles, short[] texts, int hint, boolean isFirst, int eventId, boolean isBack, short option) {
        buildChoice(title, titles, texts, hint, isFirst, eventId, isBack, option, false);
    }

    public final void buildChoice(String title, String[] title2, short[] texts, int hint, boolean isFirst, int eventId, boolean isBack, short option, boolean eventSource) {
        confirmFirst = isFirst;
        returnCode = eventId;
        mode = PromptScreen.Forms.LIST;
        closeOnSelect = isBack;
        // hint is the initial focus index, but a stored config value overrides it when a key is
        // given.
        state = hint;
        storeKey = option;

        if (storeKey != -1) {
            state = Config.getInt(storeKey);
        }

        form = new MenuScreen(this);
        form.setAutoLayout(false);

        FormItem stringItem = FormItem.createStringItem(form, title);
        form.addItem(stringItem);

        int hint2 = state;

        appendChoicesEx(form, title2, texts, hint2, eventSource);

        form.setBackCommand(okCommand);

        if (title2 != null && title2.length > 0) {
            form.addCommand(MenuScreen.okCommand);
            // The help command, which reports code 113, is offered only on the options list.
            if (returnCode == 111) {
                form.addCommand(helpCommand);
            }
        }

        scene = form;
    }

    public final void showConfirm(String title, String message, boolean isFirst, String confirmText, int eventId, boolean isBack) {
        confirmFirst = isFirst;
        returnCode = eventId;
        this.confirmText = confirmText;
        closeOnSelect = isBack;
        mode = PromptScreen.Forms.CONFIRM;

        // On confirm forms the delete command replaces okCommand as the back command, so it
        // reports a dismissal.
        okCommand = MenuScreen.deleteCommand;
        form = buildSelectForm(title, message, okCommand, this);

        selectCommand = MenuScreen.editCommand;
        form.addCommand(selectCommand);

        scene = form;
    }

    public final void showTextConfirm(String title, String message
            , boolean isFirst, String confirmText
            , int eventId, boolean isBack, String option) {
        confirmFirst = isFirst;
        returnCode = eventId;
        this.confirmText = confirmText;
        closeOnSelect = isBack;
        mode = PromptScreen.Forms.CONFIRM_TEXT;
        selectCommand = MenuScreen.editCommand;

        MenuScreen form = new MenuScreen(this);

        if (!StringUtil.isEmpty(title)) {
            form.addItem(FormItem.createStringItem(form, title));
        }

        if (!StringUtil.isEmpty(message)) {
            Widget[] items = FormItem.splitTextWithFont(form, message, StringUtil.getFont(), false, false, -1, false, false, false);
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    form.addItem(items[i]);
                }
            }
        }

        int[] bgColors = {66560, 66304};
        checkItem = FormItem.createChoiceGroup(form, null, Choice.MULTIPLE, new String[]{option}, bgColors);
        checkItem.focusable = false;
        form.addItem(checkItem);

        form.setFocusedItem(checkItem);

        form.addCommand(selectCommand);
        form.setBackCommand(okCommand);

        scene = form;
    }

    /**
     * A stored string, when a key is given and a value exists, takes precedence over text. The
     * result is then cut to maxSize, e.g. a 60-character value with maxSize 50 keeps its first 50
     * characters.
     */
    private void buildTextForm(String title, String label, String message
            , String text, String defButton, int maxLimit, int maxSize
            , boolean isFirst, String confirmText, int eventId
            , boolean isBack, String defButton2, short option, String defButton3) {
        confirmFirst = isFirst;
        returnCode = eventId;
        mode = PromptScreen.Forms.PROMPT;
        this.confirmText = confirmText;
        closeOnSelect = isBack;
        storeKey = option;

        if (text == null) {
            text = "";
        }

        String text2 = text;

        if (storeKey != -1) {
            text = Config.getString(storeKey);

            if (text == null) {
                text = text2;
            }
        }

        if (text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }

        MenuScreen form = new MenuScreen(this);

        form.clearIcon();

        if (!StringUtil.isEmpty(title)) {
            form.addItem(FormItem.createStringItem(form, title));
        }

        if (!StringUtil.isEmpty(message)) {
            Widget[] items = FormItem.splitText(form, message, false, true, 0, false, false);
            form.addItems(items, true);
        }
        textItem = FormItem.createTextFieldWithLimit(form, label, text, maxLimit, maxSize);
        form.addItem(textItem);

        // Move the cursor to input field
        form.setFocusedItem(textItem);

        // Without a button label the primary command stays the default editCommand.
        if (!StringUtil.isEmpty(defButton)) {
            selectCommand = form.addTextCommand(defButton);
        }
        form.addCommand(selectCommand);

        if (defButton2 != null) {
            secondCommand = form.addTextCommand(defButton2);
            form.addCommand(secondCommand);
        }

        if (defButton3 != null) {
            thirdCommand = form.addTextCommand(defButton3);
            form.addCommand(thirdCommand);
        }

        form.setBackCommand(okCommand);

        scene = form;
    }

    public final void showTextEntry(String title, String label, String text
            , String defButton, int maxLimit, int maxSize
            , boolean isFirst, String confirmText, int eventId
            , boolean isBack, boolean isRequired) {
        this.numericOnly = isRequired;

        buildTextForm(title, label, null, text, defButton, maxLimit
                , maxSize, isFirst, confirmText, eventId, isBack, null
                , (short) -1, null);
    }

    public final void showTextEntryWithTitle(String title, String label
            , String text, String defButton, int maxLimit, int maxSize
            , boolean isFirst, String confirmText, int eventId
            , boolean isBack, boolean isRequired, String option) {
        this.numericOnly = isRequired;

        buildTextForm(title, label, null, text, defButton, maxLimit
                , maxSize, isFirst, confirmText, eventId
                , isBack, null, (short) -1, option);
    }

    public final void showInfo(int eventId, String title, String text) {
        showTextInput(eventId, title, Messages.get(1023), text, 0);
    }

    /**
     * kind 0 on ICQ adds 0x40000 to the field flags. kind 1 clears the flags and skips the input
     * validity check. numericOnly is always set here, so an empty entry is rejected.
     */
    public final void showTextInput(int eventId, String title, String label
            , String text, int kind) {
        hasTextEntry = true;

        int flags = 1;
        if (kind == 0 && Config.isIcq()) {
            flags = 1 | 0x40000;
        }

        if (kind == 1) {
            flags = 0;
            hasTextEntry = false;
        }

        numericOnly = true;
        confirmFirst = false;
        returnCode = eventId;
        mode = PromptScreen.Forms.PROMPT3;
        confirmText = Messages.get(33);
        closeOnSelect = false;
        storeKey = -1;

        int maxSize;
        // The text limit is 64 characters on MSN and 50 otherwise, the same as in appendTextField.
        if (Config.isMsn()) {
            maxSize = 64;
        } else {
            maxSize = 50;
        }

        if (text == null) {
            text = "";
        } else if (text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }

        MenuScreen form = new MenuScreen(this);

        form.iconId = -1;

        FormItem stringItem = FormItem.createStringItem(form, title);
        form.addItem(stringItem);

        textItem = FormItem.createTextFieldWithLimit(form, label, text, flags, maxSize);
        form.addItem(textItem);

        if (Config.isIcq()) {
            textItem.cycleInputMode(true);
        }

        if (kind == 0
                && Config.isMsn()) {
            int[] bgColors = {68864, 69120};
            choiceGroup = FormItem.createChoiceGroup(form, null, Choice.EXCLUSIVE, StringUtil.splitOptions(Messages.get(66)), bgColors);
            // A negative stored selection falls back to the first option.
            int state = Config.getInt((short) 125);
            if (state < 0) {
                state = 0;
            }
            choiceGroup.setChoiceSelected(state, true);
            form.addItem(choiceGroup);
        }

        form.setFocusedItem(textItem);

        scene = form;

        form.addCommand(selectCommand);
        form.setBackCommand(okCommand);

        if (kind == 0
                && Config.isMsn()
                && choiceGroup.getSelectedIndex() == choiceGroup.getChoiceCount() - 1) {

            // Same label rule as onChanged, applied once so the initial selection shows the right
            // label.
            textItem.label2 = Messages.get(71);
        }
    }

    public static void showMessageEx(String text, AlertType type, AppCallback listener, boolean isJustify) {
        PromptScreen form = new PromptScreen(MainController.instance2, listener);

        form.buildAlert(null, text, (short) -1, type, 1500, listener, isJustify);
        ThreadedMidletApp.instance.dispatch(form.createScreen());
    }

    /**
     * Replaces the listener with the one given, so alert commands return there. ERROR alerts get a
     * command to dismiss them.
     */
    private void buildAlert(String title, String message, short icon
            , AlertType type, int timeout, AppCallback listener
            , boolean isJustify) {
        mode = PromptScreen.Forms.ALERT;

        form = new MenuScreen(this);

        if (title != null) {
            form.addItem(FormItem.createStringItem(form, title));
        }

        // Show icon if available
        if (icon != -1) {
            form.addItem(FormItem.createImage(form, icon, "", true));
        }

        if (message != null) {
            Widget[] items = FormItem.splitTextFull(form, message, StringUtil.getFont(), false, -1, false, false, false, form.getWidth2(), false, isJustify);
            form.addItems(items, true);
        }

        if (type == AlertType.ERROR) {
            form.addCommand(MenuScreen.editCommand);
        }

        // Errors stay on screen when the timeout is not applied
        if (timeout != Alert.FOREVER
                && (!Config.isMsn()
                || type != AlertType.ERROR)) {
            // On MSN, error alerts never time out. Other alerts time out unless the timeout is
            // Alert.FOREVER.
            form.setTimeout2(timeout);
        }

        this.listener = listener;

        scene = form;
    }

    private void showAlert(String title, String message, short icon
            , AlertType type, int timeout, AppCallback listener) {
        buildAlert(title, message, icon, type, timeout, listener, false);
    }

    public static MenuScreen createListForm(String title, String[] labels, Command backCommand, CommandHandler listener) {
        return buildListForm(title, labels, null, backCommand, listener);
    }

    private static MenuScreen buildListForm(String title, String[] labels, short[] values, Command backCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);
        form.addItem(FormItem.createStringItem(form, title));
        appendChoices(form, labels, values, 0);
        form.setBackCommand(backCommand);
        return form;
    }

    private static void appendChoices(MenuScreen mp, String[] labels, short[] values, int index) {
        appendChoicesEx(mp, labels, values, index, false);
    }

    private static void appendChoicesEx(MenuScreen mp, String[] labels, short[] values, int index, boolean eventSource) {
        if (labels != null) {
            // A null array adds nothing. An empty array adds a single placeholder item instead of
            // options.
            if (labels.length == 0) {
                Widget item = FormItem.createCycleItem(mp, Messages.get(42), true, (short) 1);
                mp.addItem(item);
            } else {
                for (int i = 0; i < labels.length; i++) {
                    Widget item = null;
                    // values must be at least as long as labels.
                    if (values != null) {
                        item = FormItem.createCycleItemWithValue(mp, labels[i], values[i]);
                    } else {
                        item = FormItem.createToggleItem(mp, labels[i], eventSource);
                    }

                    // Store the index of its associated option
                    item.label = String.valueOf(i);

                    mp.addItem(item);
                    // An index outside 0..length-1 leaves focus unchanged.
                    if (index == i) {
                        mp.setFocusedItem(item);
                    }
                }
            }
        }
    }

    public static void showMessage(String message, AlertType type, AppCallback listener) {
        showTimedAlert(null, message, type, 1500, listener);
    }

    public static void showTimedAlert(String title, String text, AlertType alertType, int alertTime, AppCallback returnTo) {
        PromptScreen screen = new PromptScreen(MainController.instance2, returnTo);
        screen.showAlert(title, text, (short) -1, alertType, alertTime, returnTo);
        ThreadedMidletApp.instance.dispatch(screen.createScreen());
    }

    public static void showDataAlert(String title, String text
            , AlertType alertType, int alertTime, AppCallback returnTo
            , Object[] data) {
        PromptScreen screen = new PromptScreen(MainController.instance2, returnTo);
        screen.showAlert(title, text, (short) -1, alertType, alertTime, returnTo);
        // The mode is set after showAlert because buildAlert always sets ALERT. Setting it first
        // would be overwritten.
        screen.mode = PromptScreen.Forms.DATA_ALERT;
        screen.payload = data;
        screen.dispatched = false;
        // The screen itself is packed as a signal rather than its built screen being dispatched.
        ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packSignal(screen));
    }

    public static AppCallback createTimedAlert(String title
            , String text, AlertType type, int timeout, AppCallback listener) {
        PromptScreen screen = new PromptScreen(MainController.instance2, listener);
        screen.showAlert(title, text, (short) -1, type, timeout, listener);
        return screen;
    }

    public static AppCallback createDataAlert(String title, String text
            , AlertType type, int timeout, AppCallback listener
            , Object[] data) {
        PromptScreen screen = new PromptScreen(MainController.instance2, listener);
        screen.showAlert(title, text, (short) -1, type, timeout, listener);
        screen.mode = PromptScreen.Forms.DATA_ALERT;
        screen.payload = data;
        screen.dispatched = false;

        // Returned without being dispatched; the caller must show it.
        return screen;
    }

    public static MenuScreen createForm(String title, String message, Command backCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);
        layoutProgress(form, title, message, backCommand);
        return form;
    }

    public static MenuScreen createTwoCommandForm(String title, String message
            , Command command, Command backCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);

        if (!StringUtil.isEmpty(title)) {
            form.addItem(FormItem.createStringItem(form, title));
        }
        if (message != null) {
            StringBuffer header = new StringBuffer();
            StringUtil.appendCode(header, '\ue003', (short) 0);
            header.append((Object) StringUtil.processChars(message.toCharArray(), false));

            Widget[] items = StringUtil.wrapText(form
                    , header.toString().toCharArray(), false, false, MenuScreen.defaultFont);

            form.addItems(items, false);
        }

        form.addCommand(command);

        form.setBackCommand(backCommand);

        return form;
    }

    /**
     * The flags and length limits match those in showTextInput for kind 0.
     */
    public static Widget appendTextField(MenuScreen form, String label
            , String textField) {
        int flags = 1;

        if (Config.isIcq()) {
            flags = 1 | 0x40000;
        }

        int maxSize;
        if (Config.isMsn()) {
            maxSize = 64;
        } else {
            maxSize = 50;
        }

        if (textField == null) {
            textField = "";
        } else if (textField.length() > maxSize) {
            textField = textField.substring(0, maxSize);
        }

        FormItem item = FormItem.createTextFieldWithLimit(form, label
                , StringUtil.prepareText(textField), flags, maxSize);
        return item;
    }

    public static Widget appendChoiceGroup(MenuScreen form, String message) {
        FormItem item = null;

        // On anything but MSN no group is built and null is returned.
        if (Config.isMsn()) {
            String labels = Messages.get(66);

            String[] options = StringUtil.splitOptions(labels);

            int[] bgColors = {68864, 69120};

            item = FormItem.createChoiceGroup(form, null
                    , Choice.EXCLUSIVE, options, bgColors);

            if (StringUtil.isEmpty(message)) {
                int selected = Config.getInt((short) 125);

                if (selected < 0) {
                    selected = 0;
                }

                item.setChoiceSelected(selected, true);

                item.focusIndex = 0;
            } else {
                boolean isSelected = false;

                // There is no break, so every option equal to the message is selected. Only when
                // none matches is the last option chosen.
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(message)) {
                        item.setChoiceSelected(i, true);
                        isSelected = true;
                    }
                }

                // Fall back to the last option
                if (!isSelected) {
                    item.setChoiceSelected(options.length - 1, true);
                }
            }
        }

        return item;
    }

    public static MenuScreen createInfoForm(String title, String message
            , Command selectCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);

        if (!StringUtil.isEmpty(title)) {
            form.addItem(FormItem.createStringItem(form, title));
        }

        if (message != null) {
            Widget[] items = FormItem.splitTextWithFont(form, message, StringUtil.getFont(), false, true, -1, false, false, false);
            form.addItems(items, true);
        }

        form.addCommand(selectCommand);

        return form;
    }

    public static FormItem layoutProgress(MenuScreen form, String title
            , String text, Command backCommand) {
        MenuScreen information = form;

        // Reserves three font lines plus 37 pixels below the title.
        int totalHeight = 3 * StringUtil.getFont().getHeight() + 37;

        information.clearIcon();

        FormItem message = FormItem.createStringItem(information, title);

        int usedHeight = totalHeight + message.getItemHeight();

        information.addItem(message);

        int kind = Config.getInt((short) 106);

        if (kind == 0) {
        } else if (kind == 1) {
        } else if (kind == 2) {
        } else if (kind == 3) {
        }

        // The stored kind indexes these arrays and must be within their bounds. The mask keeps the
        // low 16 bits of each entry.
        int color = Config.imageFrame[kind] & 0xFFFF;
        int count = Config.animationElements[kind] & 0xFFFF;

        int type = Config.isYahoo() ? 2 : Config.isAim() ? 1 : 0;

        FormItem animation = FormItem.createAnimation(information, 1792, color, Config.isYahoo() ? 1 : 0, type
                , count, false);

        final Image image = StringUtil.loadImage(1792);

        // Center the animation in the space left below the title
        int leftHeight = (DisplayManager.getHeight() - usedHeight
                - image.getHeight()) / 2;

        // Example: screen height 320, used height 120 and image height 40 give (320 - 120 - 40) /
        // 2 = 80 above and 78 below. The spacers go negative when the content is taller than the
        // screen.
        information.addItem(FormItem.createSpacer(information, leftHeight, false));

        information.addItem(animation);

        information.addItem(FormItem.createSpacer(information
                , leftHeight - 2, false));

        if (text != null) {
            Widget[] items = FormItem.splitTextWithFont(information, text, StringUtil.getFont(), false, false, -1, false, false, false);
            information.addItems(items, true);
        }

        if (backCommand != null) {
            information.setBackCommand(backCommand);
        }

        return animation;
    }

    /**
     * The text is fitted to width minus reserved pixels.
     */
    public static String fitText(String text, int width, int reserved) {
        Font font = StringUtil.getFont();
        return MenuScreen.fitString(font, text, width - reserved);
    }

    /**
     * Reserves the message's width minus the "%1" width. For example, a message 100 px wide, "%1"
     * 12 px wide and width 200 fit the text to 112 px.
     */
    public static String formatFitted(int messageId, String text, int width, Font font) {
        // Leave room for the message text around the "%1" placeholder
        String fitted = fitText(text, width, font.stringWidth(Messages.get(messageId)) - font.stringWidth("%1"));
        return Messages.get(messageId, new String[]{fitted});
    }

    public final boolean isPopupWindow() {
        return false;
    }
}
