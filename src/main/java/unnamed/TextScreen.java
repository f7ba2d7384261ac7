/*
 * Builds list-style screens (option lists, an emoticon grid, input forms, a numeric or text
 * prompt, read-only text pages and timed alerts) on an ItemListScreen and routes the user's
 * commands on them back to a navigator. Each show or init method records the screen kind, the
 * action code and the finishing flags, builds the page and stores it in nextScreen; handleCommand
 * then branches on screenKind, reads the focused item's tag or the input text and reports through
 * navigator.handleResult. Some steps open a child TextScreen whose navigator is this instance, so
 * its results come back through handleResult here, which appends to inputItem or opens the next
 * screen in a chain. The action code and the shared selection index are static, so every instance
 * reads and writes the same two values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A show, init or static factory method must run before the screen is displayed, because each
 * command branch depends on the fields that the method sets.
 */
public final class TextScreen extends BaseScreen {

    /**
     * Page built by initMenu, the option methods and the alert methods; handleCommand reads its
     * focused item and markLastVisible changes it. The form, prompt and choice builders use a
     * local screen and set only nextScreen.
     */
    private ItemListScreen screen;
    /**
     * Arguments given to MidletApp.app.handleParams when a screen of kind 10 receives its first
     * command.
     */
    private Object[] params;
    /**
     * Makes sure that handleParams runs only once per alert, even if more commands arrive before
     * the screen goes away.
     */
    private boolean done = false;

    /**
     * The constructor's Cancel and Help commands are defaults that the show methods may replace;
     * showNumberPrompt and the forms with no ok label keep the Cancel command as the submit
     * command.
     */
    public TextScreen(IMidlet midlet, ViewHost nextScreen) {
        super(midlet, nextScreen);
        required = false;
        okCommand = ItemListScreen.cmdCancel;
        defaultCommand = ItemListScreen.cmdHelp;
    }
    /**
     * When true, a successful result shows a short confirmation alert that leads to the navigator
     * instead of resetting it.
     */
    private boolean confirmNext = false;
    /**
     * Static and shared by every instance. The show methods overwrite it, and handleCommand and
     * handleResult rewrite it as a step marker (113 to 114, 115 to 116, 119 to 120, 117 to 666),
     * so a child screen that sets it also changes the value its creator reads.
     */
    private static int action = 0;
    /**
     * Static index of the option chosen at action 113, 115 or 119. It is read later by
     * Settings.hasValue at action 114 and by Settings.saveValue when action 115 becomes 116.
     */
    private static int selectedIndex = 0;
    /**
     * Selects the handleCommand branch: 0 option list, 9 emoticon grid, 1 and 7 input forms, 2
     * text page, 5 check choice, 8 alert, 10 alert with params, 11 selection from otherItem. Other
     * values fall through to a plain return.
     */
    private int screenKind = 0;
    /**
     * Text of the confirmation alert shown after an input or text-page result when confirmNext is
     * set.
     */
    private String heading;
    /**
     * When true, the navigator is reset after a result that is not followed by a confirmation
     * alert.
     */
    private boolean backOnFinish = true;
    /**
     * Settings key for the value being edited, or -1 for none. When it is set, the option index or
     * the input text is written to Settings instead of being reported to the navigator, and the
     * starting value is read from Settings.
     */
    private short keyId;
    /**
     * required rejects empty input; validated makes the input pass Settings.isValidInput before it
     * is accepted.
     */
    private boolean required, validated = false;
    /**
     * Subtracted from each centring spacer height computed in createHeaderBlock.
     */
    private static int spacerOffset = 0;
    /**
     * Choice item on the small-device number prompt. Its selected index is reported as selIndex,
     * and selecting its last option changes the input hint.
     */
    private BaseItem sliderItem;
    /**
     * Identity matters here: handleCommand compares the incoming command to these fields with ==,
     * so each must be the same object that was added to the screen.
     */
    private Command okCommand, altCommand, nextCommand, saveCommand, cancelCommand, editCommand, infoCommand, listCommand, openCommand;
    /**
     * Offered by getMenuCommands only in extended mode at action 666. Together with dismissCommand
     * it sets picker.selectedIndex from the focused item's tag.
     */
    private Command acceptCommand = new Command(Localizer.getString(235), Localizer.getString(170), Command.SCREEN, 1);
    private Command dismissCommand = new Command(Localizer.getString(236), Localizer.getString(169), Command.SCREEN, 1);
    /**
     * Text field of the form and prompt screens. handleResult also appends to it when a child
     * emoticon menu (112) or word list (111) returns a choice.
     */
    private BaseItem inputItem;
    /**
     * Single-option check item of kind 5; whether it has a selection decides the index that is
     * reported.
     */
    private BaseItem choiceItem;
    /**
     * Read only by the kind 11 branch, which reports its selected index.
     */
    private BaseItem otherItem;

    /**
     * Same as showOptionsForm, with options kept in their given order (randomize false).
     */
    public final void showOptions(String title, String[] options, short[] icons, int defaultIndex, boolean confirmNext, int action, boolean backOnFinish, short settingsKey) {
        showOptionsForm(title, options, icons, defaultIndex, confirmNext, action, backOnFinish, settingsKey, false);
    }

    /**
     * Builds the emoticon grid (kind 9). One numbered item is created for each emoticon code, and
     * its tag holds its index as a decimal string, which handleCommand and getMenuCommands parse
     * back. Unlike the other builders, it adds only Back and Help.
     */
    public final void initMenu(boolean confirmNext, int action, boolean backOnFinish, short settingsKey) {
        Misc.initEmoticons();
        this.confirmNext = confirmNext;
        this.action = action;
        screenKind = 9;
        this.backOnFinish = backOnFinish;
        keyId = settingsKey;
        if (keyId != -1) {
            // A value is stored only when a key is given; the grid itself never reads it.
            defaultIndex = Settings.getSetting(keyId);
        }
        screen = new ItemListScreen(this);
        screen.setPressed(false);
        screen.layoutMode = 9;
        screen.imageId = -1;
        // The caption is added only when labels exist, so an empty label table leaves the grid
        // with no caption; getMenuCommands rebuilds a caption of this form for the focused entry.
        String i = "1. ";
        if (Misc.emoticonLabels.length > 0) {
            screen.appendItem(BaseItem.createLabel(screen, i + Misc.emoticonLabels[0] + " " + Misc.emoticonTextForCode(0)));
        }
        BaseItem item;
        for (int j = 0; j < Misc.emoticonCount; j++) {
            item = BaseItem.createNumberedItem(screen, 1006, null, j, Misc.emoticonCount, false, true, true);
            item.tag = String.valueOf(j);
            // Each cell gets the same size and the shared list background.
            item.size = 2;
            item.background = ItemListScreen.colorBackground;
            if (j == 0) {
                // The first cell gets focus without a focus event, so no caption update runs
                // before the screen is shown.
                screen.setFocusItemSilently(item);
            }
            screen.appendItem(item);
        }
        screen.addCommand(ItemListScreen.cmdBack);
        screen.addSecondCommand(ItemListScreen.cmdHelp);
        nextScreen = screen;
    }

    /**
     * Builds an option list (kind 0). A settings key overrides defaultIndex with the stored index.
     * With action 111 and a non-empty list, the page gets Edit, Info (only when Settings is not
     * restricted), Cancel and Save; otherwise it gets Back first. An empty or null list at action
     * 111 gets only Info.
     */
    public final void showOptionsForm(String title, String[] options, short[] icons, int defaultIndex, boolean confirmNext, int action, boolean backOnFinish, short settingsKey, boolean randomize) {
        this.confirmNext = confirmNext;
        // Set before addOptionItems runs, because that method reads the static action to decide on
        // the extra trailing item.
        this.action = action;
        screenKind = 0;
        this.backOnFinish = backOnFinish;
        this.defaultIndex = defaultIndex;
        keyId = settingsKey;
        if (keyId != -1) {
            this.defaultIndex = Settings.getSetting(keyId);
        }
        screen = new ItemListScreen(this);
        screen.setPressed(false);
        screen.appendItem(BaseItem.createLabel(screen, title));
        addOptionItems(screen, options, icons, this.defaultIndex, randomize);
        screen.addSecondCommand(defaultCommand);
        if (options != null && options.length > 0) {
            if (this.action == 111) {
                // The four commands are created once per instance, so repeated calls add the same
                // objects and the == checks in handleCommand still match them.
                if (saveCommand == null) {
                    saveCommand = new Command(Localizer.getString(235), Localizer.getString(170), Command.SCREEN, 1);
                    cancelCommand = new Command(Localizer.getString(236), Localizer.getString(169), Command.SCREEN, 1);
                    editCommand = new Command(Localizer.getString(173), Localizer.getString(237), Command.OK, 1);
                    infoCommand = new Command(Localizer.getString(40), Localizer.getString(238), Command.SCREEN, 1);
                }
                screen.addCommand(editCommand);
                if (!Settings.isRestricted()) {
                    screen.addCommand(infoCommand);
                }
                screen.addCommand(cancelCommand);
                screen.addCommand(saveCommand);
            } else {
                screen.addFirstCommand(ItemListScreen.cmdBack);
            }
        } else if (this.action == 111) {
            // Created anew here, so this Info command replaces any earlier one held by this
            // instance.
            infoCommand = new Command(Localizer.getString(40), Localizer.getString(238), Command.SCREEN, 1);
            screen.addCommand(infoCommand);
        }
        nextScreen = screen;
    }

    /**
     * Same flow as showOptionsForm without the action 111 command set: an optional image is
     * followed by a blank spacer one small-font line tall and a hint label, then the options and
     * Back when the list is non-empty.
     */
    public final void showOptionsWithImage(String title, String[] options, short[] icons, int defaultIndex, boolean confirmNext, int action, boolean backOnFinish, short settingsKey, boolean randomize, ImageItem image) {
        this.confirmNext = confirmNext;
        this.action = action;
        screenKind = 0;
        this.backOnFinish = backOnFinish;
        this.defaultIndex = defaultIndex;
        keyId = settingsKey;
        if (keyId != -1) {
            this.defaultIndex = Settings.getSetting(keyId);
        }
        screen = new ItemListScreen(this);
        screen.setPressed(false);
        screen.appendItem(BaseItem.createLabel(screen, title));
        if (image != null) {
            screen.appendItem(image);
            int h = Misc.getSmallProportionalFontB().getHeight();
            screen.appendItem(BaseItem.createSpacer(screen, h, true));
        }
        screen.appendItem(BaseItem.createHintLabel(screen, Localizer.getString(204), false, true));
        addOptionItems(screen, options, icons, this.defaultIndex, randomize);
        screen.addSecondCommand(defaultCommand);
        if (options != null && options.length > 0) {
            screen.addFirstCommand(ItemListScreen.cmdBack);
        }
        nextScreen = screen;
    }

    /**
     * Despite the name, builds a read-only text page (kind 2) through buildTextScreen. Next is the
     * second command and Cancel is the submit command; handleCommand treats Cancel or SELECT as
     * confirmation and Next as a result with confirmAction false.
     */
    public final void showTextInput(String title, String value, boolean confirmNext, String heading, int action, boolean backOnFinish) {
        this.confirmNext = confirmNext;
        this.action = action;
        this.heading = heading;
        this.backOnFinish = backOnFinish;
        screenKind = 2;
        // Assigned before buildTextScreen so that cmdNext becomes the second command, and so that
        // it also matches the shared default/next branch at the top of handleCommand.
        defaultCommand = ItemListScreen.cmdNext;
        screen = buildTextScreen(title, value, defaultCommand, this);
        okCommand = ItemListScreen.cmdCancel;
        screen.addCommand(okCommand);
        nextScreen = screen;
    }

    public final void showTextInputWithChoice(String title, String value, boolean confirmNext, String heading, int action, boolean backOnFinish, String choiceLabel, boolean select) {
        showTextInputWithChoices(title, value, confirmNext, heading, action, backOnFinish, choiceLabel, select, false);
    }

    /**
     * Builds kind 5: an optional title, the value wrapped as a text block, and one non-focusable
     * check item preset to check. A spacer two small-font lines tall goes before the check item
     * when select is true. The page is local, so the screen field is left unchanged.
     */
    public final void showTextInputWithChoices(String title, String value, boolean confirmNext, String heading, int action, boolean backOnFinish, String choiceLabel, boolean select, boolean check) {
        this.confirmNext = confirmNext;
        this.action = action;
        this.heading = heading;
        this.backOnFinish = backOnFinish;
        screenKind = 5;
        okCommand = ItemListScreen.cmdCancel;
        Item[] items;
        ItemListScreen screen = new ItemListScreen(this);
        if (!Misc.isEmpty(title)) {
            screen.appendItem(BaseItem.createLabel(screen, title));
        }
        if (!Misc.isEmpty(value)) {
            Font font = Misc.getSmallProportionalFontB();
            // Four pixels narrower than the screen, leaving a small margin for the wrapped text.
            items = BaseItem.createTextBlock(screen, value, font, false, -1, true, false, false, screen.getWidth() - 4, false, false);
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    screen.appendItem(items[i]);
                }
            }
        }
        // Created with one option, so getSelectedIndex is 0 when it is checked, which
        // handleCommand maps to a reported index of 1.
        choiceItem = BaseItem.createChoiceItem(screen, null, 2, new String[]{choiceLabel}, new int[]{4, 3});
        choiceItem.focusable = false;
        choiceItem.setSelected(0, check);
        if (select) {
            screen.appendItem(BaseItem.createSpacer(screen, Misc.getSmallProportionalFontB().getHeight() * 2, false));
        }
        screen.appendItem(choiceItem);
        screen.selectItem(choiceItem);
        nextScreen = screen;
        screen.addCommand(okCommand);
        screen.addSecondCommand(defaultCommand);
    }

    /**
     * Delegates with an empty second heading, so the plain input field layout is used.
     */
    public final void showFormFields(String title, String label, String value, String ok, int type, int max, boolean confirmNext, String heading, int action, boolean backOnFinish, boolean required, String nextLabel) {
        showFormFieldsFull(title, label, value, ok, type, max, confirmNext, heading, action, backOnFinish, required, nextLabel, "");
    }

    /**
     * required is set here because showFormFieldsCore does not touch it; no settings key and no
     * alternate command are used.
     */
    public final void showFormFieldsFull(String title, String label, String value, String ok, int type, int max, boolean confirmNext, String heading, int action, boolean backOnFinish, boolean required, String nextLabel, String heading2) {
        this.required = required;
        showFormFieldsCore(title, label, value, ok, type, max, confirmNext, heading, action, backOnFinish, null, (short) -1, nextLabel, heading2);
    }

    /**
     * Builds an input form (kind 1). Null value and label become empty strings. A settings key
     * replaces the value with the stored string unless that string is null. The value is then cut
     * to max, so with max 50 a 60-character value keeps its first 50 characters.
     */
    private void showFormFieldsCore(String title, String label, String value, String ok, int type, int max, boolean confirmNext, String heading, int action, boolean backOnFinish, String alt, short settingsKey, String nextLabel, String heading2) {
        Item[] items;
        this.confirmNext = confirmNext;
        this.action = action;
        screenKind = 1;
        this.heading = heading;
        this.backOnFinish = backOnFinish;
        keyId = settingsKey;
        if (value == null) {
            value = "";
        }
        if (label == null) {
            label = "";
        }
        String value2 = value;
        if (keyId != -1) {
            value2 = Settings.getSettingString(keyId);
            if (value2 == null) {
                value2 = value;
            }
        }
        if (value2.length() > max) {
            value2 = value2.substring(0, max);
        }
        ItemListScreen screen = new ItemListScreen(this);
        screen.resetSelection();
        screen.setPressed(false);
        if (!Misc.isEmpty(title)) {
            screen.appendItem(BaseItem.createLabel(screen, title));
        }
        // With a second heading, the field uses layout 0 and the heading follows as text chunks.
        // Its text begins with the code written by Misc.appendEmoticonCode and has its emoticons
        // replaced before chunking.
        if (!Misc.isEmpty(heading2)) {

            inputItem = BaseItem.createInputFieldWithLayout(screen, label, value2, type, max, (short) 0);
            screen.appendItem(inputItem);
            screen.selectItem(inputItem);

            StringBuffer buffer = new StringBuffer();
            Misc.appendEmoticonCode(buffer, '\ue003', (short) 0);

            buffer.append((Object) Misc.replaceEmoticons(heading2.toCharArray(), false));
            items = Misc.buildTextChunks(screen, buffer.toString().toCharArray(), false, false, false, ItemListScreen.fontBase, -1, -1);
            screen.addItems(items, false);

        } else {
            inputItem = BaseItem.createInputField(screen, label, value2, type, max);
            screen.appendItem(inputItem);
            screen.selectItem(inputItem);
        }
        // An empty ok label keeps the current okCommand, which is the constructor's Cancel unless
        // an earlier call replaced it.
        if (!Misc.isEmpty(ok)) {
            okCommand = screen.createCommand(ok, "");
        }
        screen.addCommand(okCommand);
        // A non-null alt label adds a second submit command; handleCommand reports it with
        // selIndex 1 instead of 0.
        if (alt != null) {
            altCommand = screen.createCommand(alt, "");
            screen.addCommand(altCommand);
        }
        // A next label replaces the default second command with a new one, which the shared
        // default/next branch also accepts.
        if (nextLabel != null) {
            nextCommand = screen.createCommand(nextLabel, "");
            screen.addSecondCommand(nextCommand);
        } else {
            screen.addSecondCommand(defaultCommand);
        }
        nextScreen = screen;
    }

    /**
     * Builds kind 3 through createTextScreen. handleCommand has no branch for this kind, so only
     * the shared default/next branch acts on it; with a null defaultCmd no second command is
     * added.
     */
    public final void showChoiceList(String title, String name, Command defaultCmd, int action, boolean backOnFinish) {
        confirmNext = false;
        this.action = action;
        screenKind = 3;
        heading = null;
        this.backOnFinish = backOnFinish;
        defaultCommand = defaultCmd != null ? defaultCmd : null;
        nextScreen = createTextScreen(title, name, defaultCommand, this);
    }

    /**
     * A mode 0 number prompt whose input label is a fixed localized string.
     */
    public final void showMessage(int action, String title, String value) {
        showNumberPrompt(action, title, Localizer.getString(1026), value, 0);
    }

    /**
     * Builds the prompt (kind 7). Mode 0 uses input type 1, with the flag added when Settings is
     * secure, and validation on; mode 1 uses type 0 and no validation; other modes keep type 1
     * with validation. Input is always required, and the next command is fixed to cmdNext.
     */
    public final void showNumberPrompt(int action, String title, String label, String text, int mode) {
        validated = true;
        int type = 1;
        if (mode == 0 && Settings.isSecure()) {
            // sensitive input
            type |= 0x40000;
        }
        if (mode == 1) {
            type = 0;
            validated = false;
        }
        required = true;
        confirmNext = false;
        this.action = action;
        screenKind = 7;
        heading = Localizer.getString(41);
        backOnFinish = false;
        keyId = -1;
        // Length limit: 128 in extended mode at action 2, otherwise 64 on small devices and 50
        // elsewhere. For example, a 70-character text on a small device keeps 64 characters.
        int max = Settings.isExtended() && this.action == 2 ? 128 : Settings.isSmall() ? 64 : 50;
        if (text == null) {
            text = "";
        } else if (text.length() > max) {
            text = text.substring(0, max);
        }
        ItemListScreen screen = new ItemListScreen(this);
        screen.setPressed(false);
        screen.imageId = -1;
        screen.appendItem(BaseItem.createLabel(screen, title));
        inputItem = BaseItem.createInputField(screen, label, text, type, max);
        screen.appendItem(inputItem);
        if (Settings.isSecure()) {
            inputItem.setEditable(true);
        }
        if (mode == 0 && Settings.isSmall()) {
            // Slider choices come from a semicolon-separated localized list, with layouts 13 and
            // 14.
            int[] layouts = {13, 14};
            String[] values = Misc.splitSemicolon(Localizer.getString(1135));
            sliderItem = BaseItem.createChoiceItem(screen, null, 1, values, layouts);
            int i = Settings.getSetting((short) 123);
            // A negative stored setting (none saved yet) is clamped to the first option.
            if (i < 0) {
                i = 0;
            }
            sliderItem.setSelected(i, true);
            screen.appendItem(sliderItem);
        }
        screen.selectItem(inputItem);
        nextScreen = screen;
        // okCommand is not reassigned in this method, so the submit command is whatever the
        // instance currently holds.
        screen.addCommand(okCommand);
        screen.addSecondCommand(ItemListScreen.cmdNext);
        // Sets the starting hint the same way handleSliderChange does, so the hint matches a
        // preselected last option.
        if (mode == 0 && Settings.isSmall()) {
            if (sliderItem.getSelectedIndex() == sliderItem.getOptionCount() - 1) {
                inputItem.hint = Localizer.getString(90);
            }
        }
    }

    /**
     * A non-centred, non-transparent alert with no icon choice other than iconID.
     */
    public final void showAlert(String title, String text, short iconID, AlertType type, int timeout, ViewHost nextScreen) {
        showAlertFull(title, text, iconID, type, timeout, nextScreen, false, false);
    }

    /**
     * Builds kind 8. The text becomes plain lines, or a text block as wide as the screen (centred
     * when asked) when transparent is true. Error alerts get Cancel. handleCommand resets
     * nextScreen on any command, so the given screen is where the alert leads.
     */
    private void showAlertFull(String title, String text, short iconID, AlertType type, int timeout, ViewHost nextScreen, boolean centred, boolean transparent) {
        screenKind = 8;
        Item[] items;
        screen = new ItemListScreen(this);
        if (title != null) {
            screen.appendItem(BaseItem.createLabel(screen, title));
        }
        if (iconID != -1) {
            screen.appendItem(BaseItem.createIconItem(screen, iconID, "", true));
        }
        if (text != null) {
            if (!transparent) {
                items = BaseItem.createTextLines(screen, text, Misc.getSmallProportionalFontB(), false, false, -1, false, false, false);
                screen.addItems(items, true);
            } else {
                int width = screen.getWidth();
                items = BaseItem.createTextBlock(screen, text, Misc.getSmallProportionalFontB(), false, -1, true, false, false, width, false, centred);
                screen.addItems(items, true);
            }
        }
        if (type == AlertType.ERROR) {
            screen.addCommand(ItemListScreen.cmdCancel);
        }
        // A timeout of -2 means the alert waits for a command; on small devices error alerts also
        // wait, whatever timeout is passed.
        if (timeout != -2) {
            if (!Settings.isSmall() || type != AlertType.ERROR) {
                screen.setTimeout(timeout);
            }
        }
        // navigator is the screen that receives reset from the kind 8 branch, while
        // this.nextScreen is the alert page itself.
        this.navigator = nextScreen;
        this.nextScreen = screen;
    }

    /**
     * Like showAlertFull, but shows a fixed localized text block first and then places the
     * caller's text beside the icon in a read-only item. With iconID -1 the caller's text is not
     * shown.
     */
    private void showAlertWithItem(String title, String text, short iconID, AlertType type, int timeout, ViewHost nextScreen, boolean centre) {
        screenKind = 8;
        screen = new ItemListScreen(this);
        if (title != null) {
            screen.appendItem(BaseItem.createLabel(screen, title));
        }
        String s = Localizer.getString(168);
        Item[] items = BaseItem.createTextBlock(screen, s, Misc.getSmallProportionalFontB(), false, -1, false, false, false, screen.getWidth(), false, centre);
        screen.addItems(items, true);
        if (iconID != -1) {
            BaseItem iconItem = BaseItem.createIconItemText(screen, iconID, text, true);
            iconItem.markReadOnly();
            screen.appendItem(iconItem);
        }
        if (timeout != -2 && (!Settings.isSmall() || type != AlertType.ERROR)) {
            screen.setTimeout(timeout);
        }
        this.navigator = nextScreen;
        this.nextScreen = screen;
    }

    public final void onShow() {
    }

    /**
     * Turns on wrap-around for the page in screen, so it must follow a builder that assigns that
     * field, such as showOptions or showOptionsForm.
     */
    public final void markLastVisible() {
        screen.wrapAround = true;
    }

    /**
     * Handles the command-specific actions first, then the branch for screenKind. Several paths
     * end by opening a child TextScreen whose navigator is this instance, so the child's results
     * come back through this.handleResult.
     */
    public final void handleCommand(Command cmd, Item item, ItemListScreen screen) {
        TextScreen textBox;
        try {
            // Opens the emoticon grid at action 112 when shortcodes exist; a choice there appends
            // a shortcode to inputItem through handleResult. Without shortcodes, an error alert
            // returns here.
            if (cmd == openCommand) {
                if (Misc.emoticonShortCodes.length > 0) {
                    textBox = new TextScreen(midlet, this);
                    Localizer.getString(1050);
                    textBox.initMenu(false, 112, true, (short) -1);
                    textBox.reset();
                } else {
                    String s = Localizer.getString(116);
                    showAlertItem(s, AlertType.ERROR, this, true);
                }
            } else if (cmd == listCommand) {
                String[] options = {Localizer.getString(53), Localizer.getString(54), Localizer.getString(55), Localizer.getString(56), Localizer.getString(57), Localizer.getString(58), Localizer.getString(59), Localizer.getString(60), Localizer.getString(61), Localizer.getString(62)};
                textBox = new TextScreen(midlet, this);
                textBox.showOptions(Localizer.getString(1052), options, null, 0, false, 111, true, (short) -1);
                textBox.markLastVisible();
                textBox.reset();
            } else if ((cmd == defaultCommand) || (cmd == nextCommand) || (cmd == ItemListScreen.cmdNext)) {
                if (Settings.isExtended() && action == 117) {
                    action = 666;
                }
                if (action == 1 || action == 2) {
                    navigator.handleResult(cmd.getLabel(), 0, action, false);
                } else {
                    navigator.handleResult(null, 0, action, false);
                }
                if (backOnFinish) {
                    navigator.reset();
                }
            }
            // Both commands store the focused entry's index in picker.selectedIndex. Dismiss opens
            // a dialog through midlet.display; Accept sets 118 and shows a text page whose
            // Cancel/SELECT result confirms removal in handleResult, and whose Next result cancels
            // it.
            if (cmd == dismissCommand || cmd == acceptCommand) {
                BaseItem iconItem = (BaseItem) this.screen.focusItem;
                picker.selectedIndex = Integer.parseInt(iconItem.tag);
                if (cmd == dismissCommand) {
                    if (midlet.display != null) {
                        ViewHost host = midlet.display.openDialog(false, this);
                        host.reset();
                        return;
                    }
                } else if (cmd == acceptCommand) {
                    action = 118;
                    // The prompt shows the first field that Settings.parseValues extracts from the
                    // selected picker entry.
                    String[] vals = Settings.parseValues(picker.getEntry(picker.selectedIndex));
                    textBox = new TextScreen(midlet, this);
                    textBox.showTextInput(null, Localizer.getFormatted(171, new String[]{vals[0]}), false, null, 118, false);
                    textBox.reset();
                }
            }
            // List and grid branch. Any command not in this set, including cmdNext already handled
            // above, ends here. The index comes from the focused item's tag and is 0 when the tag
            // is null.
            if (screenKind == 0 || screenKind == 9) {
                if (cmd != List.SELECT_COMMAND && cmd != ItemListScreen.cmdBack && cmd != saveCommand && cmd != editCommand && cmd != cancelCommand && cmd != infoCommand && cmd != closeCommand) {
                    return;
                }
                BaseItem iconItem = (BaseItem) this.screen.focusItem;
                Item item1 = iconItem;
                String itemText = iconItem.getText();
                String s;
                int selIndex;
                if (((s = item1.tag) != null)) {
                    selIndex = Integer.parseInt(item1.tag);
                } else {
                    selIndex = 0;
                }
                // Save, Cancel and Info become actions 113, 115 and 119 and go to this instance's
                // own handleResult, which opens the follow-up screen for that step.
                if (cmd == saveCommand) {
                    action = 113;
                    handleResult(itemText, selIndex, action, true);
                    return;
                }
                if (cmd == cancelCommand) {
                    action = 115;
                    handleResult(itemText, selIndex, action, true);
                    return;
                }
                if (cmd == infoCommand) {
                    action = 119;
                    handleResult(itemText, selIndex, action, true);
                    return;
                }
                // With a settings key, only Settings is updated and the navigator gets no result;
                // without one, the navigator receives the item's text and index.
                if (keyId != -1) {
                    Settings.saveSetting(keyId, selIndex);
                } else {
                    navigator.handleResult(itemText, selIndex, action, true);
                }
                if (confirmNext) {
                    showSimpleAlert(itemText, AlertType.CONFIRMATION, navigator);
                    return;
                }
                // These actions open or expect a follow-up screen, so the navigator is not reset
                // for them even when backOnFinish is set.
                if (backOnFinish && action != 117 && action != 113 && action != 118 && action != 325) {
                    this.navigator.reset();
                }
                return;
            } else if (screenKind == 1 || screenKind == 4 || screenKind == 7) {
                if (cmd != okCommand && cmd != altCommand) {
                    return;
                }
                String value = inputItem.getText().trim();
                int max = inputItem.maxLength;
                if (validated) {
                    if (!Settings.isValidInput(value)) {
                        String s = Localizer.getString(1012);
                        showSimpleAlert(s, AlertType.ERROR, this);
                        return;
                    }
                }
                // Accepted when the text fits max and is non-empty or not required. A non-empty
                // value that fails only the length test returns with no alert.
                if (value.length() <= max && (!required || value.length() != 0)) {
                    if (this.keyId != -1) {
                        // For key 103 the stored value must start with the http or https scheme;
                        // otherwise the http scheme prefix is added, checked case-insensitively.
                        if (this.keyId == 103) {
                            if (!value.toLowerCase().startsWith("http://") && !value.toLowerCase().startsWith("https://")) {
                                value = "http://" + value;
                            }
                        }
                        Settings.saveString(this.keyId, value);
                    } else if (cmd == this.okCommand) {
                        // 115 was set by the list's Cancel command; the edited text is stored at
                        // the shared selectedIndex and reported as 116, so the navigator's
                        // handleResult reopens the list.
                        if (action == 115) {
                            action = 116;
                            Settings.saveValue(selectedIndex, value);
                            navigator.handleResult(value, 0, action, true);
                            return;
                        }
                        // 119 was set by Info; an allowed value is reported as 120, and otherwise
                        // a confirmation alert with a fixed message returns to the navigator.
                        if (action == 119) {
                            action = 120;
                            if (Settings.isAllowed(value)) {
                                navigator.handleResult(value, 0, action, true);
                                return;
                            }
                            String s = Localizer.getString(79);
                            showSimpleAlert(s, AlertType.CONFIRMATION, navigator);
                            return;
                        }
                        if (sliderItem != null) {
                            navigator.handleResult(value, sliderItem.getSelectedIndex(), action, true);
                        } else {
                            navigator.handleResult(value, 0, action, true);
                        }
                    } else {
                        navigator.handleResult(value, 1, action, true);
                    }
                    if (confirmNext) {
                        showSimpleAlert(heading, AlertType.CONFIRMATION, navigator);
                    } else if (backOnFinish) {
                        navigator.reset();
                    }
                } else if (Misc.isEmpty(value)) {
                    String s = Localizer.getString(279);
                    showTimedAlert(null, s, AlertType.ERROR, -2, this);
                }
                return;
            } else if (screenKind == 2) {
                if (cmd == okCommand || cmd == List.SELECT_COMMAND) {
                    if (action == 113) {
                        action = 114;
                    }
                    navigator.handleResult(null, 0, action, true);
                    if (action == 111 || action == 114) {
                        return;
                    }
                    if (confirmNext) {
                        showSimpleAlert(heading, AlertType.CONFIRMATION, navigator);
                        return;
                    }
                    if (backOnFinish) {
                        navigator.reset();
                    }
                    return;
                } else if (cmd == ItemListScreen.cmdNext && action == 114) {
                    action = 111;
                    return;
                } else {
                    return;
                }
            } else if (screenKind == 5) {
                if (cmd == okCommand) {
                    // With a single option, an index of 0 or more means the box is checked, so the
                    // result is 1 when checked and 0 when not.
                    int i = choiceItem.getSelectedIndex() >= 0 ? 1 : 0;
                    navigator.handleResult(null, i, action, true);
                    if (confirmNext) {
                        showSimpleAlert(heading, AlertType.CONFIRMATION, navigator);
                    } else if (backOnFinish) {
                        navigator.reset();
                    }
                    return;
                } else {
                    return;
                }
            } else if (screenKind == 11) {
                if (cmd == okCommand) {
                    navigator.handleResult(null, otherItem.getSelectedIndex(), action, true);
                    return;
                } else if (cmd == defaultCommand || cmd == ItemListScreen.cmdNext) {
                    navigator.handleResult(null, 0, action, false);
                    return;
                } else {
                    return;
                }
            } else if (screenKind == 8) {
                navigator.reset();
                return;
            } else if (screenKind == 10) {
                if (!done) {
                    done = true;
                    this.screen.setTimeout(0);
                    MidletApp.app.handleParams(params);

                }
                return;
            } else {
                return;
            }
        } catch (Throwable e) {
            reset();
        }
    }

    /**
     * Shows one localized hint when the slider's last option is selected and another for every
     * other option.
     */
    public final void handleSliderChange(Item item) {
        if (item == sliderItem) {
            if (item == sliderItem) {
                if (sliderItem.getSelectedIndex() == sliderItem.getOptionCount() - 1) {
                    inputItem.hint = Localizer.getString(90);
                } else {
                    inputItem.hint = Localizer.getString(1026);
                }
            }
        }
    }

    /**
     * For the emoticon grid, this also updates the caption whenever a focused cell is asked for
     * its commands. In extended mode at action 666 it returns only Dismiss and Accept, and only
     * for an option list whose focused entry exists in the picker and is not the current one;
     * otherwise the array is empty.
     */
    public final Command[] getMenuCommands(Item item, ItemListScreen screen) {
        int i;
        if (screenKind == 9) {
            Item iconItem = item;
            if (item != null && iconItem.type == 6) {
                int code = Integer.parseInt(iconItem.tag);
                String pref;
                // Codes 0 to 9 get a digit prefix of (code + 1) % 10, so code 0 gives "1. ", code
                // 9 gives "0. " and code 12 gets no prefix.
                if (code < 10) {
                    pref = "" + ((code + 1) % 10) + ". ";
                } else {
                    pref = "";
                }
                // The caption is written at index 1 and the current screen from DisplayManager is
                // refreshed so that the change is drawn.
                this.screen.replaceItem(1, BaseItem.createLabel(this.screen, pref + Misc.emoticonLabels[code] + " " + Misc.emoticonTextForCode(code)));
                Screen gform = DisplayManager.getScreen();
                if (gform != null) {
                    gform.refresh();
                }
            }
        }

        if (Settings.isExtended() && action == 666) {
            Vector vector = new Vector();

            // The tag is parsed only when screenKind is 0, because the && stops evaluation early;
            // on a list it must be a non-null numeric tag.
            if (screenKind == 0 && picker.hasEntry((i = Integer.parseInt(item.tag))) && !picker.isCurrent(i)) {
                vector.addElement(dismissCommand);
                vector.addElement(acceptCommand);
            }

            Command[] commands = new Command[vector.size()];
            vector.copyInto(commands);
            return commands;
        } else {
            return super.getMenuCommands(item, screen);
        }
    }

    /**
     * Title label, then the value as text lines in the small bold font, then the command as the
     * second soft command when one is given.
     */
    private static ItemListScreen buildTextScreen(String title, String value, Command command, CommandHandler handler) {
        ItemListScreen screen = new ItemListScreen(handler);
        screen.appendItem(BaseItem.createLabel(screen, title));
        Font font = Misc.getSmallProportionalFontB();
        Item[] items;
        items = BaseItem.createTextLines(screen, value, font, false, true, -1, false, false, false);
        if (items != null) {
            screen.addItems(items, true);
        }
        if (command != null) {
            screen.addSecondCommand(command);
        }
        return screen;
    }

    /**
     * The text is laid out to the canvas width minus 4 after the centred header block. It begins
     * with the code written by Misc.appendEmoticonCode, and a null text throws on toCharArray.
     */
    public static ItemListScreen createTextScreen(String label, String text, Command command, CommandHandler handler) {
        ItemListScreen screen = new ItemListScreen(handler);
        createHeaderBlock(screen, label, text, false, command, true);
        int w = DisplayManager.getCanvasWidth() - 4;
        StringBuffer buffer = new StringBuffer();
        Misc.appendEmoticonCode(buffer, '\ue003', (short) 0);
        buffer.append((Object) Misc.replaceEmoticons(text.toCharArray(), false));
        Item[] items = Misc.layoutText(screen, buffer.toString().toCharArray(), false, false, ItemListScreen.fontBase, w, -1, -1);
        screen.addItems(items, false);
        return screen;
    }

    /**
     * Vertically centres either a multi-line heading or an image in the space left below the
     * header. offsetExpand adds up the header icon, the pending item, one body line and the title
     * label, when there is one. The result holds the image item, the body item (null when the
     * image is used) and the header item.
     */
    public static BaseItem[] createHeaderBlock(ItemListScreen screen, String labelText, String heading, boolean offsetContract, Command cmd, boolean text) {
        BaseItem headerItem = BaseItem.createHeaderIcon(screen, (short) 0, "");
        int offsetExpand = headerItem.getHeight() + ((BaseItem) screen.pendingItem).getHeight() + ItemListScreen.lineHeight(ItemListScreen.fontBody);
        if (!Misc.isEmpty(labelText)) {
            BaseItem titleItem = BaseItem.createLabel(screen, labelText);
            offsetExpand += titleItem.getHeight();
            screen.appendItem(titleItem);
        }
        // The image name comes from setting 0 when text is true, otherwise from the third entry of
        // Settings.labels; its index under setting 106 selects the stored width and height.
        String image = text ? Settings.getSettingString((short) 0) : Settings.labels[2];
        int option = Settings.getSettingIndex((short) 106, image);
        int width = Settings.imageWidths[option];
        int height = Settings.imageHeights[option];
        // Only the low 16 bits of each size are kept; for example, 0x10040 becomes 0x40, which is
        // 64.
        width &= 65535;
        height &= 65535;
        // Layout is 2 in extended mode, 1 in compact mode and 0 otherwise; extended mode also
        // passes 1 as the fourth argument.
        int layout = Settings.isExtended() ? 2 : Settings.isCompact() ? 1 : 0;
        BaseItem iconItem = BaseItem.createImageItem(screen, 1007, width, Settings.isExtended() ? 1 : 0, layout, height, image, false);
        Image iconImage = Misc.getIcon(1007, image);
        BaseItem bodyItem = null;
        Font font = Misc.getSmallProportionalFontB();
        int spaceAbove;
        if (Settings.getSetting((short) 28) == 1 && offsetContract && !Misc.isEmpty(heading)) {
            bodyItem = BaseItem.createMultilineItem(screen, heading);
            int bodyHeight = bodyItem.lines.length * font.getHeight();
            // Equal spacers go above and below the body. For example, with a canvas 320 high,
            // offsetExpand 80, four lines of a 16-pixel font and spacerOffset 0, each spacer is
            // (320 - 80 - 64) / 2 = 88.
            spaceAbove = (DisplayManager.getCanvasHeight() - offsetExpand - bodyHeight) / 2 - spacerOffset;
            screen.appendItem(BaseItem.createSpacer(screen, spaceAbove, false));
            screen.appendItem(bodyItem);
            screen.appendItem(BaseItem.createSpacer(screen, spaceAbove, false));
        } else {
            screen.resetSelection();
            // The loaded icon's height is used here instead of the stored height, and the lower
            // spacer is 2 pixels shorter. The heading then goes into the header item's label, not
            // into the body.
            spaceAbove = (DisplayManager.getCanvasHeight() - offsetExpand - iconImage.getHeight()) / 2 - spacerOffset;
            screen.appendItem(BaseItem.createSpacer(screen, spaceAbove, false));
            screen.appendItem(iconItem);
            screen.appendItem(BaseItem.createSpacer(screen, spaceAbove - 2, false));
            if (!Misc.isEmpty(heading)) {
                headerItem.setLabel((short) 0, heading);
            }
        }
        if (cmd != null) {
            screen.addSecondCommand(cmd);
        }
        BaseItem[] container = new BaseItem[3];
        container[0] = iconItem;
        container[1] = bodyItem;
        container[2] = headerItem;
        return container;
    }

    /**
     * Optional title, optional text chunked in the base font after the appendEmoticonCode prefix,
     * then the left command and the right one as the second command.
     */
    public static ItemListScreen createTwoButtonScreen(String title, String text, Command leftCmd, Command rightCmd, CommandHandler handler) {
        ItemListScreen screen = new ItemListScreen(handler);
        Item[] items2;
        if (!Misc.isEmpty(title)) {
            screen.appendItem(BaseItem.createLabel(screen, title));
        }
        if (text != null) {
            StringBuffer buffer = new StringBuffer();
            Misc.appendEmoticonCode(buffer, '\ue003', (short) 0);
            buffer.append((Object) Misc.replaceEmoticons(text.toCharArray(), false));
            items2 = Misc.buildTextChunks(screen, buffer.toString().toCharArray(), false, false, false, ItemListScreen.fontBase, -1, -1);

            screen.addItems(items2, false);
        }
        screen.addCommand(leftCmd);
        screen.addSecondCommand(rightCmd);
        return screen;
    }

    /**
     * Builds a standalone input field with the same type rule as a mode 0 prompt and a limit of 64
     * on small devices or 50 elsewhere. Spaces are removed after the cut, so a 64-character value
     * with spaces ends up shorter than 64.
     */
    public static Item createTextInput(ItemListScreen form, String label, String value) {
        int type = 1;
        if (Settings.isSecure()) {
            // sensitive input
            type |= 0x40000;
        }
        int max = Settings.isSmall() ? 64 : 50;
        if (value == null) {
            value = "";
        } else if (value.length() > max) {
            value = value.substring(0, max);
        }
        return BaseItem.createInputField(form, label, Misc.removeSpaces(value), type, max);
    }

    /**
     * An empty value selects the stored setting 123, clamped to 0, and sets defaultIndex to 0.
     * Otherwise each option equal to the value is passed to setSelected, and if none matches the
     * last option is selected.
     */
    public static Item createSelectorItem(ItemListScreen screen, String value) {
        int[] layouts = {13, 14};
        String[] values = Misc.splitSemicolon(Localizer.getString(1135));
        BaseItem sliderItem = BaseItem.createChoiceItem(screen, null, 1, values, layouts);
        if (Misc.isEmpty(value)) {
            int i = Settings.getSetting((short) 123);
            if (i < 0) {
                i = 0;
            }
            sliderItem.setSelected(i, true);
            sliderItem.defaultIndex = 0;
        } else {
            boolean b = false;
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    sliderItem.setSelected(i, true);
                    b = true;
                }
            }
            if (!b) {
                sliderItem.setSelected(values.length - 1, true);
            }
        }
        return sliderItem;
    }

    public static ItemListScreen createPlainScreen(String title, String text, Command command, CommandHandler commandHandler) {
        return createScreen(title, text, command, commandHandler, true);
    }

    /**
     * With plain true, only the title, the text lines and the command are added. Otherwise the
     * items are cleared, an icon is added and the ticker is hidden.
     */
    private static ItemListScreen createScreen(String title, String text, Command command, CommandHandler commandHandler, boolean plain) {
        ItemListScreen screen = new ItemListScreen(commandHandler);
        screen.appendItem(BaseItem.createLabel(screen, title));
        if (!plain) {
            screen.clearItems();
            BaseItem iconItem = BaseItem.createIcon(screen, 8, "", true);
            screen.appendItem(iconItem);
        }
        if (!plain) {
            screen.showTicker = false;
        }
        if (text != null) {
            Font font = Misc.getSmallProportionalFontB();
            Item[] items2 = BaseItem.createTextLines(screen, text, font, false, true, -1, false, false, false);
            screen.addItems(items2, true);
        }
        screen.addCommand(command);
        return screen;
    }

    /**
     * Non-error alerts close after 1500 ms; error alerts use -2 and wait for a command.
     */
    public static void showSimpleAlert(String content, AlertType at, ViewHost nextScreen) {
        int delay = 1500;
        if (at == AlertType.ERROR) {
            delay = -2;
        }
        showTimedAlert(null, content, at, delay, nextScreen);
    }

    /**
     * Builds an alert that closes after 1500 ms, passing the centre flag through, and makes it
     * current at once.
     */
    public static void showAlertItem(String body, AlertType at, ViewHost nextScreen, boolean centre) {
        TextScreen textBox = new TextScreen(IMidlet.midlet, nextScreen);
        textBox.showAlertFull(null, body, (short) -1, at, 1500, nextScreen, centre, false);
        MidletApp.app.setCurrent(textBox.getDisplayable());
    }

    /**
     * Builds a standard alert and makes it current at once; the delay follows the -2 rule of
     * showAlertFull.
     */
    public static void showTimedAlert(String title, String body, AlertType at, int delay, ViewHost nextScreen) {
        TextScreen textBox = new TextScreen(IMidlet.midlet, nextScreen);
        textBox.showAlert(title, body, (short) -1, at, delay, nextScreen);
        MidletApp.app.setCurrent(textBox.getDisplayable());
    }

    /**
     * Kind 10 is set after building so that the first command runs handleParams with params
     * instead of resetting the next screen. done is cleared so that the call happens.
     */
    public static void showIconAlertWithParams(String title, String text, AlertType at, int delay, ViewHost nextScreen, int iconId, Object[] params) {
        TextScreen textBox = new TextScreen(IMidlet.midlet, nextScreen);
        textBox.showAlertWithItem(title, text, (short) iconId, at, delay, nextScreen, false);
        textBox.screenKind = 10;
        textBox.params = params;
        textBox.done = false;
        MidletApp.app.setCurrent(MidletApp.setCurrentDisplay(textBox));
    }

    /**
     * Same as showIconAlertWithParams, but without the fixed text and icon item.
     */
    public static void showAlertWithParams(String title, String text, AlertType at, int delay, ViewHost nextScreen, Object[] params) {
        TextScreen textBox = new TextScreen(IMidlet.midlet, nextScreen);
        textBox.showAlert(title, text, (short) -1, at, delay, nextScreen);
        textBox.screenKind = 10;
        textBox.params = params;
        textBox.done = false;
        MidletApp.app.setCurrent(MidletApp.setCurrentDisplay(textBox));
    }

    /**
     * Builds an alert without showing it; the caller decides when to make it current.
     */
    public static ViewHost createAlert(String title, String text, AlertType type, int timeout, ViewHost nextScreen) {
        TextScreen alert = new TextScreen(IMidlet.midlet, nextScreen);
        alert.showAlert(title, text, (short) -1, type, timeout, nextScreen);
        return alert;
    }

    /**
     * Configured like showAlertWithParams but returned unshown, with its first command already set
     * to pass params on.
     */
    public static TextScreen createAlertWithParams(String title, String text, AlertType at, int delay, ViewHost nextScreen, Object[] params) {
        TextScreen textBox = new TextScreen(IMidlet.midlet, nextScreen);
        textBox.showAlert(title, text, (short) -1, at, delay, nextScreen);
        textBox.screenKind = 10;
        textBox.params = params;
        textBox.done = false;
        return textBox;
    }

    /**
     * A text page made of two fixed lines; Cancel is added only when close is true, and the screen
     * is constructed with the extra false argument.
     */
    public static ItemListScreen createBuildInfoScreen(CommandHandler commandHandler, boolean close) {
        ItemListScreen screen = new ItemListScreen(commandHandler, false);
        screen.clearItems();
        if (close) {
            screen.addCommand(ItemListScreen.cmdCancel);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("Build ID: ").append("phnix00089419\n");
        buffer.append("Build Version: ").append("4.7.47.a");
        screen.addItems(BaseItem.createTextItems(screen, buffer.toString(), false, true, -1, false, false), true);
        return screen;
    }

    public static ItemListScreen createListScreen(String heading, String[] options, Command cmd2, CommandHandler navigator) {
        return createCodedListScreen(heading, options, null, cmd2, navigator);
    }

    /**
     * Label followed by the options, with the first one selected and cmd2 as the second command.
     */
    private static ItemListScreen createCodedListScreen(String heading, String[] options, short[] codes, Command cmd2, CommandHandler navigator) {
        ItemListScreen screen = new ItemListScreen(navigator);
        screen.appendItem(BaseItem.createLabel(screen, heading));
        addOptions(screen, options, codes, 0);
        screen.addSecondCommand(cmd2);
        return screen;
    }

    private static void addOptions(ItemListScreen screen, String[] options, short[] codes, int selIndex) {
        addOptionItems(screen, options, codes, selIndex, false);
    }

    /**
     * Null options add nothing. An empty array adds a notice and returns. Each item's tag holds
     * its position as a string, for the handlers to parse back. When codes are given, each option
     * uses the code at the same index, so codes must be at least as long as options.
     */
    private static void addOptionItems(ItemListScreen screen, String[] options, short[] codes, int selIndex, boolean randomize) {
        if (options != null) {
            if (options.length == 0) {
                screen.appendItem(BaseItem.createEmptyNotice(screen, Localizer.getString(51), true, (short) 1));
                return;
            }
            Item item;
            int count = 0;
            for (int i = 0; i < options.length; i++) {
                if (codes != null) {
                    item = BaseItem.createIconOption(screen, options[i], codes[i]);
                } else {
                    item = BaseItem.createOptionItem(screen, options[i], randomize);
                }
                item.tag = String.valueOf(i);
                screen.appendItem(item);
                if (selIndex == i) {
                    screen.selectItem(item);
                }
                count++;
            }
            // Reads the static action. The condition reduces to extended mode, action 666 and
            // Settings.getMaxLines() below 8. The extra item's tag is the option count, one past
            // the last real index.
            if (Settings.isExtended() && action == 666 && (Settings.isExtended() && Settings.getMaxLines() < 8 || Settings.getMaxLines() < 5)) {
                if (Settings.isExtended()) {
                    BaseItem extraItem = BaseItem.createOptionItem(screen, Localizer.getString(166), randomize);
                    extraItem.tag = String.valueOf(count);
                    screen.appendItem(extraItem);
                }
            }
        }
    }

    /**
     * Truncates the label to the container width minus the given label width, measured in the
     * small bold font.
     */
    public static String fitText(String label, int containerWidth, int labelWidth) {
        Font font = Misc.getSmallProportionalFontB();
        label = ItemListScreen.truncateToWidth(font, label, containerWidth - labelWidth);
        return label;
    }

    private static String fitTextWithFont(String label, int containerWidth, int labelWidth, Font font) {
        label = ItemListScreen.truncateToWidth(font, label, containerWidth - labelWidth);
        return label;
    }

    /**
     * Makes room for the value by measuring the template without its "%1" placeholder. For
     * example, a template 120 wide with a 12-wide "%1" in a container 200 wide leaves 200 - 108 =
     * 92 pixels for the value.
     */
    public static String formatWithFit(int template, String value, int containerWidth, Font font) {
        int labelWidth = font.stringWidth(Localizer.getString(template)) - font.stringWidth("%1");
        value = fitTextWithFont(value, containerWidth, labelWidth, font);
        return Localizer.getFormatted(template, new String[]{value});
    }

    /**
     * Receives results from the child screens this instance opened, and from its own list
     * commands. The action argument picks the step for codes 111 to 120; the static this.action
     * decides 117 and 118. Most confirmed steps open the next TextScreen in the chain.
     */
    public final void handleResult(String text, int selIndex, int action, boolean confirmAction) {
        if (action == 112 && confirmAction) {
            String d = null;
            // Index 0 maps to the first shortcode, and index n to the shortcode at
            // emoticonIndexes[n - 1]; for example, index 3 uses emoticonIndexes[2]. An
            // out-of-range mapping adds nothing, and the shortcode is appended with a leading
            // space.
            if (selIndex == 0) {
                if (Misc.emoticonShortCodes.length > 0) {
                    d = " " + Misc.emoticonShortCodes[0];
                }
            } else if (selIndex - 1 < Misc.emoticonIndexes.length) {
                try {
                    d = " " + Misc.emoticonShortCodes[Misc.emoticonIndexes[selIndex - 1]];
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
            }
            if (d != null) {
                inputItem.setText(inputItem.getText() + d);
            }
            return;
        }
        if (action == 111 && confirmAction) {
            inputItem.setText(inputItem.getText() + text);
            return;
        }
        // A confirmed Info opens an empty required form (action 119) and stores the chosen index;
        // when not confirmed, the chain goes back to the list step 111.
        if (action == 119) {
            if (confirmAction) {
                TextScreen textBox = new TextScreen(midlet, this);
                selectedIndex = selIndex;
                textBox.showFormFields(Localizer.getString(1054), null, "", Localizer.getString(43), 0, 50, false, null, 119, true, true, Localizer.getString(36));
                textBox.reset();
                return;
            }
            this.action = 111;
            return;
        }
        // After a new entry is accepted, the list is rebuilt from Settings.getOptionLabels on
        // MessageView.current, with randomize on.
        if (action == 120 && confirmAction) {
            String[] strings = Settings.getOptionLabels();
            TextScreen textBox = new TextScreen(midlet, MessageView.current);
            textBox.showOptionsForm(Localizer.getString(1052), strings, null, 0, false, 111, true, (short) -1, true);
            textBox.markLastVisible();
            textBox.reset();
            return;
        }
        // A confirmed Cancel opens the same kind of form prefilled with the chosen text; its
        // submission becomes 116 in handleCommand.
        if (action == 115) {
            if (confirmAction) {
                TextScreen textBox = new TextScreen(midlet, this);
                selectedIndex = selIndex;
                textBox.showFormFields(Localizer.getString(1053), null, text, Localizer.getString(43), 0, 50, false, null, 115, true, true, Localizer.getString(36));
                textBox.reset();
                return;
            }
            this.action = 111;
            return;
        }
        if (action == 116 && confirmAction) {
            String[] strings = Settings.getOptionLabels();
            TextScreen textBox = new TextScreen(midlet, MessageView.current);
            textBox.showOptionsForm(Localizer.getString(1052), strings, null, 0, false, 111, true, (short) -1, true);
            textBox.markLastVisible();
            textBox.reset();
            return;
        }
        // A confirmed Save opens a text page with a formatted prompt at action 114; confirming
        // there reaches the 114 step below.
        if (action == 113 && confirmAction) {
            selectedIndex = selIndex;
            TextScreen textBox = new TextScreen(midlet, this);
            textBox.showTextInput(null, Localizer.getFormatted(1111, new String[]{text}), false, null, 114, true);
            textBox.reset();
            return;
        }
        if (action == 114 && confirmAction) {
            // If Settings has a value at the stored index, the list is rebuilt and a confirmation
            // alert leads to it; otherwise a different alert returns here.
            if (Settings.hasValue(selectedIndex)) {
                String[] strings = Settings.getOptionLabels();
                TextScreen textBox = new TextScreen(midlet, MessageView.current);
                textBox.showOptionsForm(Localizer.getString(1052), strings, null, 0, false, 111, true, (short) -1, true);
                textBox.markLastVisible();
                String s = Localizer.getString(1081);
                showSimpleAlert(s, AlertType.CONFIRMATION, textBox);
                return;
            }
            String s = Localizer.getString(80);
            showSimpleAlert(s, AlertType.CONFIRMATION, this);
            return;
        }
        // Uses the static field, not the argument, so these steps follow whatever action the last
        // screen set.
        if (this.action == 117) {
            if (!confirmAction) {
                this.action = 666;
                return;
            }
        } else if (this.action == 118) {
            // A confirmed removal deletes the picker entry, stores 0 under setting 154, navigates
            // to page 0, flushes the display and opens a new screen. Without confirmation, the
            // action goes back to 666 and the navigator is reset.
            if (confirmAction) {
                Settings.removeEntry(picker.getEntry(picker.selectedIndex));
                Settings.saveSetting((short) 154, 0);
                midlet.navigateTo(0, null, null, null);
                midlet.display.flush();
                ViewHost host = midlet.display.openScreen(MidletApp.setCurrentDisplay(midlet.display));
                host.reset();
                return;
            }
            this.action = 666;
            navigator.reset();
        }
    }

    public final boolean isNotClosable() {
        return false;
    }
}
