/*
 * Builds the prompt, list, confirmation, alert and wait screens of the chat client and routes the
 * user's answer back to a ScreenCallback or into NetworkConfig settings. A show or build method
 * sets the reply fields (returnCode, confirmFirst, closeOnSelect, storeKey), sets mode, builds a
 * MenuScreen with this instance as its handler and stores it in both form and super.form. Those
 * steps must happen before any command reaches addCommand, which reads mode, form and the focused
 * item to decide what to report. Static helpers build free-standing forms, timed alerts and
 * progress layouts for other handlers without keeping any instance state.
 */
package unnamed;

import com.oz.mobile.libraries.application.AppContext;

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
 * through callback.onEvent(text, index, returnCode, flag), where flag is false when the form was
 * dismissed.
 */
public final class PromptScreen extends ScreenBase {
    /**
     * Event id passed as the code argument of every callback.onEvent call, so the listener can
     * tell which prompt answered; for example, 111 and 112 are the ids this class uses for its own
     * option and numbered sub-lists.
     */
    private int returnCode;
    private MenuScreen form;
    private ItemFactory textItem;
    private ItemFactory listItem;
    /**
     * When true, a handled selection is followed by a confirmation alert whose listener is
     * callback, instead of a direct callback.refresh().
     */
    private boolean confirmFirst;
    private String confirmText;
    /**
     * When true, callback.refresh() runs after a result is reported; defaults to true, and
     * showTextInput clears it so that screen stays up after submitting.
     */
    private boolean closeOnSelect = true;
    /**
     * Single-option check box of the CONFIRM_TEXT form; its selection decides whether index 0 or 1
     * is reported.
     */
    private ItemFactory checkItem;
    /**
     * One of the Forms constants; addCommand branches on it, so it must match the form that was
     * last built.
     */
    private int mode;
    /**
     * Objects handed to AppContext.engine.dispatch when a DATA_ALERT is acknowledged.
     */
    private Object[] payload;
    /**
     * Guards DATA_ALERT so the payload is dispatched at most once however many commands arrive.
     */
    private boolean dispatched = false;

    /**
     * Setting key for NetworkConfig, or -1; when not -1 the chosen index or entered text is
     * written to that setting and the callback is not notified.
     */
    private short storeKey;
    /**
     * When true, an empty trimmed entry is rejected silently in the text prompt modes.
     */
    private boolean numericOnly;
    /**
     * Exclusive choice group shown under the text field by showTextInput for kind 0 with MSN
     * selected; its selected index becomes the reported index.
     */
    private ItemFactory choiceGroup;
    /**
     * When true, the entered text must pass NetworkConfig.isValidAddress before it is accepted;
     * showTextInput sets it and clears it again for kind 1.
     */
    private boolean hasTextEntry = false;

    /**
     * Accept command of the prompt and confirm forms; the constructor sets it to
     * MenuScreen.okCommand and buildTextForm replaces it when a button label is given.
     */
    private Command selectCommand;
    /**
     * Optional extra button of buildTextForm; accepting with it reports index 1 instead of the
     * choice index.
     */
    private Command secondCommand;
    /**
     * Optional button of buildTextForm that is handled like back: it reports a dismissal.
     */
    private Command thirdCommand;
    /**
     * Added only to choice lists whose returnCode is 111; selecting with it reports 113 so the
     * list stays open for more picks.
     */
    private Command helpCommand = new Command(Strings.getString(1072), Command.SCREEN, 30);
    private Command optionsCommand;
    private Command restartCommand;

    public final void build() {
    }

    /**
     * Handles every command from the built form. Dismissal commands are checked first, then the
     * branch for the current mode reports through callback.onEvent or writes a setting, and
     * finally the screen is closed, confirmed or left open according to closeOnSelect and
     * confirmFirst. Any Throwable raised along the way ends in refresh() instead of propagating.
     */
    public final void addCommand(Command command, FormItem activeItem, MenuScreen form) {
        try {
            // Opens a numbered emoticon list with this screen as its listener and event 112;
            // onEvent then appends the chosen emoticon text to textItem.
            if (command == restartCommand) {
                PromptScreen promptScreen = new PromptScreen(this.host, this);
                // The looked-up text is not used
                Strings.getString(1046);
                promptScreen.showNumberedList(false, 112, true, (short) -1);
                promptScreen.refresh();
                return;
            }
            // Opens a choice list of ten strings with event 111; onEvent appends the picked string
            // to textItem.
            if (command == optionsCommand) {
                String[] options = {
                        Strings.getString(44)
                        , Strings.getString(45)
                        , Strings.getString(46)
                        , Strings.getString(47)
                        , Strings.getString(48)
                        , Strings.getString(49)
                        , Strings.getString(50)
                        , Strings.getString(51)
                        , Strings.getString(52)
                        , Strings.getString(53)
                };
                PromptScreen promptScreen = new PromptScreen(this.host, this);
                promptScreen.showChoice(Strings.getString(1048), options, null, 0, false, 111, true, (short) -1);
                promptScreen.refresh();
                return;
            }
            // Tested before the mode branches, so in every mode these commands report a dismissal
            // with index 0 and flag false.
            if (command == okCommand
                    || command == thirdCommand
                    || command == MenuScreen.exitCommand) {
                callback.onEvent(null, 0, returnCode, false);
                if (closeOnSelect) {
                    callback.refresh();
                }
            } else if (mode == PromptScreen.Forms.LIST || mode == PromptScreen.Forms.NUMBERED_LIST) {
                if (command == List.SELECT_COMMAND
                        || command == MenuScreen.okCommand
                        || command == helpCommand
                        || command == backCommand) {
                    // The label of each list item holds its option index as a decimal string, set
                    // when the list was built, so parseInt recovers the position even if the
                    // display text changes.
                    ItemFactory formItem = (ItemFactory) this.form.getFocusedItem();
                    String selectedText = null;
                    selectedText = formItem.getText();
                    int index = Integer.parseInt(formItem.getLabel());

                    // The help command reports 113 in place of returnCode, so the listener sees
                    // 113. The screen then stays open because 113 is excluded from closing below.
                    int code = returnCode;
                    if (command == helpCommand) {
                        code = 113;
                    }

                    // With a setting key the chosen index is only stored; the listener learns
                    // nothing of the selection.
                    if (storeKey != -1) {
                        NetworkConfig.setIntSetting(storeKey, index);
                    } else {
                        callback.onEvent(selectedText, index, code, true);
                    }
                    // The confirmation alert returns to callback, so the list is left either way;
                    // without it the list closes only when closeOnSelect is set and the help code
                    // was not used.
                    if (confirmFirst) {
                        PromptScreen.showMessage(selectedText, AlertType.CONFIRMATION, callback);
                    } else if (closeOnSelect && code != 113) {
                        callback.refresh();
                    }
                }
            } else if (mode == PromptScreen.Forms.PROMPT
                    || mode == PromptScreen.Forms.URI
                    || mode == PromptScreen.Forms.PROMPT3) {
                if (command == selectCommand
                        || command == secondCommand) {
                    // Leading and trailing blanks are removed before length checks and before the
                    // text is stored or reported.
                    String str = textItem.getText().trim();
                    int maxLength = textItem.maxLength;

                    // The error alert returns to this screen, so the user sees the message and
                    // then comes back to the unchanged prompt.
                    if (hasTextEntry && !NetworkConfig.isValidAddress(str)) {
                        showMessage(Strings.getString(1011), AlertType.ERROR, this);
                        return;
                    }

                    // Limit user's input
                    if (str.length() > maxLength
                            // Check mandatory argument
                            || (numericOnly && str.length() == 0)) {
                        // Too long or required-but-empty input is ignored with no message, leaving
                        // the prompt open.
                        return;
                    } else {
                        if (storeKey != -1) {
                            // Apply "http://" scheme
                            if (storeKey == 103 && !str.toLowerCase().startsWith("http://")
                                    && !str.toLowerCase().startsWith("https://")) {
                                str = "http://" + str;
                            }
                            NetworkConfig.setStringSetting(storeKey, str);
                        } else if (command == selectCommand) {
                            // The choice group's selected index is reported when present, so the
                            // listener receives both the text and which option was chosen.
                            if (choiceGroup != null) {
                                callback.onEvent(str, choiceGroup.getSelectedIndex(), returnCode, true);
                            } else {
                                callback.onEvent(str, 0, returnCode, true);
                            }
                        } else {
                            // Only secondCommand reaches here, and it always reports index 1
                            // whatever the choice group shows.
                            callback.onEvent(str, 1, returnCode, true);
                        }
                    }
                    // Text prompts confirm with confirmText, not the entered text, unlike the list
                    // branch.
                    if (confirmFirst) {
                        PromptScreen.showMessage(confirmText, AlertType.CONFIRMATION, callback);
                    } else if (closeOnSelect) {
                        callback.refresh();
                    }
                }
            } else if (mode == PromptScreen.Forms.CONFIRM) {
                if (command == selectCommand
                        || command == List.SELECT_COMMAND) {
                    // Confirmation forms carry no text or index; the true flag alone signals
                    // acceptance.
                    callback.onEvent(null, 0, returnCode, true);
                    if (confirmFirst) {
                        PromptScreen.showMessage(confirmText, AlertType.CONFIRMATION, callback);
                    } else if (closeOnSelect) {
                        callback.refresh();
                    }
                }
            } else if (mode == PromptScreen.Forms.CONFIRM_TEXT) {
                if (command == selectCommand) {
                    // Index 1 is reported when checkItem's getSelectedIndex is zero or more,
                    // otherwise 0, so the listener gets a yes/no for the single check box option.
                    int selectedIndex = 0;
                    if (checkItem.getSelectedIndex() >= 0) {
                        selectedIndex = 1;
                    }
                    callback.onEvent(null, selectedIndex, returnCode, true);
                    if (confirmFirst) {
                        PromptScreen.showMessage(confirmText, AlertType.CONFIRMATION, callback);
                    } else if (closeOnSelect) {
                        callback.refresh();
                    }
                }
            } else if (mode == PromptScreen.Forms.LIST2) {
                // Reports the selected index of listItem when accepted.
                if (command == selectCommand) {
                    callback.onEvent(null, listItem.getSelectedIndex(), returnCode, true);
                } else if (command == okCommand
                        || command == MenuScreen.exitCommand) {
                    callback.onEvent(null, 0, returnCode, false);
                }
            } else if (mode == PromptScreen.Forms.ALERT) {
                // Any command on a plain alert simply returns to the callback screen.
                callback.refresh();
            } else if (mode == PromptScreen.Forms.DATA_ALERT) {
                // Setting dispatched before the dispatch call means a second command, even one
                // arriving during the dispatch, finds the flag set and does nothing.
                if (!dispatched) {
                    dispatched = true;
                    // A zero timeout is set on the form before the payload goes out.
                    this.form.setTimeout(0);
                    AppContext.engine.dispatch(payload);
                }
            }
        } catch (Throwable t) {
            // Whatever failed, the screen falls back to refresh() so the user is not left on a
            // broken form.
            refresh();
        }
    }

    public final void removeCommands(FormItem item) {
        // Update the text field's label when the last choice is selected
        if (item == choiceGroup) {
            if (item == choiceGroup) {
                // With choices A;B;C, selecting C sets the text field label to string 71, and A or
                // B set string 1023, the same rule showTextInput applies when it builds the form.
                if (choiceGroup.getSelectedIndex() == choiceGroup.getChoiceCount() - 1) {
                    textItem.label = Strings.getString(71);
                } else {
                    textItem.label = Strings.getString(1023);
                }
            }
        }
    }

    public final Command[] getCommands(FormItem item, MenuScreen form) {
        // In the numbered emoticon list, each time an item of kind 6 is offered commands the
        // caption is rewritten to describe it.
        if (mode == PromptScreen.Forms.NUMBERED_LIST) {
            if (item != null && item.getKind() == 6) {
                int index = Integer.parseInt(item.label);
                String prefix = "";
                // Items 0 to 9 get key numbers 1 to 9 and then 0, matching a phone keypad: index 0
                // gives "1. ", index 8 gives "9. ", index 9 gives "0. ", and index 10 or more gets
                // no prefix.
                if (index < 10) {
                    prefix = ((index + 1) % 10) + ". ";
                }
                // Replace the caption with the focused option
                this.form.replace(1, ItemFactory.createLabel(this.form,
                        prefix + ChatTextUtil.emoticonNames[index] + " " + ChatTextUtil.getEmoticonText(index), false, false));
                // Repainting the current screen makes the new caption visible at once.
                Screen view = DisplayManager.getCurrentScreen();
                if (view != null) {
                    view.repaint();
                }
            }
        }
        // The command set itself is always the one from the base class.
        return super.getCommands(item, form);
    }

    /**
     * Values of mode; addCommand has a branch for each except FRAME, and no constant uses 6.
     */
    private static final class Forms {
        static final int LIST = 0;
        static final int PROMPT = 1;
        static final int CONFIRM = 2;
        static final int FRAME = 3;
        static final int URI = 4;
        static final int CONFIRM_TEXT = 5;
        static final int PROMPT3 = 7;
        static final int ALERT = 8;
        static final int NUMBERED_LIST = 9;
        static final int DATA_ALERT = 10;
        static final int LIST2 = 11;
    }

    /**
     * Builds a static form with an optional title, the text wrapped with the standard font and an
     * optional back command; showConfirm uses it.
     */
    private static MenuScreen buildSelectForm(String title, String text, Command backCommand, CommandHandler commandHandler) {
        MenuScreen form = new MenuScreen(commandHandler);
        if (!ChatTextUtil.isEmpty(title)) {
            form.addItem(ItemFactory.createLabel(form, title, false, false));
        }

        FormItem[] items = ItemFactory.createWrapped(form, text, ChatTextUtil.getStandardFont(), false, true, -1, false, false);
        if (items != null) {
            form.addItems(items, true);
        }

        if (backCommand != null) {
            form.setBackCommand(backCommand);
        }
        return form;
    }

    // For ScreenCallback
    public final void onEvent(String text, int index, int code, boolean confirmed) {
        // Code 112 comes back from the numbered list opened by the restart command. Index 0
        // appends the first emoticon text; index n appends the text of emoticon n, e.g. index 3
        // uses getEmoticonText(3).
        if (code == 112
                && confirmed) {
            String enc = null;
            if (index == 0) {
                enc = " " + ChatTextUtil.emoticonTexts[0];
            } else if (index < ChatTextUtil.emoticonCount) {
                try {
                    enc = " " + ChatTextUtil.getEmoticonText(index);
                } catch (ArrayIndexOutOfBoundsException ignore) {
                }
            }
            // The emoticon text is appended after a space to whatever the user already typed.
            textItem.replaceText(textItem.getText() + enc);
            return;
        }

        // Code 111 comes from the options list and appends the picked text with no added space;
        // any other code, or an unconfirmed event, is ignored.
        if (code == 111
                && confirmed) {
            textItem.replaceText(textItem.getText() + text);
            return;
        }
    }

    /**
     * Defaults make accepting use MenuScreen.okCommand and map the inherited okCommand to
     * MenuScreen.returnCommand, which addCommand treats as a dismissal.
     */
    public PromptScreen(ImMidlet midlet, ScreenCallback listener) {
        super(midlet, listener);
        numericOnly = false;
        selectCommand = MenuScreen.okCommand;
        okCommand = MenuScreen.returnCommand;
    }

    /**
     * Builds a list of all emoticons: a caption for the first one, then one image item per
     * emoticon labelled with its index, and OK plus return commands.
     */
    public final void showNumberedList(boolean isFirst, int eventId, boolean isBack, short option) {
        // Emoticon tables are loaded on first use, because the caption and the item loop read them
        // right away.
        if (ChatTextUtil.emoticonNames == null) {
            ChatTextUtil.initEmoticons();
        }

        confirmFirst = isFirst;
        returnCode = eventId;
        mode = PromptScreen.Forms.NUMBERED_LIST;
        closeOnSelect = isBack;
        storeKey = option;

        // The stored setting replaces state only when a key is given.
        if (storeKey != -1) {
            state = NetworkConfig.getIntSetting(storeKey);
        }

        form = new MenuScreen(this);
        form.setWrapAround(false);
        form.clearBackgroundImage();

        ItemFactory item = ItemFactory.createLabel(form, "1. " + ChatTextUtil.emoticonNames[0] + " " + ChatTextUtil.getEmoticonText(0), false, false);
        form.addItem(item);

        // Each item is labelled with its index so addCommand and getCommands can parse it back.
        for (int i = 0; i < ChatTextUtil.emoticonCount; i++) {
            ItemFactory customItem = ItemFactory.createImageItemLayout(form, 1006, null, i, ChatTextUtil.emoticonCount, false, true, true);
            // Store the index of its associated option
            customItem.setLabel(String.valueOf(i));
            customItem.layout = 1;
            customItem.color = MenuScreen.foregroundColor;

            // The first emoticon is marked as the number-selected item, matching the initial "1. "
            // caption.
            if (i == 0) {
                form.setNumberSelectedItem(customItem);
            }

            form.addItem(customItem);
        }

        form.addCommand(MenuScreen.okCommand);
        form.setBackCommand(MenuScreen.returnCommand);

        super.form = form;
    }

    public final void showChoice(String title, String[] titles, short[] texts, int hint, boolean isFirst, int eventId, boolean isBack, short option) {
        buildChoice(title, titles, texts, hint, isFirst, eventId, isBack, option, false);
    }

    /**
     * Builds a titled choice list and focuses the option at state, which starts as hint and is
     * replaced by the stored setting when option is not -1. For example, hint 2 with option -1
     * focuses the third entry.
     */
    public final void buildChoice(String title, String[] titles, short[] texts, int hint, boolean isFirst, int eventId, boolean isBack, short option, boolean eventSource) {
        confirmFirst = isFirst;
        returnCode = eventId;
        mode = PromptScreen.Forms.LIST;
        closeOnSelect = isBack;
        state = hint;
        storeKey = option;

        if (storeKey != -1) {
            state = NetworkConfig.getIntSetting(storeKey);
        }

        form = new MenuScreen(this);
        form.setWrapAround(false);

        ItemFactory stringItem = ItemFactory.createLabel(form, title, false, false);
        form.addItem(stringItem);

        int focusIndex = state;

        appendChoicesEx(form, titles, texts, focusIndex, eventSource);

        // Back uses the inherited okCommand, which the first branch of addCommand reports as a
        // dismissal.
        form.setBackCommand(okCommand);

        // An empty list gets only a placeholder item and no OK command, so it can only be
        // dismissed.
        if (titles != null && titles.length > 0) {
            form.addCommand(MenuScreen.okCommand);
            if (returnCode == 111) {
                form.addCommand(helpCommand);
            }
        }

        super.form = form;
    }

    /**
     * Builds a yes/no form whose back command becomes MenuScreen.exitCommand; accepting reports
     * index 0 with flag true and exit reports a dismissal.
     */
    public final void showConfirm(String title, String message, boolean isFirst, String confirmText, int eventId, boolean isBack) {
        confirmFirst = isFirst;
        returnCode = eventId;
        this.confirmText = confirmText;
        closeOnSelect = isBack;
        mode = PromptScreen.Forms.CONFIRM;

        okCommand = MenuScreen.exitCommand;
        form = buildSelectForm(title, message, okCommand, this);

        selectCommand = MenuScreen.okCommand;
        form.addCommand(selectCommand);

        super.form = form;
    }

    /**
     * Builds a message with one check box labelled option; accepting reports 0 or 1 depending on
     * the box, as handled in addCommand.
     */
    public final void showTextConfirm(String title, String message
            , boolean isFirst, String confirmText
            , int eventId, boolean isBack, String option) {
        confirmFirst = isFirst;
        returnCode = eventId;
        this.confirmText = confirmText;
        closeOnSelect = isBack;
        mode = PromptScreen.Forms.CONFIRM_TEXT;
        selectCommand = MenuScreen.okCommand;

        MenuScreen form = new MenuScreen(this);

        if (!ChatTextUtil.isEmpty(title)) {
            form.addItem(ItemFactory.createLabel(form, title, false, false));
        }

        if (!ChatTextUtil.isEmpty(message)) {
            FormItem[] items = ItemFactory.createWrapped(form, message, ChatTextUtil.getStandardFont(), false, false, -1, false, false);
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    form.addItem(items[i]);
                }
            }
        }

        int[] bgColors = {4, 3};
        // The check box uses MULTIPLE so its single option can be toggled on and off.
        checkItem = ItemFactory.createChoiceGroup(form, null, Choice.MULTIPLE, new String[]{option}, bgColors);
        // The box is not focusable, yet it is set as the focused item below so the cursor starts
        // on it.
        checkItem.focusable = false;
        form.addItem(checkItem);

        form.setFocusedItem(checkItem);

        form.addCommand(selectCommand);
        form.setBackCommand(okCommand);

        super.form = form;
    }

    /**
     * Shared builder of text prompts: fills the reply fields, loads the start text, adds the text
     * field with focus and attaches up to three commands. The start text is text, or the stored
     * setting when option is not -1, and null becomes "".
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

        String defaultText = text;

        // A stored value wins over the given text; if the setting is null the given text is kept.
        if (storeKey != -1) {
            text = NetworkConfig.getStringSetting(storeKey);

            if (text == null) {
                text = defaultText;
            }
        }

        // The start text is cut to maxSize, e.g. "abcdefg" with maxSize 5 becomes "abcde".
        if (text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }

        MenuScreen form = new MenuScreen(this);

        form.clearBackgroundImage();

        if (!ChatTextUtil.isEmpty(title)) {
            form.addItem(ItemFactory.createLabel(form, title, false, false));
        }

        if (!ChatTextUtil.isEmpty(message)) {
            FormItem[] items = ItemFactory.createWrapped(form, message, MenuScreen.defaultFont, false, true, 0, false, false);
            form.addItems(items, true);
        }
        textItem = ItemFactory.createTextField(form, label, text, maxLimit, maxSize);
        form.addItem(textItem);

        // Move the cursor to input field
        form.setFocusedItem(textItem);

        // Without a label the previous selectCommand is kept, which by default is
        // MenuScreen.okCommand.
        if (!ChatTextUtil.isEmpty(defButton)) {
            selectCommand = form.createCommand(defButton);
        }
        form.addCommand(selectCommand);

        if (defButton2 != null) {
            secondCommand = form.createCommand(defButton2);
            form.addCommand(secondCommand);
        }

        // The third command is the one addCommand treats as a dismissal, next to back and exit.
        if (defButton3 != null) {
            thirdCommand = form.createCommand(defButton3);
            form.addCommand(thirdCommand);
        }

        // Back is the inherited okCommand, so leaving the prompt reports flag false.
        form.setBackCommand(okCommand);

        super.form = form;
    }

    /**
     * Text prompt without message, setting key or extra buttons; isRequired makes an empty entry
     * be rejected.
     */
    public final void showTextEntry(String title, String label, String text
            , String defButton, int maxLimit, int maxSize
            , boolean isFirst, String confirmText, int eventId
            , boolean isBack, boolean isRequired) {
        this.numericOnly = isRequired;

        buildTextForm(title, label, null, text, defButton, maxLimit
                , maxSize, isFirst, confirmText, eventId, isBack, null
                , (short) -1, null);
    }

    /**
     * Like showTextEntry, but option becomes the label of a third button that dismisses the
     * prompt.
     */
    public final void showTextEntryWithTitle(String title, String label
            , String text, String defButton, int maxLimit, int maxSize
            , boolean isFirst, String confirmText, int eventId
            , boolean isBack, boolean isRequired, String option) {
        this.numericOnly = isRequired;

        buildTextForm(title, label, null, text, defButton, maxLimit
                , maxSize, isFirst, confirmText, eventId
                , isBack, null, (short) -1, option);
    }

    /**
     * Builds a wait frame. No mode branch acts on it, so only the shared back handling reports a
     * dismissal with eventId.
     */
    public final void initFrame(String title, String text, Command backCommand, int eventId, boolean isBack) {
        // A frame has no branch in addCommand, so only the dismissal check there reacts to its
        // commands.
        confirmFirst = false;
        returnCode = eventId;
        mode = PromptScreen.Forms.FRAME;
        closeOnSelect = isBack;
        storeKey = -1;
        if (backCommand != null) {
            // The given back command becomes okCommand so addCommand recognises it as a dismissal.
            okCommand = backCommand;
        }

        form = createForm(title, text, backCommand, this);

        super.form = form;
    }

    /**
     * Opens showTextInput in kind 0 with label string 1023.
     */
    public final void showInfo(int eventId, String title, String text) {
        showTextInput(eventId, title, Strings.getString(1023), text, 0);
    }

    /**
     * Builds the single-line entry used for addresses: kind 0 validates the text as an address
     * and, with MSN selected, adds a choice group; kind 1 drops both. The entry is required, the
     * screen stays open after submitting and a submit is confirmed with string 33 only if
     * confirmFirst were set.
     */
    public final void showTextInput(int eventId, String title, String label
            , String text, int kind) {
        hasTextEntry = true;

        // Flags start at 1; kind 0 adds 0x40000 when no network is selected, and kind 1 resets
        // them to 0.
        int flags = 1;
        if (kind == 0 && NetworkConfig.isNoneSelected()) {
            flags = 1 | 0x40000;
        }

        if (kind == 1) {
            flags = 0;
            hasTextEntry = false;
        }

        // An empty entry is always rejected on this form.
        numericOnly = true;
        confirmFirst = false;
        returnCode = eventId;
        mode = PromptScreen.Forms.PROMPT3;
        confirmText = Strings.getString(33);
        closeOnSelect = false;
        storeKey = -1;

        int maxSize;
        // Maximum length is 64 characters with MSN selected and 50 otherwise; longer start text is
        // cut to that size.
        if (NetworkConfig.isMsnSelected()) {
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

        form.clearBackgroundImage();

        ItemFactory stringItem = ItemFactory.createLabel(form, title, false, false);
        form.addItem(stringItem);

        textItem = ItemFactory.createTextField(form, label, text, flags, maxSize);
        form.addItem(textItem);

        // When no network is selected the field's input mode is cycled once.
        if (NetworkConfig.isNoneSelected()) {
            textItem.cycleInputMode(true);
        }

        if (kind == 0
                && NetworkConfig.isMsnSelected()) {
            int[] bgColors = {13, 14};
            choiceGroup = ItemFactory.createChoiceGroup(form, null, Choice.EXCLUSIVE, ChatTextUtil.splitSemicolon(Strings.getString(66)), bgColors);
            // The stored choice from setting 123 is used, with negative values mapped to the first
            // option.
            int state = NetworkConfig.getIntSetting((short) 123);
            if (state < 0) {
                state = 0;
            }
            choiceGroup.setSelected(state, true);
            form.addItem(choiceGroup);
        }

        form.setFocusedItem(textItem);

        super.form = form;

        form.addCommand(selectCommand);
        form.setBackCommand(okCommand);

        // Matches removeCommands: when the last option is already selected the field starts with
        // label string 71.
        if (kind == 0
                && NetworkConfig.isMsnSelected()
                && choiceGroup.getSelectedIndex() == choiceGroup.getChoiceCount() - 1) {

            textItem.label = Strings.getString(71);
        }
    }

    /**
     * Builds a 1500 ms alert that returns to listener and shows it at once through the engine.
     */
    public static void showMessageEx(String text, AlertType type, ScreenCallback listener, boolean isJustify) {
        PromptScreen form = new PromptScreen(ImMidlet.instance, listener);

        form.buildAlert(null, text, (short) -1, type, 1500, listener, isJustify);
        AppContext.engine.showScreen(form.getDisplay());
    }

    /**
     * Builds an alert form with optional title, icon and wrapped text, and stores listener as
     * callback so ALERT mode returns there.
     */
    private void buildAlert(String title, String message, short icon
            , AlertType type, int timeout, ScreenCallback listener
            , boolean isJustify) {
        mode = PromptScreen.Forms.ALERT;

        form = new MenuScreen(this);

        if (title != null) {
            form.addItem(ItemFactory.createLabel(form, title, false, false));
        }

        // Show icon if available
        if (icon != -1) {
            form.addItem(ItemFactory.createImageItemWithFlag(form, icon, "", true));
        }

        if (message != null) {
            FormItem[] items = ItemFactory.createWrapped(form, message, ChatTextUtil.getStandardFont(), false, false, -1, false, false);
            form.addItems(items, true);
        }

        // Errors get an OK command, so they can be closed by hand.
        if (type == AlertType.ERROR) {
            form.addCommand(MenuScreen.okCommand);
        }

        // Errors stay on screen when the timeout is not applied
        if (timeout != Alert.FOREVER
                && (!NetworkConfig.isMsnSelected()
                || type != AlertType.ERROR)) {
            form.setTimeout(timeout);
        }

        // Replaces the callback given to the constructor, so the alert returns to listener.
        this.callback = listener;

        super.form = form;
    }

    private void showAlert(String title, String message, short icon
            , AlertType type, int timeout, ScreenCallback listener) {
        buildAlert(title, message, icon, type, timeout, listener, false);
    }

    /**
     * Builds a titled list with plain items, focuses the first, and sets the given back command.
     */
    public static MenuScreen createListForm(String title, String[] labels, Command backCommand, CommandHandler listener) {
        return buildListForm(title, labels, null, backCommand, listener);
    }

    private static MenuScreen buildListForm(String title, String[] labels, short[] values, Command backCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);
        form.addItem(ItemFactory.createLabel(form, title, false, false));
        appendChoices(form, labels, values, 0);
        form.setBackCommand(backCommand);
        return form;
    }

    private static void appendChoices(MenuScreen mp, String[] labels, short[] values, int index) {
        appendChoicesEx(mp, labels, values, index, false);
    }

    /**
     * Appends one item per label and focuses the item whose position equals index; an index
     * outside the labels leaves focus unchanged, and null labels add nothing. When values is given
     * it must have at least as many entries as labels.
     */
    private static void appendChoicesEx(MenuScreen mp, String[] labels, short[] values, int index, boolean eventSource) {
        if (labels != null) {
            // An empty array yields a single placeholder item with string 42 in place of choices.
            if (labels.length == 0) {
                FormItem item = ItemFactory.createSelectable(mp, Strings.getString(42), new int[] {-1}, true, true, (short) 1);
                mp.addItem(item);
            } else {
                for (int i = 0; i < labels.length; i++) {
                    FormItem item = null;
                    // Items use their value when values is given; otherwise a simple item is built
                    // with the eventSource flag.
                    if (values != null) {
                        item = ItemFactory.createIndexed(mp, labels[i], values[i]);
                    } else {
                        item = ItemFactory.createSimpleWithFlag(mp, labels[i], eventSource);
                    }

                    // Store the index of its associated option
                    item.label = String.valueOf(i);

                    mp.addItem(item);
                    if (index == i) {
                        mp.setFocusedItem(item);
                    }
                }
            }
        }
    }

    /**
     * Shows a text-only alert for 1500 ms that returns to listener.
     */
    public static void showMessage(String message, AlertType type, ScreenCallback listener) {
        showTimedAlert(null, message, type, 1500, listener);
    }

    /**
     * Builds the alert and shows it at once with the engine.
     */
    public static void showTimedAlert(String title, String text, AlertType alertType, int alertTime, ScreenCallback returnTo) {
        PromptScreen screen = new PromptScreen(ImMidlet.instance, returnTo);
        screen.showAlert(title, text, (short) -1, alertType, alertTime, returnTo);
        AppContext.engine.showScreen(screen.getDisplay());
    }

    /**
     * Builds an alert that dispatches data once when acknowledged, and asks the engine to show it
     * by dispatching a packed screen request instead of showing it directly.
     */
    public static void showDataAlert(String title, String text
            , AlertType alertType, int alertTime, ScreenCallback returnTo
            , Object[] data) {
        PromptScreen screen = new PromptScreen(ImMidlet.instance, returnTo);
        screen.showAlert(title, text, (short) -1, alertType, alertTime, returnTo);
        // showAlert sets ALERT, so DATA_ALERT must be assigned after it or it would be
        // overwritten.
        screen.mode = PromptScreen.Forms.DATA_ALERT;
        screen.payload = data;
        screen.dispatched = false;
        AppContext.engine.dispatch(AppContext.packScreenRequest(screen));
    }

    /**
     * Builds a timed alert and returns it without showing it; the caller decides when to display
     * it.
     */
    public static ScreenCallback createTimedAlert(String title
            , String text, AlertType type, int timeout, ScreenCallback listener) {
        PromptScreen screen = new PromptScreen(ImMidlet.instance, listener);
        screen.showAlert(title, text, (short) -1, type, timeout, listener);
        return screen;
    }

    /**
     * Same as showDataAlert but returns the screen unshown, with mode, payload and dispatched set
     * the same way.
     */
    public static ScreenCallback createDataAlert(String title, String text
            , AlertType type, int timeout, ScreenCallback listener
            , Object[] data) {
        PromptScreen screen = new PromptScreen(ImMidlet.instance, listener);
        screen.showAlert(title, text, (short) -1, type, timeout, listener);
        screen.mode = PromptScreen.Forms.DATA_ALERT;
        screen.payload = data;
        screen.dispatched = false;

        return screen;
    }

    /**
     * Builds a wait screen for listener through layoutProgress.
     */
    public static MenuScreen createForm(String title, String message, Command backCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);
        layoutProgress(form, title, message, backCommand);
        return form;
    }

    /**
     * Builds a form with optional title, a message preceded by an emoticon code and laid out with
     * markup, one command and a back command.
     */
    public static MenuScreen createTwoCommandForm(String title, String message
            , Command command, Command backCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);

        if (!ChatTextUtil.isEmpty(title)) {
            form.addItem(ItemFactory.createLabel(form, title, false, false));
        }
        if (message != null) {
            StringBuffer header = new StringBuffer();
            ChatTextUtil.appendEmoticonCode(header, '\ue003', (short) 0);
            header.append((Object) ChatTextUtil.markupText(message.toCharArray(), false));

            FormItem[] items = ChatTextUtil.layoutText(form
                    , header.toString().toCharArray(), false, false, false, MenuScreen.defaultFont);

            form.addItems(items, false);
        }

        // Both commands are added unconditionally, so the caller must pass non-null values if it
        // wants both shown.
        form.addCommand(command);

        form.setBackCommand(backCommand);

        return form;
    }

    /**
     * Builds a text field sized like showTextInput, with spaces removed from the start text, and
     * returns it without adding it to form.
     */
    public static FormItem appendTextField(MenuScreen form, String label
            , String textField) {
        int flags = 1;

        if (NetworkConfig.isNoneSelected()) {
            flags = 1 | 0x40000;
        }

        int maxSize;
        if (NetworkConfig.isMsnSelected()) {
            maxSize = 64;
        } else {
            maxSize = 50;
        }

        if (textField == null) {
            textField = "";
        } else if (textField.length() > maxSize) {
            textField = textField.substring(0, maxSize);
        }

        ItemFactory item = ItemFactory.createTextField(form, label
                , ChatTextUtil.removeSpaces(textField), flags, maxSize);
        return item;
    }

    /**
     * Returns an MSN choice group built from string 66, or null when MSN is not selected; it is
     * not added to form.
     */
    public static FormItem appendChoiceGroup(MenuScreen form, String message) {
        ItemFactory item = null;

        if (NetworkConfig.isMsnSelected()) {
            String labels = Strings.getString(66);

            String[] options = ChatTextUtil.splitSemicolon(labels);

            int[] bgColors = {13, 14};

            item = ItemFactory.createChoiceGroup(form, null
                    , Choice.EXCLUSIVE, options, bgColors);

            // With no message the stored choice from setting 123 is used and focus starts on the
            // first option.
            if (ChatTextUtil.isEmpty(message)) {
                int selected = NetworkConfig.getIntSetting((short) 123);

                if (selected < 0) {
                    selected = 0;
                }

                item.setSelected(selected, true);

                item.focusIndex = 0;
            } else {
                boolean isSelected = false;

                // Each option equal to message is selected in turn; if none matches, the last
                // option is selected.
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(message)) {
                        item.setSelected(i, true);
                        isSelected = true;
                    }
                }

                // Fall back to the last option
                if (!isSelected) {
                    item.setSelected(options.length - 1, true);
                }
            }
        }

        return item;
    }

    /**
     * Builds a form with optional title, wrapped message and one command, with no back command.
     */
    public static MenuScreen createInfoForm(String title, String message
            , Command selectCommand, CommandHandler listener) {
        MenuScreen form = new MenuScreen(listener);

        if (!ChatTextUtil.isEmpty(title)) {
            form.addItem(ItemFactory.createLabel(form, title, false, false));
        }

        if (message != null) {
            FormItem[] items = ItemFactory.createWrapped(form, message, ChatTextUtil.getStandardFont(), false, true, -1, false, false);
            form.addItems(items, true);
        }

        form.addCommand(selectCommand);

        return form;
    }

    /**
     * Lays out a wait screen: a title, an animated spacer centred vertically, then optional
     * wrapped text and an optional back command. It returns the animation item.
     */
    public static ItemFactory layoutProgress(MenuScreen form, String title
            , String text, Command backCommand) {
        MenuScreen information = form;

        // The height reserved for the wrapped text below the animation is three standard lines
        // plus 37 pixels; a 12-pixel font gives 73.
        int totalHeight = 3 * ChatTextUtil.getStandardFont().getHeight() + 37;

        information.clearBackgroundImage();

        ItemFactory message = ItemFactory.createLabel(information, title, false, false);

        // The title's height is added to that reserve, e.g. 73 + 20 = 93.
        int usedHeight = totalHeight + message.getDisplayHeight();

        information.addItem(message);

        int kind = NetworkConfig.getIntSetting((short) 106);

        if (kind == 0) {
        } else if (kind == 1) {
        } else if (kind == 2) {
        } else if (kind == 3) {
        }

        // Setting 106 selects the entries of networkFlags and networkTimeouts, and only their low
        // 16 bits are used.
        int color = NetworkConfig.networkFlags[kind] & 0xFFFF;
        int count = NetworkConfig.networkTimeouts[kind] & 0xFFFF;

        // Animation type is 2 for Yahoo, 1 for AIM and 0 otherwise.
        int type = NetworkConfig.isYahooSelected() ? 2 : NetworkConfig.isAimSelected() ? 1 : 0;

        ItemFactory animation = ItemFactory.createSpacer(information, 1007, color, NetworkConfig.isYahooSelected() ? 1 : 0, type
                , count, false);

        final Image image = ChatTextUtil.getIcon(1007);

        // Center the animation in the space left below the title
        int leftHeight = (DisplayManager.getHeight() - usedHeight
                - image.getHeight()) / 2;

        // Centring example: screen height 320, used 93, icon 40 gives (320 - 93 - 40) / 2 = 93
        // pixels above and 91 below the animation.
        information.addItem(ItemFactory.createCounter(leftHeight));

        information.addItem(animation);

        information.addItem(ItemFactory.createCounter(leftHeight - 2));

        if (text != null) {
            FormItem[] items = ItemFactory.createWrapped(information, text, ChatTextUtil.getStandardFont(), false, false, -1, false, false);
            information.addItems(items, true);
        }

        if (backCommand != null) {
            information.setBackCommand(backCommand);
        }

        return animation;
    }

    /**
     * Lays out the wait screen and returns {animation, hint item, progress bar}; the caller adds
     * the progress bar. When setting 28 is 1, showHint is set and there is a hint, the hint is
     * shown centred in place of the animation, which is then null; otherwise the hint item is null
     * and the hint, if any, is shown under the animation.
     */
    public static ItemFactory[] buildLayout(MenuScreen form, String title, String hint
            , boolean showHint, Command backCommand) {
        // The progress bar is created here but never added to the form.
        ItemFactory progress = ItemFactory.createProgress(form, (short) 0);
        ItemFactory animation = null;
        ItemFactory hintItem = null;

        if (NetworkConfig.getIntSetting((short) 28) == 1 && showHint && !ChatTextUtil.isEmpty(hint)) {
            form.clearBackgroundImage();

            ItemFactory message = ItemFactory.createLabel(form, title, false, false);
            form.addItem(message);

            hintItem = ItemFactory.createLabel(form, hint, false, false);

            // The hint is centred in the height left by the title and the progress bar.
            int space = (DisplayManager.getHeight() - message.getDisplayHeight()
                    - progress.getDisplayHeight() - hintItem.getDisplayHeight()) / 2;
            // Example: screen 320, title 20, progress 10, hint 30 gives (320 - 20 - 10 - 30) / 2 =
            // 130 pixels above and below the hint.
            form.addItem(ItemFactory.createCounter(space));
            form.addItem(hintItem);
            form.addItem(ItemFactory.createCounter(space));

            if (backCommand != null) {
                form.setBackCommand(backCommand);
            }
        } else {
            // Otherwise layoutProgress draws the animation with the hint as its text, and the hint
            // item stays null.
            animation = layoutProgress(form, title, hint, backCommand);
        }

        return new ItemFactory[]{animation, hintItem, progress};
    }

    /**
     * Truncates text with the standard font so it fits in width minus reserved pixels.
     */
    public static String fitText(String text, int width, int reserved) {
        Font font = ChatTextUtil.getStandardFont();
        return MenuScreen.truncate(font, text, width - reserved);
    }

    /**
     * Fits text into a message that has a "%1" placeholder, reserving the width of the template
     * minus the placeholder. For example, a template 80 pixels wide with "%1" 12 pixels wide
     * reserves 68 pixels, so in a 176-pixel width the text gets 108 pixels.
     */
    public static String formatFitted(int messageId, String text, int width, Font font) {
        // Leave room for the message text around the "%1" placeholder
        String fitted = fitText(text, width, font.stringWidth(Strings.getString(messageId)) - font.stringWidth("%1"));
        return Strings.formatString(messageId, new String[]{fitted});
    }

    /**
     * Always reports false.
     */
    public final boolean isEnabled() {
        return false;
    }
}
